/*
 * Shows a two-tab file browser, one tab for device storage and one for a remote host reached
 * through an SSH session held by the application object. onCreateView builds the tabs, hands the
 * remote tab to an SftpExplorer, and wires each toolbar button to a listener object that calls
 * back into this fragment's public fields and methods. Local listings go through listDirectory,
 * which rebuilds localEntries, the adapter and a clickable path bar. Copy, cut, delete and rename
 * run in FileOperationTask, an AsyncTask that reads the static currentOperation when it is built,
 * so callers must set currentOperation before creating a task. Selection lives in each
 * ExplorerEntry's selected flag, and entering multiple choice on one side clears the other side's
 * flags.
 */
package app.explorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import app.model.ExplorerMode;
import app.sort.SortUtils;
import app.ssh.ExplorerListener;
import app.ssh.SessionHolder;
import app.ssh.SftpExplorer;
import app.ui.FileUtils;
import app.ui.NavigationClickListener;
import app.ui.PreferenceMatcher;
import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class ExplorerFragment extends Fragment implements ExplorerListener {

    /**
     * Taken from the application object in onCreateView; its session is what the remote browser is
     * built on.
     */
    public SessionHolder sessionHolder;
    public View rootView;
    public ListView localList;
    public ListView remoteList;
    /**
     * Replaced with a new adapter on every listDirectory call, so code that needs the current one
     * must read this field again rather than keep an old reference.
     */
    public ArrayAdapter<ExplorerEntry> adapter;
    /**
     * Rows of the local list; below the root path its first two rows are the go-root and go-up
     * entries, followed by the sorted directory contents.
     */
    public final Vector<ExplorerEntry> localEntries = new Vector<>();
    /**
     * The directory last listed; listDirectory may move it to external storage when the requested
     * directory cannot be listed.
     */
    public File currentDir;
    public final char pathSeparator = File.separatorChar;
    public LinearLayout localPathBar;
    /**
     * Static, so it is shared by every instance of this fragment; onResume cancels it if still
     * running before it starts a new delete.
     */
    public static FileOperationTask runningTask;
    public static FileOperationTask deleteTask;
    public static FileOperationTask pasteTask;
    /**
     * Read once by the FileOperationTask constructor, so it has to hold the wanted mode before
     * each task is created.
     */
    public static ExplorerMode currentOperation;
    public LinearLayout localButtons;
    public LinearLayout remotePathBar;
    public LinearLayout remoteButtons;
    /**
     * Emptied by refreshAll together with the local selection flags.
     */
    public Vector<ExplorerEntry> pendingFiles = new Vector<>();
    public Vector<ExplorerEntry> clipboardFiles = new Vector<>();
    public ViewGroup container;
    /**
     * Set by getSelected(true) to currentDir only when at least one local entry is selected;
     * otherwise it keeps its earlier value.
     */
    public File sourceDir;
    /**
     * Both paths come from loadPreferences; remotePath is also overwritten by a GO_TO_DIRECTORY
     * argument in onCreateView.
     */
    public String remotePath;
    public String localPath;
    public SftpExplorer remoteBrowser;
    /**
     * Turned into a comparator choice by SortUtils.getSortKey inside listDirectory.
     */
    public int sortMode;
    public Session sshSession;
    public TabHost tabHost;
    /**
     * onResume wraps this single entry in a list and deletes its local copy once the remote
     * browser reports it is loaded.
     */
    public ExplorerEntry pendingItem;
    public boolean remoteMoveMode;
    /**
     * Read by the hidden-file filter during local listings and passed to every remote refresh.
     */
    public boolean showHidden;

    // Clears the local selection and pending files, then reloads both lists
    public static void refreshAll(ExplorerFragment fragment) {
        FileUtils.clearFlags(fragment.localEntries);
        fragment.pendingFiles.clear();
        // listDirectory rebuilds localEntries from disk, and the remote browser reloads with the
        // same hidden-file setting, so both tabs show the same visibility rule.
        fragment.listDirectory(fragment.currentDir);
        fragment.remoteBrowser.refresh(fragment.showHidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.explorer_fragment, container, false);
        this.container = container;
        // Only a starting value: onCreateOptionsMenu later replaces it with the saved menu
        // checkbox state and relists both sides.
        this.showHidden = true;
        setHasOptionsMenu(true);


        //Check if we have a previous SSH session
        if (getActivity() != null)
            sessionHolder = ((RaspManager) getActivity().getApplicationContext()).sshSession;
        // With a null currentDir, as on first creation, listDirectory returns at once; the real
        // first listing happens after loadPreferences fills localPath.
        if (RaspManager.hasStoragePermission(getActivity())){
            currentOperation = ExplorerMode.REFRESH;
            listDirectory(currentDir);
        }

        // When this preference is true the ad view is hidden instead of loading a request.
        boolean removeAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView mAdView = rootView.findViewById(R.id.adView);
        if(!removeAds)
            mAdView.loadAd(FileUtils.buildRequestConfiguration());
        else
            mAdView.setVisibility(View.GONE);

        //Loads the preferences for this Activity
        loadPreferences();

        // A TabHost found through findViewById needs setup() before any tab is added.
        tabHost = rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();

        String localTabId = getResources().getString(R.string.explorer_tabLocalId);
        String localTabName = getResources().getString(R.string.explorer_tabLocal);
        // The local tab is added first and the remote tab second, so index 1 passed to
        // setCurrentTab later means the remote tab.
        TabHost.TabSpec spec = tabHost.newTabSpec(localTabId);
        spec.setContent(R.id.tabLocal);
        spec.setIndicator(localTabName, ContextCompat.
                getDrawable(rootView.getContext(), R.drawable.explorer_local));
        tabHost.addTab(spec);

        String remoteTabId = getResources().getString(R.string.explorer_tabRemoteId);
        String remoteTabName = getResources().getString(R.string.explorer_tabRemote);
        spec = tabHost.newTabSpec(remoteTabId);
        spec.setContent(R.id.tabRemote);
        spec.setIndicator(remoteTabName, ContextCompat.
                getDrawable(rootView.getContext(), R.drawable.explorer_remote));
        tabHost.addTab(spec);

        localList = rootView.findViewById(R.id.listFilesL);
        remoteList = rootView.findViewById(R.id.listFilesR);
        TextView emptyView = rootView.findViewById(android.R.id.empty);
        ImageButton btnMkDirR = rootView.findViewById(R.id.btnMakeDirR);
        ImageButton btnDownloadR = rootView.findViewById(R.id.btnDownloadR);
        localButtons = rootView.findViewById(R.id.lyBtnLocal);
        localPathBar = rootView.findViewById(R.id.lyCurrentPathL);
        remoteButtons =  rootView.findViewById(R.id.lyBtnRemote);
        remotePathBar = rootView.findViewById(R.id.lyCurrentPathR);

        // Keeps this fragment instance, and so its fields, across configuration changes.
        setRetainInstance(true);
        localButtons.setVisibility(View.GONE);
        remoteButtons.setVisibility(View.GONE);
        // Both lists share the same empty view.
        localList.setEmptyView(emptyView);
        remoteList.setEmptyView(emptyView);

        //If we have a session already running, start the file explorer
        try {
            // Any exception while building the remote browser is only logged here.
            sshSession = sessionHolder.session;
            remoteBrowser = new SftpExplorer(rootView, sshSession,  this);
        } catch (Exception e) {
            Log.e("RASPMANAGER", "OnCreateView error");
        }
        // The browser fills these views itself, so the remote tab's list and path bar are handed
        // over after it is built.
        remoteBrowser.listView = remoteList;
        remoteBrowser.pathLayout = remotePathBar;

        // Mapped through SortUtils.getSortKey in listDirectory; keys 0, 1 and 2 pick name, size
        // and date order, any other key picks the directory-first order.
        sortMode = 4;

        // Second listing, now from the preference path; this is the one that fills the local tab
        // on first creation.
        currentDir = new File(localPath);
        listDirectory(currentDir);

        // The integer passed to the item listeners is 0 for the local list and 1 for the remote
        // one.
        localList.setOnItemClickListener(new ExplorerItemClickListener(this, 0));
        localList.setOnItemLongClickListener(new ItemLongClickListener(this, 0));

        remoteList.setOnItemClickListener(new ExplorerItemClickListener(this, 1));
        remoteList.setOnItemLongClickListener(new ItemLongClickListener(this, 1));

        // Listen to actions of the local toolbar
        View view = rootView;
        ImageButton btnCopyL = view.findViewById(R.id.btnCopyL);
        ImageButton btnCutL = view.findViewById(R.id.btnCutL);
        ImageButton btnPasteL = view.findViewById(R.id.btnPasteL);
        ImageButton btnDeleteL = view.findViewById(R.id.btnDeleteL);
        ImageButton btnRenameL = view.findViewById(R.id.btnRenameL);
        ImageButton btnSelectAllL = view.findViewById(R.id.btnSelectAllL);
        ImageButton btnSelectNoneL = view.findViewById(R.id.btnSelectNoneL);
        ImageButton btnHomeL = view.findViewById(R.id.btnHomeL);
        ImageButton btnRefreshList = view.findViewById(R.id.btnRefreshL);
        ImageButton btnSendToRemote = view.findViewById(R.id.btnSendToRemote);

        // Each button gets a listener class plus an integer code, and the same code is used by
        // both classes for different buttons, so it is the pair of class and code that picks the
        // action; changing one without the other rebinds the button.
        btnRenameL.setOnClickListener(new ExplorerEditListener(this, 1));
        btnSelectAllL.setOnClickListener(new ExplorerToolbarListener(this, 1));
        btnSelectNoneL.setOnClickListener(new ExplorerEditListener(this, 2));
        btnCopyL.setOnClickListener(new ExplorerToolbarListener(this, 2));
        btnCutL.setOnClickListener(new ExplorerEditListener(this, 3));
        btnPasteL.setOnClickListener(new ExplorerToolbarListener(this, 3));
        btnDeleteL.setOnClickListener(new ExplorerEditListener(this, 4));
        btnHomeL.setOnClickListener(new ExplorerToolbarListener(this, 4));
        btnRefreshList.setOnClickListener(new ExplorerEditListener(this, 5));
        btnSendToRemote.setOnClickListener(new ExplorerToolbarListener(this, 5));


        // Listen to actions of the remote toolbar
        view = rootView;
        ImageButton btnCopyR = view.findViewById(R.id.btnCopyR);
        ImageButton btnCutR = view.findViewById(R.id.btnCutR);
        ImageButton btnPasteR = view.findViewById(R.id.btnPasteR);
        ImageButton btnDeleteR = view.findViewById(R.id.btnDeleteR);
        ImageButton btnRenameR = view.findViewById(R.id.btnRenameR);
        ImageButton btnSelectAllR = view.findViewById(R.id.btnSelectAllR);
        ImageButton btnSelectNoneR = view.findViewById(R.id.btnSelectNoneR);
        ImageButton btnHomeR = view.findViewById(R.id.btnHomeR);
        ImageButton btnRefreshListR = view.findViewById(R.id.btnRefreshR);
        ImageButton btnSendToLocal= view.findViewById(R.id.btnSendToLocal);

        btnHomeR.setOnClickListener(new ExplorerEditListener(this, 6));
        btnRenameR.setOnClickListener(new ExplorerToolbarListener(this, 6));
        btnSelectAllR.setOnClickListener(new ExplorerEditListener(this, 7));
        btnSelectNoneR.setOnClickListener(new ExplorerToolbarListener(this, 7));
        btnCopyR.setOnClickListener(new ExplorerEditListener(this, 8));
        btnCutR.setOnClickListener(new ExplorerToolbarListener(this, 8));
        btnPasteR.setOnClickListener(new ExplorerEditListener(this, 9));
        btnDeleteR.setOnClickListener(new ExplorerToolbarListener(this, 9));
        // The remote refresh button is the only one using NavigationClickListener, which is given
        // the root view rather than a code.
        btnRefreshListR.setOnClickListener(new NavigationClickListener(this, view));
        btnSendToLocal.setOnClickListener(new ExplorerEditListener(this, 10));
        btnDownloadR.setOnClickListener(new ExplorerToolbarListener(this, 0));

        btnMkDirR.setOnClickListener(new ExplorerEditListener(this, 0));

        // The help dialog appears only on the first visit; the flag is stored as false right after
        // it is shown.
        boolean isFirstExplorer =  RaspManager.preferences.getBoolean("FIRST_EXPLORER", true);
        if(isFirstExplorer){
            RaspManager.showHelpDialog(rootView.getContext(), R.drawable.help_explorer_section);
            SharedPreferences.Editor editor = RaspManager.preferences.edit();
            editor.putBoolean("FIRST_EXPLORER",false);
            editor.apply();
        }
        // Opens the remote directory from the preferences before any requested directory is
        // applied.
        remoteBrowser.changeDirectory(remotePath, showHidden);
        if(getArguments() != null)
        {
            // A non-empty GO_TO_DIRECTORY argument switches to the remote tab and opens that path;
            // the arguments are then cleared here and on the activity's fragment so a later
            // onCreateView does not jump there again.
            String directory = getArguments().getString("GO_TO_DIRECTORY", "");
            if ( !directory.equals("") ){
                //Open the requested remote directory

                tabHost.setCurrentTab(1);
                this.remotePath = directory;
                this.remoteBrowser.changeDirectory(directory, showHidden);
                this.setArguments(null);
                ((MainActivity) rootView.getContext()).explorerFragment.setArguments(null);
            }
        }


        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the help item unconsumed, so other handlers may still see it.
        if(item.getItemId() == R.id.action_help){
            // Show the help for this section
            RaspManager.showHelpDialog(rootView.getContext(), R.drawable.help_explorer_section);
            return false;
        }

        // The check state is flipped by hand, copied into showHidden, used to relist both sides,
        // and saved under "checkbox" in the "explorer_show_hidden" preferences that
        // onCreateOptionsMenu reads back.
        if(item.getItemId() == R.id.explorer_action_show_hidden){
            item.setChecked(!item.isChecked());
            this.showHidden = item.isChecked();
             listDirectory(currentDir);
            remoteBrowser.refresh(showHidden);
            if (getActivity() != null) {
                SharedPreferences.Editor editor = getActivity().
                        getSharedPreferences("explorer_show_hidden", Context.MODE_PRIVATE).edit();
                editor.putBoolean("checkbox", item.isChecked());
                editor.apply();
            }
            return true;
        }

        return false;
    }
    @Override
    public void onResume(){
        super.onResume();

        // The preference can change while the fragment is paused, so visibility is set again on
        // each resume, touching the view only when it differs.
        boolean removeAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView mAdView = rootView.findViewById(R.id.adView);

        if(!removeAds && mAdView.getVisibility() != View.VISIBLE)
            mAdView.setVisibility(View.VISIBLE);
        else if(removeAds && mAdView.getVisibility() != View.GONE)
            mAdView.setVisibility(View.GONE);

        //Loads the preferences for this Activity
        loadPreferences();

        //When the remote browser reports it is done, delete the local copy of the opened file
        if(remoteBrowser.loaded){

            // A one-element list, since FileOperationTask works on a Vector of entries.
            Vector<ExplorerEntry> openedFiles = new Vector<>(Collections.singletonList(pendingItem));
            remoteBrowser.loaded = false;
            // Set before the task is built because the constructor copies currentOperation.
            currentOperation = ExplorerMode.DELETE;
            // A task still running is cancelled with interruption allowed before runningTask is
            // replaced, so the static field always points at the newest task.
            if(runningTask !=null){
                if(runningTask.getStatus() == AsyncTask.Status.RUNNING)
                    runningTask.cancel(true);
            }
            // The runnable is the task's finish callback and runs on the UI thread after the
            // deletion.
            RefreshRunnable refresh = new RefreshRunnable(this, 0);
            // The copy was written to RaspManager/ in external storage (SftpExplorer.openFiles).
            runningTask = new FileOperationTask(openedFiles, new File(Environment.getExternalStorageDirectory(), "RaspManager"), currentDir, refresh);
            runningTask.execute();
        }
    }

    /**
     * Collects entries whose selected flag is set, in list order; the go-root and go-up rows are
     * never flagged by the selection methods, so they do not appear.
     */
    public final Vector<ExplorerEntry> getSelected(boolean local)
    {
        Vector<ExplorerEntry> selected = new Vector<>();
        if(local)
        {
            for(ExplorerEntry file : localEntries)
                if(file.selected){
                    selected.add(file);
                    sourceDir = currentDir;
                }

        }
        else
        {
            for (ExplorerEntry file : remoteBrowser.entries)
                if (file.selected)
                    selected.add(file);
        }
        return selected;
    }
    /**
     * List the contents of a currentDir.
     *
     * @param dir the directory to browse.
     */
    public final void listDirectory(File dir) {
        // A null directory leaves the list, adapter and path bar untouched.
        if ( dir == null)
            return;
        currentDir = dir;
        localEntries.clear();

        // listFiles returns null when the path is not a readable directory; the fallback lists
        // external storage without the hidden-file filter.
        File[] files = dir.listFiles(new ShowHiddenFileFilter(this));
        if ( files == null) {
            dir = Environment.getExternalStorageDirectory();
            currentDir = dir;
            if ( dir != null )
                files = dir.listFiles();
        }

        //Add the GO UP entry:  if we are not on the root directory
        if(dir != null && !PreferenceMatcher.matchesPreference(this, R.string.explorer_rootPath,
                dir.getAbsolutePath())) {
            ExplorerEntry rootDir = new ExplorerEntry(dir.getAbsolutePath(), getResources().getString(R.string.explorer_goRoot), 0,
                    true, false);
            localEntries.add(rootDir);
            ExplorerEntry upDir = new ExplorerEntry(dir.getAbsolutePath(),getResources().getString(R.string.explorer_goUp), 0,
                    true, false);
            localEntries.add(upDir);
        }

        //Sort using the current sort mode
        if (files != null) {

            // Order to use to sort the files.
            Comparator<File> comparator;

            // Example: sortMode gives key 1 here, so the files are ordered by FileSizeComparator;
            // an unknown key falls to the directory-first order.
            switch(SortUtils.getSortKey(sortMode)){
                case 0:
                    comparator = NameComparator.instance;
                    break;
                case 1:
                    comparator = FileSizeComparator.INSTANCE;
                    break;
                case 2:
                    comparator = LastModifiedComparator.instance;
                    break;

                default:
                    comparator = DirectoryFirstComparator.instance;
            }

            Arrays.sort(files, comparator);

            // file.length() has no fixed meaning for directories, so the size shown for them
            // depends on the platform.
            for (File file : files) {

                ExplorerEntry entry = new ExplorerEntry(file.getAbsolutePath(), file.getName(), file.length(),
                        file.isDirectory(), false);


                localEntries.add(entry);
            }
        }

        // A fresh adapter per listing keeps the list bound to the rebuilt localEntries.
        adapter = new ExplorerAdapter(getContext(), localEntries);
        localList.setAdapter(adapter);

        // Update the label with the current currentDir
        if(dir != null){
            String rest = dir.getAbsolutePath();

            StringBuilder path = new StringBuilder();

            // One LayoutParams object is shared by all path buttons, giving each a 1px margin.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(1, 1, 1, 1);

            // The path bar is emptied first so buttons from the previous directory do not remain.
            localPathBar.removeAllViews();

            // Splits the absolute path into one button per segment, each keeping its trailing
            // separator. For "/storage/emulated/0" the buttons read "/", "storage/", "emulated/"
            // and "0". The loop always ends because each pass either removes at least one
            // character or empties rest.
            while(!rest.isEmpty()){

                Button button = new Button(rootView.getContext());
                button.setAllCaps(false);
                // The size is in raw pixels, so it does not scale with screen density.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
                button.setLayoutParams(layoutParams);
                button.setBackgroundResource(R.drawable.path_button);
                button.setTextColor(rootView.getResources().getColor(R.color.white));
                button.setMinHeight(0);
                button.setMinWidth(0);
                button.setMinimumHeight(0);
                button.setMinimumWidth(0);
                //Calculate the current path, if selected.
                int separatorIndex = rest.indexOf(String.valueOf(pathSeparator));
                int nextStart = separatorIndex+1;

                String segment = rest.substring(0, separatorIndex+1);
                button.setContentDescription(path.toString());
                // With no separator left, separatorIndex is -1 and segment is empty, so this is the last
                // segment, and its description is the whole path, "/storage/emulated/0" in the
                // example.
                if (segment.isEmpty() ){
                    button.setText(rest );
                    path.append(rest);
                    button.setContentDescription(path.toString());
                    rest = "";
                }
                else{
                    // For an inner segment the description holds the path up to and including it,
                    // "/storage/" for the second button in the example.
                    button.setText(segment );
                    path.append(segment);
                    button.setContentDescription(path.toString());


                    rest = rest.substring(nextStart);
                }

                // All path buttons share code 10; what tells them apart is their content
                // description.
                button.setOnClickListener(new ExplorerToolbarListener(this, 10));
                localPathBar.addView(button);

            }

        }
    }
    /**
     * Works as a toggle of multiple choice mode: leaving it clears local flags and hides the local
     * toolbar, entering it shows the local toolbar, hides the remote one and releases remote
     * entries. Returns true so the event counts as handled.
     */
    public final boolean toggleLocalSelection(int item){
        if(localList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
        {
            localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            localButtons.setVisibility(View.GONE);
            FileUtils.clearFlags(localEntries);
        }
        else
        {
            localList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            localButtons.setVisibility(View.VISIBLE);
            remoteButtons.setVisibility(View.GONE);
            remoteBrowser.releaseEntries();

        }

        // Checked after the switch, so entering multiple mode flags the touched row at once, while
        // leaving it flags nothing; go-root and go-up rows are never flagged.
        if(localList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
            ExplorerEntry entry = localEntries.get(item);
            boolean isGoRoot = PreferenceMatcher.matchesPreference(this, R.string.explorer_goRoot,
                    entry.name);
            boolean isGoUp = PreferenceMatcher.matchesPreference(this, R.string.explorer_goUp,
                    entry.name);
            if (!isGoRoot && !isGoUp)
                entry.selected = !entry.selected;
        }
        adapter.notifyDataSetChanged();
        return true;
    }
    /**
     * Mirror of toggleLocalSelection for the remote list, except that entering remote multiple
     * mode clears local flags without changing the local list's choice mode.
     */
    public final boolean toggleRemoteSelection(int item){
        if(remoteList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
        {
            remoteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            remoteButtons.setVisibility(View.GONE);
            remoteBrowser.releaseEntries();
        }
        else
        {
            remoteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            remoteButtons.setVisibility(View.VISIBLE);
            localButtons.setVisibility(View.GONE);
            FileUtils.clearFlags(localEntries);
        }

        if(remoteList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
            ExplorerEntry entry = remoteBrowser.entries.get(item);
            boolean isGoRoot = PreferenceMatcher.matchesPreference(this, R.string.explorer_goRoot,
                    entry.name);
            boolean isGoUp =  PreferenceMatcher.matchesPreference(this, R.string.explorer_goUp,
                    entry.name);
            if (!isGoRoot && !isGoUp)
                entry.selected = !entry.selected;
        }
        remoteBrowser.adapter.notifyDataSetChanged();
        return true;
    }
    /**
     * Only directory rows navigate; plain files are ignored. Go-root opens the configured root
     * path, go-up the parent, and any other directory is appended to currentDir with the
     * separator.
     */
    public final void openEntry(int item){
        if (localEntries.get(item).directory) {
            if (PreferenceMatcher.matchesPreference(this, R.string.explorer_goRoot, localEntries.get(item).name))
                currentDir = new File(getResources().getString(R.string.explorer_rootPath));

            else if (!PreferenceMatcher.matchesPreference(this, R.string.explorer_goUp, localEntries.get(item).name))
                currentDir = new File(currentDir.getAbsolutePath() + pathSeparator + localEntries.get(item).name);
            else
                currentDir = currentDir.getParentFile();

            listDirectory(currentDir);
        }
    }


    /**
     * This function can be used to set all the files in the list to selected.
     * If the 'all' parameter is set to true, it will select all the files (including the directories)
     * If it's set to false, it will deselect ALL the files.
     *
     * @param all True to select all the files. False to deselect all of them.
     * @param local True for the local list, false for the remote one.
     */
    public final void setAllSelected(boolean all, boolean local) {
        if(local) {
            for (ExplorerEntry item : localEntries) {
                // Go-root and go-up rows are skipped, so selecting all never flags the navigation
                // rows.
                if(!PreferenceMatcher.matchesPreference(this, R.string.explorer_goRoot, item.name) &&
                        !PreferenceMatcher.matchesPreference(this, R.string.explorer_goUp, item.name))
                    item.selected = all;

            }
            adapter.notifyDataSetChanged();
        }
        else
        {
            for (ExplorerEntry item : remoteBrowser.entries) {
                if(!PreferenceMatcher.matchesPreference(this, R.string.explorer_goRoot, item.name) &&
                        !PreferenceMatcher.matchesPreference(this, R.string.explorer_goUp, item.name))
                    item.selected = all;

            }
            remoteBrowser.adapter.notifyDataSetChanged();
        }

    }

    /**
     * Chooses which texts showNameDialog puts into the shared text-input dialog.
     */
    public enum DialogType{
        OP_MKDIR,
        OP_GETLINK
    }
    /**
     * Both dialog types use the same layout and differ only in title, description, button text and
     * hint; ActionClickListener receives the input field, the type and the dialog it belongs to.
     */
    public final void showNameDialog(DialogType action) {


        // container is passed only for layout parameters; attach is false because the view goes
        // into the dialog.
        View promptView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.explorer_get_string_dialog, container, false);

        // Initialize the alert dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(promptView);


        // Find the dialog views.
        TextView txtTitle =  promptView.findViewById(R.id.txtTitle);
        TextView txtDesc =  promptView.findViewById(R.id.txtDesc);
        EditText editText = promptView.findViewById(R.id.edString);
        Button btnOk = promptView.findViewById(R.id.btnGetStringOk);
        switch (action){
            case OP_MKDIR:{
                txtTitle.setText(getResources().getString(R.string.get_name_dir_dialog_title));
                txtDesc.setText(getResources().getString(R.string.get_name_dir_dialog_long_press_desc));
                btnOk.setText(getResources().getString(R.string.get_name_dir_dialog_btn_ok));

                editText.setHint(getResources().getString(R.string.get_name_dir_dialog_def_name));
                break;
            }
            case OP_GETLINK:{
                txtTitle.setText(getResources().getString(R.string.get_link_dialog_title));
                txtDesc.setText(getResources().getString(R.string.get_link_dialog_long_press_desc));
                btnOk.setText(getResources().getString(R.string.get_link_dialog_btn_ok));

                editText.setHint(getResources().getString(R.string.get_link_dialog_def_link));
                break;
            }
        }
        builder.setView(promptView);
        AlertDialog alertDialog = builder.create();
        btnOk.setOnClickListener(new ActionClickListener(this, editText, action, alertDialog));
        alertDialog.show();
    }



    /**
     * Adds all items in group 1 and makes that group checkable but not exclusive. The saved
     * "checkbox" value, false by default, becomes showHidden, and both sides are relisted so the
     * lists match the menu's check state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            int groupId = 1;
            boolean checked = getActivity().
                    getSharedPreferences("explorer_show_hidden", Context.MODE_PRIVATE)
                    .
                            getBoolean("checkbox", false);
            MenuItem item = menu.add(groupId, R.id.explorer_action_show_hidden, 0,
                    getString(R.string.explorer_action_show_hidden));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.setGroupCheckable(groupId, true, false);
            item.setChecked(checked);
            this.showHidden = checked;
            listDirectory(currentDir);
            remoteBrowser.refresh(showHidden);


            MenuItem goToItem = menu.add(groupId, R.id.explorer_action_go_to_internal, 0,
                    getString(R.string.explorer_action_go_to_internal));
            goToItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Each navigation item gets its own listener instance that receives this fragment.
            goToItem.setOnMenuItemClickListener(new ExternalStorageMenuListener(this));

            goToItem = menu.add(groupId, R.id.explorer_action_go_to_external, 0,
                    getString(R.string.explorer_action_go_to_external));
            goToItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            goToItem.setOnMenuItemClickListener(new StorageRootMenuListener(this));


        }
    }

    /**
     * Called through ExplorerListener by the remote browser this fragment was passed to; it only
     * relists currentDir.
     */
    @Override
    public void notifyFinished() {
        //Refresh the local directory
        listDirectory(currentDir);
    }

    /**
     * Runs one file operation over a list of entries off the UI thread, then calls its callback
     * from onPostExecute on the UI thread. Each entry's name is joined to sourceDir and destDir,
     * so every entry must be a direct child of sourceDir.
     */
    public static class FileOperationTask extends android.os.AsyncTask<Void, Void, Void> {
        public final Vector<ExplorerEntry> items;
        public final ExplorerMode operation;
        public final File sourceDir;
        public final File destDir;
        /**
         * Read only by RENAME and must be set before execute; every entry is renamed to this same
         * name in destDir.
         */
        public String newName;

        public interface OnFinishListener {
            void onFinished();
        }

        /**
         * May be null, in which case nothing runs after the task.
         */
        public final OnFinishListener callback;
        public final char separator = File.separatorChar;

        public FileOperationTask(Vector<ExplorerEntry> selectedFiles,
                                 File source,
                                 File dest,
                                 OnFinishListener finished) {
            items = new Vector<>(selectedFiles);
            // Snapshot of the static mode at construction time.
            operation = currentOperation;
            sourceDir = source;
            destDir = dest;
            callback = finished;
        }

        @Override
        public Void doInBackground(Void... params) {

            // The task iterates its own copy of the Vector it was given, so later changes to that
            // Vector do not reach it.
            for (ExplorerEntry entry : items) {
                // With a null sourceDir every entry is skipped and the task only reports
                // completion.
                if (sourceDir != null) {
                    File src = new File(sourceDir.getAbsolutePath() + separator + entry.name);
                    File dest = new File(destDir.getAbsolutePath() + separator + entry.name);
                    // The operation is the static currentOperation as it was when the task was
                    // built, so a later change does not alter a task that is waiting or running.
                    switch (operation) {
                        case DELETE:
                            deleteFile(src);
                            break;

                        case COPY:
                        {
                            // When canCopy refuses, the entry is skipped without any message.
                            if (canCopy(src, dest))
                                copyFile(src, dest);
                            break;
                        }
                        case CUT:
                        {
                            if (canCopy(src, dest)){
                                // The source is deleted only when the copy had no I/O error.
                                if (copyFile(src, dest) != -1)
                                    deleteFile(src);
                            }
                            break;
                        }

                        case RENAME:
                        {
                            // renamed file in destination directory
                            File renamed = new File(destDir.getAbsolutePath() + separator + newName);
                            // Permission failures are only logged; the rename is still tried.
                            if (!src.setReadable(true))
                                Log.v("RASPMANAGER", "renameFile() - ERROR: fSrc couldn't set readable");

                            if (!src.setWritable(true))
                                Log.v("RASPMANAGER", "renameFile() - ERROR: fDest couldn't set writable");

                            src.renameTo(renamed);
                            break;

                        }
                        // Any other mode, such as REFRESH, does nothing but log.
                        default:
                            Log.e("RASPMANAGER", "ExplorerCommands doInBackground() LocalCommand. exeCommand. Invalid operation: " + operation);
                            break;
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (callback != null)
                callback.onFinished();

        }

        /**
         * Copies src to dest, recursing into directories. For a file it returns the bytes
         * transferred, or -1 on an I/O error. For a directory it returns -1 when any child's copy
         * had one, or else 0.
         */
        public final long copyFile(File src, File dest) {
            long res = 0;
            // Permission changes that fail are only logged and the copy goes on.
            if (!src.setReadable(true))
                Log.v("RASPMANAGER", "copyFiles() - ERROR: fSrc couldn't set readable");

            if (!dest.setWritable(true))
                Log.v("RASPMANAGER", "copyFiles() - ERROR: fDest couldn't set writable");

            if (src.isDirectory()) {
                //if dest directory doesn't exist, create it.
                if (!dest.exists()) {
                    if (!dest.mkdir())
                        Log.v("RASPMANAGER", "copyFiles() - ERROR mkdir fDest: " + dest.getAbsolutePath());
                    Log.v("RASPMANAGER", "copyFiles() - Directory copied from " + src + "  to " + dest);
                }
                //list all the directory contents
                String files[] = src.list();
                if (files != null) {
                    for (String file : files) {

                        File srcFile = new File(src, file);
                        File destFile = new File(dest, file);
                        //recursive copy
                        if (copyFile(srcFile, destFile) == -1)
                            res = -1;
                    }
                }
            } else {
                // src is a file: its contents overwrite dest
                try (FileChannel in = new FileInputStream(src).getChannel();
                     FileChannel out = new FileOutputStream(dest).getChannel()) {

                    // Example: a 1024-byte source fully transferred gives a result of 1024.
                    res = out.transferFrom(in, 0, in.size());
                } catch (IOException e) {
                    res = -1;
                    Log.e("RASPMANAGER", "copyFile() ERROR - ERROR COPYING: " + e.getMessage());

                }
            }
            return res;
        }

        /**
         * Deletes a file or a directory tree. For a plain file it returns File.delete's result;
         * for a directory it returns the last child's result, and false for an empty one even when
         * it was removed.
         */
        public final boolean deleteFile(File fDel) {
            boolean attempt = false;
            if (!fDel.setWritable(true))
                Log.v("RASPMANAGER", "deleteFiles() - ERROR: fDel couldn't set writable");

            if (fDel.isDirectory()) {
                // An empty directory is removed directly.
                if (fDel.list() != null && fDel.list().length == 0) {
                    if (!fDel.delete() )
                        Log.v("RASPMANAGER", "deleteFiles() - ERROR: 1 - couldn't delete fDel file: " + fDel.getAbsolutePath());
                    Log.v("RASPMANAGER", "deleteFiles() - Directory deleted: " + fDel.getAbsolutePath());


                } else {
                    // Children are removed first, then the directory is listed again and removed
                    // only if nothing is left, so one undeletable child keeps the whole parent
                    // chain in place.
                    if (fDel.list() != null) {
                        for (String dirName : fDel.list()) {
                            attempt = deleteFile(new File(fDel, dirName));
                        }
                    }
                    if (fDel.list() != null && fDel.list().length == 0) {
                        if (!fDel.delete())
                            Log.v("RASPMANAGER", "deleteFiles() - ERROR: 2 - couldn't delete fDel file: " + fDel.getAbsolutePath());
                        Log.v("RASPMANAGER", "deleteFiles() - Directory deleted: " + fDel.getAbsolutePath());

                    }
                }
            }
            else
                attempt = fDel.delete();

            return attempt;
        }

        /**
         * Walks the canonical destination and each of its parents; a match with the canonical
         * source refuses the copy. Example: source /a and destination /a/b/a give /a/b/a, /a/b,
         * then /a, which matches, so false. A destination equal to the source is refused too. On
         * IOException the result stays true.
         */
        public boolean canCopy(File src, File dest) {
            boolean result = true;
            // Check that we don't copy the directory into itself or a subdirectory of itself
            try {
                File source = src.getCanonicalFile();
                File destination = dest.getCanonicalFile();
                File parentFile = destination;
                while (parentFile != null) {
                    if (source.equals(parentFile)) {
                        result = false;
                        break;
                    }
                    parentFile = parentFile.getParentFile();
                }

            }catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Builds the dialog that asks to confirm deleting the selected files.
     */
    public final AlertDialog createDeleteDialog(boolean local) {
        final String title = getString(R.string.deleteFilesDialogTitle);
        final String message = getString(R.string.txtDeleteQuestion);
        final String yes = getString(R.string.btnYes);
        final String no = getString(R.string.btnNo);
        // The positive button passes the local flag to DeleteDialogClickListener; the negative one
        // uses the shared DismissDialogListener.
        return new  AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setIcon(R.drawable.ic_action_delete)
                .setPositiveButton(yes, new DeleteDialogClickListener(this, local))
                .setNegativeButton(no, DismissDialogListener.INSTANCE).create();
    }
    /**
     * The input field starts with the old name; DialogClickListener receives it together with the
     * local flag and reads the new name from it.
     */
    public final AlertDialog createRenameDialog( String oldName, boolean local) {
        final String title = getString(R.string.renameDialogTitle);
        final String message = getString(R.string.renameInstructions);
        final String ok = getString(R.string.btnConfirm);
        final String cancel = getString(R.string.btnCancel);

        final EditText edittext =  new EditText(rootView.getContext());
        edittext.setText(oldName);
        return new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message).setIcon(R.drawable.ic_action_delete).setView(edittext).setCancelable(true)
                .setPositiveButton(ok, new DialogClickListener(this, local, edittext))
                .setNegativeButton(cancel, CloseDialogListener.INSTANCE).create();
    }

    /**
     * Reads the local start path, defaulting to external storage, and the remote start path,
     * defaulting to "/", from the default shared preferences.
     */
    public final void loadPreferences()
    {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(rootView.getContext());
        localPath = settings.getString("pref_key_directory_local",
                String.valueOf(Environment.getExternalStorageDirectory()));
        remotePath = settings.getString("pref_key_directory_remote",
                "/");

    }
}
