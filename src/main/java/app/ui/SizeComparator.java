/*
 * Orders files by length in bytes, smallest first.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

public final class SizeComparator implements Comparator {

    public static final SizeComparator INSTANCE = new SizeComparator();

    @Override
    public final int compare(Object left, Object right) {
        File a = (File) left;
        File b = (File) right;
        long lengthA = a.length();
        long lengthB = b.length();
        // Explicit comparison avoids int overflow. Missing files report a length of 0 and so sort
        // first.
        return lengthA > lengthB ? 1 : (lengthA < lengthB ? -1 : 0);
    }
}
