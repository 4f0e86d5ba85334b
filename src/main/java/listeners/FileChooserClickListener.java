package listeners;

import androidx.preference.Preference;

import com.pelnenia.raspmanager.preferences.ImportExportPrefsFragment;

/**
 * Opens the file picker for import all (0), import commands (1), export all (2) and export
 * commands (3), with the request codes ImportExportPrefsFragment.onActivityResult reads.
 */
public final class FileChooserClickListener implements Preference.OnPreferenceClickListener {

    private static final int[] CODES = {1, 3, 5, 7};
    private static final String[] FILTERS = {null, "_dbcommands.db", null, null};

    public final ImportExportPrefsFragment fragment;
    public final int kind;

    public FileChooserClickListener(ImportExportPrefsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.openFileExplorer(CODES[kind], FILTERS[kind]);
        return true;
    }
}
