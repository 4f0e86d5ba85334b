/*
 * Orders Files by modification time, oldest first. File.lastModified returns 0 for a missing file,
 * so such files sort first.
 */
package app.explorer;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator
{

	@Override
	public final int compare(Object first, Object second)
	{
		File firstFile = (File) first;
		File secondFile = (File) second;
		long firstModified = firstFile.lastModified();
		long secondModified = secondFile.lastModified();
		// Explicit comparisons give -1, 0 or 1 without subtracting the long times, which could
		// overflow an int.
		byte result;
		if (firstModified > secondModified)
		{
			result = 1;
		} else
		if (firstModified < secondModified)
		{
			result = -1;
		} else
		{
			result = 0;
		}
		return result;
	}

	public static final LastModifiedComparator instance = new LastModifiedComparator();
}
