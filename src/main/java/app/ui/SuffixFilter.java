/*
 * Accepts every subdirectory, and any other entry only when its name ends with the suffix, matched
 * case-sensitively.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class SuffixFilter implements FilenameFilter {

    public final String suffix;

    public SuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        // With the suffix .txt, notes.txt is accepted but notes.TXT is not.
        File check = new File(dir.getAbsolutePath() + "/" + filename);
        return check.isDirectory() || filename.endsWith(suffix);
    }
}
