/*
 * Orders Files by name ignoring case, with no directory grouping, so readme.txt and README.TXT
 * compare equal.
 */
package app.explorer;

import java.io.File;
import java.util.Comparator;

public final class NameComparator implements Comparator
{

	@Override
	public final int compare(Object first, Object second)
	{
		File firstFile = (File) first;
		File secondFile = (File) second;
		return firstFile.getName().compareToIgnoreCase(secondFile.getName());
	}

	public static final NameComparator instance = new NameComparator();
}
