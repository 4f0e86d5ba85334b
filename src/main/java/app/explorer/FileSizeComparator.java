/*
 * Raw Comparator that orders File objects by length, smallest first: 10 and 20 bytes compare as
 * -1, and equal lengths as 0; non-File arguments throw ClassCastException.
 */
package app.explorer;

import java.io.File;
import java.util.Comparator;

public final class FileSizeComparator implements Comparator {
    public static final FileSizeComparator INSTANCE = new FileSizeComparator();

    @Override
    public final int compare(Object left, Object right) {
        File leftFile = (File) left;
        File rightFile = (File) right;
        if (leftFile.length() > rightFile.length()) {
            return 1;
        } else {
            if (leftFile.length() < rightFile.length()) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
