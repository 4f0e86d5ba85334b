package listeners;

import androidx.preference.Preference;

import com.pelnenia.raspmanager.preferences.ImportExportPrefsFragment;

/**
 * Opens the file picker for import connections (0), import settings (1), export connections (2)
 * and export settings (3), with the request codes ImportExportPrefsFragment.onActivityResult reads.
 */
public final class ImportExportClickListener implements Preference.OnPreferenceClickListener {

    private static final int[] CODES = {2, 4, 6, 8};
    private static final String[] FILTERS = {"_dbconnections.db", "_SETTINGS", null, null};

    public final ImportExportPrefsFragment fragment;
    public final int kind;

    public ImportExportClickListener(ImportExportPrefsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.openFileExplorer(CODES[kind], FILTERS[kind]);
        return true;
    }
}
