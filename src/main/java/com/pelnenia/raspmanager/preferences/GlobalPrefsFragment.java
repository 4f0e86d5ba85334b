/*
 * Shows the global settings screen from an XML resource, keeps the summaries of list and text
 * preferences equal to their current values, and lets the user prune the terminal command history.
 * The history is stored in RaspManager.preferences under "HISTORY" as a JSON array string.
 * loadHistory turns it into historyItems, a parallel selected array and one check box per item,
 * and saveHistory writes a list back. Delete removes the checked items, saves and reloads; Clear
 * all asks for confirmation, removes the key and reloads. The change listener is registered in
 * onResume and unregistered in onPause.
 */
package com.pelnenia.raspmanager.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/*****************************************************************************************
 *
 *    Global Preferences Fragment
 */

public class GlobalPrefsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Parallel to historyItems: selected[i] is true when the check box for item i was last
     * checked. Each loadHistory rebuilds it as all false.
     */
    public boolean[] selected;
    public ArrayList<String> historyItems;
    public Preference deleteCommandPreference;
    public Preference clearAllPreference;

    public static final int DEFAULT_INDEX = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.global_preferences);

        // Delete starts disabled and is enabled only when a history check box changes.
        deleteCommandPreference = findPreference("pref_history_key_delete_command");
        // Disable preference with "Delete" command
        if (deleteCommandPreference != null)
            deleteCommandPreference.setEnabled(false);

        loadHistory();

        clearAllPreference = findPreference("pref_history_key_clear_all");
        if (clearAllPreference != null)
            clearAllPreference.setEnabled(historyItems.size() > 0);

        deleteCommandPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The loop walks from the end so each removal shifts only items already visited.
                // For example, [a, b, c] with a and b checked: i=2 keeps c, i=1 removes b giving
                // [a, c], and i=0 removes a giving [c].
                for (int i = historyItems.size() - 1 ; i >= 0; i--) {
                    if (selected[i]) {
                        historyItems.remove(i);
                    }
                }

                // Reloading rebuilds the check boxes and resets selected to all false, so nothing
                // stays marked and Delete is disabled again.
                saveHistory(historyItems);
                loadHistory();
                deleteCommandPreference.setEnabled(false);

                return true;
            }
        });

        clearAllPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                final GlobalPrefsFragment thisFragment = GlobalPrefsFragment.this;

                String title = getString(R.string.pref_terminal_history_confirm_clear_history_title);
                String message = getString(R.string.pref_terminal_history_confirm_clear_history_msg);
                String YesBtn = getString(R.string.btnYes);
                String NoBtn = getString(R.string.btnNo);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Editor dataHistEditor = RaspManager.preferences.edit();
                        // With the key removed, loadHistory falls back to "[]", which leaves an
                        // empty list and no check boxes.
                        dataHistEditor.remove("HISTORY");
                        dataHistEditor.apply();
                        thisFragment.loadHistory();
                        deleteCommandPreference.setEnabled(false);
                        clearAllPreference.setEnabled(false);

                    }
                };

                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                };

                new AlertDialog.Builder(thisFragment.getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.ic_action_delete)
                                .setPositiveButton(YesBtn, yesListener)
                                .setNegativeButton(NoBtn, noListener)
                                .create()
                                .show();
                return true;
            }
        });

    }


    /**
     * Left empty; the hierarchy is built in onCreate with addPreferencesFromResource instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


    }

    @Override
    public void onPause() {

        String autoRefreshKey = "pref_key_autorefresh_interval";
        // A blank auto-refresh interval is replaced by "30" before leaving. An absent key reads as
        // "30", which is not empty, so it is left alone.
        if (getPreferenceManager().getSharedPreferences().getString(autoRefreshKey, String.valueOf(30)).isEmpty()) {
            Editor editor = RaspManager.preferences.edit();
            editor.putString(autoRefreshKey, String.valueOf(30));
            editor.apply();
        }

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = RaspManager.preferences;

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Only keys that have a stored value get a summary here: list preferences show their entry
        // label and text preferences show their text.
        Map<String,?> keys = sharedPreferences.getAll();

        for (Map.Entry<String,?> entry : keys.entrySet()) {

            Preference preference = findPreference(entry.getKey());

            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                listPref.setSummary(listPref.getEntry());
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference etPref = (EditTextPreference) preference;
                etPref.setSummary(etPref.getText());
            }

        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A key with no matching preference gives null, which fails both instanceof checks, so
        // nothing is changed.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // Set summary to be the user-description for the selected value
            listPref.setSummary(listPref.getEntry());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference etPref = (EditTextPreference) preference;
            // Set summary to be the user-description for the selected value
            etPref.setSummary(etPref.getText());
        }

    }

    public final void loadHistory() {

        //retrieve data
        JSONArray jsonArray;
        ArrayList<String> messages = new ArrayList<>();
        Preference checkBox;
        PreferenceCategory historyCategory = findPreference("pref_key_history_settings");

        // Remove al previous items
        if (historyCategory != null) {
            // Clearing the category first stops check boxes from piling up across reloads.
            historyCategory.removeAll();
        }

        // read data
        try {
            // A missing key reads as an empty array; malformed JSON is logged and gives an empty
            // list.
            jsonArray = new JSONArray(RaspManager.preferences.getString("HISTORY", "[]"));
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                messages.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            Log.e("RASPMANAGER", "Error loading History: " + e.getMessage());
        }
        historyItems = messages;
        selected = new boolean[historyItems.size()];

        for (int i = DEFAULT_INDEX; i < historyItems.size(); i++) {
            checkBox = new CheckBoxPreference(getPreferenceManager().getContext(), null);
            CharSequence title = historyItems.get(i);
            checkBox.setTitle(title);

            // index is copied into a final local so each listener marks its own item.
            final int index = i;
            checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Marks the history item for "Delete" and enables it.
                    selected[index] = (Boolean) newValue;
                    // Any change, unchecking included, enables Delete.
                    deleteCommandPreference.setEnabled(true);
                    return true;
                }
            });

            if (historyCategory != null) {
                historyCategory.addPreference(checkBox);
            }
            Log.v("RASPMANAGER", "History= " + historyItems.get(i));
        }
    }

    public final void saveHistory(ArrayList<String> items) {

        JSONArray jsonArray = new JSONArray();

        for(String item : items) {
            // Items are written in list order, so loadHistory reads them back in the same order.
            jsonArray.put(item);
        }
        // save data
        Editor historyeditor = RaspManager.preferences.edit();
        historyeditor.putString("HISTORY", jsonArray.toString());
        // apply() updates the in-memory preferences at once, so the loadHistory call right after
        // saving sees the new list.
        historyeditor.apply();
    }


}
