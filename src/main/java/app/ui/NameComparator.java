/*
 * Orders files by name ignoring case, so alpha comes before Beta. Directories are not grouped
 * separately.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

public final class NameComparator implements Comparator {

    public static final NameComparator INSTANCE = new NameComparator();

    @Override
    public final int compare(Object left, Object right) {
        File a = (File) left;
        File b = (File) right;
        String name1 = a.getName();
        String name2 = b.getName();
        return name1.compareToIgnoreCase(name2);
    }
}
