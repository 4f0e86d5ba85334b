/*
 * Orders Files with directories before non-directories and by case-insensitive name within each
 * group. For example, directory src comes before file A.txt, and a.txt comes before B.txt.
 */
package app.explorer;

import java.io.File;
import java.util.Comparator;

public final class DirectoryFirstComparator implements Comparator
{

	@Override
	public final int compare(Object first, Object second)
	{
		File firstFile = (File) first;
		File secondFile = (File) second;
		int result;
		if (firstFile.isDirectory() && !secondFile.isDirectory())
			result = -1;
		else
		if (!firstFile.isDirectory() && secondFile.isDirectory())
			result = 1;
		else
			result = firstFile.getName().compareToIgnoreCase(secondFile.getName());
		return result;
	}

	public static final DirectoryFirstComparator instance = new DirectoryFirstComparator();
}
