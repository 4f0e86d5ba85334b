/*
 * Plain record for one row of a file list, used by both local and remote lists; selected starts
 * false and is toggled by taps in multiple-choice mode.
 */
package app.explorer;

public class ExplorerEntry {
    public boolean directory;
    public String name;
    public String path;
    public boolean selected;
    public long size;
    public boolean symlink;

    public ExplorerEntry(String path, String name, long size, boolean directory, boolean symlink) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.directory = directory;
        this.selected = false;
        this.symlink = symlink;
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }
}
