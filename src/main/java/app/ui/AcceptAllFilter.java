/*
 * A stateless filename filter that accepts every entry, with one shared INSTANCE for all callers.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class AcceptAllFilter implements FilenameFilter {

    public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

    @Override
    public final boolean accept(File dir, String filename) {
        return true;
    }
}
