package app.explorer;

import java.io.File;
import java.util.Comparator;

/**
 * Directories sort before files, and items of the same kind sort by name ignoring case. A missing
 * file is not a directory, so it sorts with files.
 */
public final class DirectoryFirstComparator implements Comparator
{

	@Override
	public final int compare(Object first, Object second)
	{
		File firstFile = (File) first;
		File secondFile = (File) second;
		int i;
		if (firstFile.isDirectory() && !secondFile.isDirectory())
			i = -1;
		else
		if (!firstFile.isDirectory() && secondFile.isDirectory())
			i = 1;
		else
			i = firstFile.getName().compareToIgnoreCase(secondFile.getName());
		return i;
	}

	public static final DirectoryFirstComparator instance = new DirectoryFirstComparator();
}
