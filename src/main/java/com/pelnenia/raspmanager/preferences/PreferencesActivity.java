package com.pelnenia.raspmanager.preferences;

import android.preference.PreferenceActivity;

import com.pelnenia.raspmanager.R;

import java.util.List;

/**
 * Activity of the preferences part of the app.
 *
 * @see PreferenceActivity
 */
@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity {

    @Override
    public boolean isValidFragment(String fragmentName) {
        // Only these two fragments are accepted by name; any other name is decided by the base
        // check.
        return GlobalPrefsFragment.class.getName().equals(fragmentName)
                || ImportExportPrefsFragment.class.getName().equals(fragmentName)
                || super.isValidFragment(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }
}
