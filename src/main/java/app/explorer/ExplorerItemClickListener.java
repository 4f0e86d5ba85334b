/*
 * Handles row taps for three lists, chosen by action: the explorer's local list (0), its remote
 * list (1), and the file picker activity (2, reached by the default branch). In the two explorer
 * lists a tap opens a file or enters a directory. In multiple-choice mode it instead toggles the
 * entry's selected flag, skipping the go-root and go-up rows, which are recognised by comparing
 * names with string resources. In the picker a tap on a directory moves currentDirectory and
 * re-lists it, while a tap on a file records selectedFile. Both picker cases adjust the
 * select-file and select-path buttons by the activity's requestCode.
 */
package app.explorer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.SelectFileExplorerActivity;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

import app.ssh.SftpExplorer;
import app.ui.FileUtils;

public final class ExplorerItemClickListener implements AdapterView.OnItemClickListener {
    public final int action;
    /**
     * Either an ExplorerFragment or a SelectFileExplorerActivity; action decides which cast
     * onItemClick applies.
     */
    public final Object explorer;

    public ExplorerItemClickListener(ExplorerFragment explorer, int action) {
        this.action = action;
        this.explorer = explorer;
    }

    public ExplorerItemClickListener(SelectFileExplorerActivity activity) {
        this.action = 2;
        this.explorer = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ExplorerFragment fragment;
        SftpExplorer sftpExplorer;
        switch (this.action) {
            case 0:
                File file;
                fragment = (ExplorerFragment) this.explorer;
                // A row is handled here when its id is not -1 or the list is in multiple-choice
                // mode; otherwise the tap goes to toggleLocalSelection.
                if (id != -1 || fragment.localList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    ExplorerEntry entry = fragment.localEntries.get(position);
                    if (fragment.localList.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                        if (!entry.directory) {
                            // The file is resolved against currentDir by name, e.g. currentDir
                            // /sdcard and name a.txt give /sdcard/a.txt; the break ends the method
                            // the same as a return.
                            file = new File(fragment.currentDir, entry.name);
                            FileUtils.openFile(fragment.getContext(), file);
                            break;
                        }
                        fragment.openEntry(position);
                        return;
                    } else if (!entry.name.equals(fragment.getResources().getString(R.string.explorer_goRoot)) && !entry.name.equals(fragment.getResources().getString(R.string.explorer_goUp))) {
                        entry.selected = !entry.selected;
                        // notifyDataSetChanged redraws the rows so the new selected state shows.
                        fragment.adapter.notifyDataSetChanged();
                        return;
                    } else {
                        return;
                    }
                }
                fragment.toggleLocalSelection(position);
                return;
            case 1:
                fragment = (ExplorerFragment) this.explorer;
                if (id != -1 || fragment.remoteList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    sftpExplorer = fragment.remoteBrowser;
                    // Without a remote browser or its entry list the tap is ignored.
                    if (sftpExplorer == null) {
                        return;
                    }
                    Vector<ExplorerEntry> entries = sftpExplorer.entries;
                    if (entries == null) {
                        return;
                    }
                    ExplorerEntry remoteEntry = entries.get(position);
                    if (fragment.remoteList.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                        // Symlinks are handled like directories and passed to the browser,
                        // never opened as files.
                        if (remoteEntry.directory || remoteEntry.symlink) {
                            fragment.remoteBrowser.onEntryClick(position);
                            return;
                        }
                        // pendingItem keeps the tapped remote file on the fragment before it is
                        // opened.
                        fragment.pendingItem = remoteEntry;
                        // Only the tapped file is opened; the remote clipboard is left as it is.
                        Vector<ExplorerEntry> openedFiles = new Vector<>(Collections.singletonList(remoteEntry));
                        sftpExplorer.openFiles(openedFiles);
                        return;
                    } else if (remoteEntry.name.equals(fragment.getResources().getString(R.string.explorer_goRoot)) || remoteEntry.name.equals(fragment.getResources().getString(R.string.explorer_goUp))) {
                        return;
                    } else {
                        remoteEntry.selected = !remoteEntry.selected;
                        // Remote rows are redrawn through the browser's own adapter, not the
                        // fragment's local one.
                        sftpExplorer.adapter.notifyDataSetChanged();
                        return;
                    }
                }
                // Same rule as the local list: id -1 outside multiple-choice mode goes to
                // toggleRemoteSelection.
                fragment.toggleRemoteSelection(position);
                return;
            default:
                // Any action other than 0 and 1 is treated as the picker, so this cast assumes the
                // activity constructor was used.
                SelectFileExplorerActivity selectFileExplorerActivity = (SelectFileExplorerActivity) this.explorer;
                if (selectFileExplorerActivity.fileEntries.get(position).directory) {
                    if (selectFileExplorerActivity.fileEntries.get(position).name.equals(selectFileExplorerActivity.getResources().getString(R.string.explorer_goRoot))) {
                        // The go-root row jumps to the path held in the explorer_rootPath string
                        // resource.
                        selectFileExplorerActivity.currentDirectory = new File(selectFileExplorerActivity.getResources().getString(R.string.explorer_rootPath));
                    } else if (selectFileExplorerActivity.fileEntries.get(position).name.equals(selectFileExplorerActivity.getResources().getString(R.string.explorer_goUp))) {
                        selectFileExplorerActivity.currentDirectory = selectFileExplorerActivity.currentDirectory.getParentFile();
                    } else {
                        // Entering a directory joins the current absolute path, fileSeparator and
                        // the entry name, e.g. /sdcard, / and Music give /sdcard/Music.
                        selectFileExplorerActivity.currentDirectory = new File(selectFileExplorerActivity.currentDirectory.getAbsolutePath() + selectFileExplorerActivity.fileSeparator + selectFileExplorerActivity.fileEntries.get(position).name);
                    }
                    // fileEntries is replaced only after the tapped entry has been read, since
                    // position indexes the old list.
                    selectFileExplorerActivity.fileEntries = selectFileExplorerActivity.listDirectory(selectFileExplorerActivity.currentDirectory, selectFileExplorerActivity.fileFilter);
                    // Request codes 0 to 4 pick files, so both buttons hide while browsing.
                    // Codes 5 to 8 pick paths, so the path button stays visible. Other codes leave
                    // the buttons unchanged.
                    switch (selectFileExplorerActivity.requestCode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            selectFileExplorerActivity.selectFileButton.setVisibility(View.GONE);
                            selectFileExplorerActivity.selectPathButton.setVisibility(View.GONE);
                            return;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            selectFileExplorerActivity.selectFileButton.setVisibility(View.GONE);
                            selectFileExplorerActivity.selectPathButton.setVisibility(View.VISIBLE);
                            return;
                        default:
                            return;
                    }
                }
                // File tap: codes 0 to 4 show only the file button, 5 to 8 only the path button,
                // and other codes leave both as they are.
                switch (selectFileExplorerActivity.requestCode) {
                    case 0:
                        selectFileExplorerActivity.selectFileButton.setVisibility(View.VISIBLE);
                        selectFileExplorerActivity.selectPathButton.setVisibility(View.GONE);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        selectFileExplorerActivity.selectFileButton.setVisibility(View.VISIBLE);
                        selectFileExplorerActivity.selectPathButton.setVisibility(View.GONE);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        selectFileExplorerActivity.selectFileButton.setVisibility(View.GONE);
                        selectFileExplorerActivity.selectPathButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // selectedFile is built the same way as a directory path, from currentDirectory,
                // fileSeparator and the tapped name; the list is not re-read.
                selectFileExplorerActivity.selectedFile = new File(selectFileExplorerActivity.currentDirectory.getAbsolutePath() + selectFileExplorerActivity.fileSeparator + selectFileExplorerActivity.fileEntries.get(position).name);
                return;
        }
    }
}
