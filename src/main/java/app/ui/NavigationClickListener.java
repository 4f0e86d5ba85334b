/*
 * Routes a click by kind, which the constructor used fixes. Kind 0 closes the first-run dialog and
 * opens the preferences screen straight on its import/export page. Kind 1 reloads the explorer's
 * remote listing. onClick casts target and value back to the types that constructor took.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;

import app.explorer.ExplorerFragment;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.preferences.ImportExportPrefsFragment;
import com.pelnenia.raspmanager.preferences.PreferencesActivity;

/**
 * One click listener shared by two owners; kind is set by the constructor.
 */
public final class NavigationClickListener implements View.OnClickListener {

    public final Object target;
    public final Object value;
    public final int kind;

    public NavigationClickListener(MainActivity activity, Dialog dialog) {
        this.kind = 0;
        this.target = activity;
        this.value = dialog;
    }

    public NavigationClickListener(ExplorerFragment fragment, View view) {
        this.kind = 1;
        this.target = fragment;
        this.value = view;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // first-run dialog: import data
                MainActivity activity = (MainActivity) target;
                ((Dialog) value).dismiss();
                Intent importIntent = new Intent(activity, PreferencesActivity.class);
                // EXTRA_SHOW_FRAGMENT takes a fragment class name and makes PreferenceActivity
                // open showing that fragment instead of its header list.
                importIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ImportExportPrefsFragment.class.getName());
                activity.startActivity(importIntent);
                break;
            }
            default: {
                // explorer: remote refresh
                ExplorerFragment fragment = (ExplorerFragment) target;
                // showHidden is passed so the reloaded listing keeps the fragment's current choice
                // about hidden files.
                fragment.remoteBrowser.refresh(fragment.showHidden);
                break;
            }
        }
    }
}
