/*
 * Orders files by modification time, oldest first.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator {

    public static final LastModifiedComparator INSTANCE = new LastModifiedComparator();

    @Override
    public final int compare(Object left, Object right) {
        File a = (File) left;
        File b = (File) right;
        long modA = a.lastModified();
        long modB = b.lastModified();
        // Comparing explicitly rather than subtracting means the long difference never has to fit
        // into an int.
        return modA > modB ? 1 : (modA < modB ? -1 : 0);
    }
}
