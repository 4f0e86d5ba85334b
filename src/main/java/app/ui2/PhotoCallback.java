package app.ui2;

import android.util.SparseArray;

import app.explorer.ExplorerEntry;
import app.path.PathUtil;
import app.ssh.CommandTask;
import app.ssh.SftpExplorer;

import java.util.Vector;

/**
 * Runs when the photo command finishes. It opens the new photo in the explorer and enables the
 * preview button again.
 */
public final class PhotoCallback implements CommandTask.ResultCallback{
    public final CameraPreferencesFragment owner;
    public final String folder;
    public final String fileName;
    public final ExplorerEntry[] items;
    public final SftpExplorer explorer;
    
    public PhotoCallback (CameraPreferencesFragment owner, String folder, String fileName, ExplorerEntry[] items, SftpExplorer explorer)
    {
        super ();
        this.owner = owner;
        this.folder = folder;
        this.fileName = fileName;
        this.items = items;
        this.explorer = explorer;
    }

    /**
     * results is not read; the file is opened the same way for any outcome.
     */
    @Override
    public final void onResults (final SparseArray results)
    {
        String path = fileName;
        // Uses the same folder rule as the capture command, so it opens the path the photo was
        // written to.
        if ((!folder.isEmpty ()) && (!folder.equals (" ")))
        {
            path = PathUtil.join(folder, "/", fileName);
            // The download reads the name inside the channel's folder and writes it under the
            // same name in RaspManager/, so the channel first goes to the photo's folder.
            explorer.changeDirectory (folder, false);
        }
        final Vector<ExplorerEntry> vector = new Vector<> ();
        // The entry has size 0 and the file name as its name. It is also kept in the shared items
        // slot.
        items[0] = new ExplorerEntry (path, fileName, 0L, false, false);
        vector.add(items[0]);
        explorer.openFiles (vector);
        owner.previewButton.setEnabled (true);
    }
}
