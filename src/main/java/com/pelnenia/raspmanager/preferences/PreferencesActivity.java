package com.pelnenia.raspmanager.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.pelnenia.raspmanager.R;

/**
 * Activity of the preferences part of the app: lists the headers of R.xml.preference_headers,
 * each of which opens its PreferenceFragmentCompat in place (back returns to the list). A
 * fragment named in PreferenceActivity.EXTRA_SHOW_FRAGMENT is shown at once instead.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragmentName = getIntent().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, isValidFragment(fragmentName)
                    ? getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentName)
                    : new Headers()).commit();
    }

    public boolean isValidFragment(String fragmentName) {
        // Only these two fragments are accepted by name.
        return GlobalPrefsFragment.class.getName().equals(fragmentName)
                || ImportExportPrefsFragment.class.getName().equals(fragmentName);
    }

    public static class Headers extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_headers);
        }
    }
}
