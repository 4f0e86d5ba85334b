/*
 * Orders files with directories before all other entries, then by name ignoring case within each
 * group.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

public final class DirectoryFirstComparator implements Comparator {

    public static final DirectoryFirstComparator INSTANCE = new DirectoryFirstComparator();

    @Override
    public final int compare(Object left, Object right) {
        File a = (File) left;
        File b = (File) right;
        boolean aIsDir = a.isDirectory();
        boolean bIsDir = b.isDirectory();
        // For example, a folder zeta sorts before a file alpha, and the files Beta and alpha sort
        // as alpha, Beta.
        if (aIsDir && !bIsDir) {
            return -1;
        }
        if (!aIsDir && bIsDir) {
            return 1;
        }
        String name1 = a.getName();
        String name2 = b.getName();
        return name1.compareToIgnoreCase(name2);
    }
}
