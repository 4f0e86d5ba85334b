package com.pelnenia.raspmanager.preferences;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.pelnenia.raspmanager.R;

/**
 * Activity of the preferences part of the app: lists the headers of R.xml.preference_headers,
 * each of which opens its PreferenceFragmentCompat in place (back returns to the list).
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Headers()).commit();
    }

    public static class Headers extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_headers);
        }
    }
}
