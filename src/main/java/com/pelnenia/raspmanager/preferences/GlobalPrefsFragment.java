package com.pelnenia.raspmanager.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.b_2;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/*****************************************************************************************
 *
 *    Global Preferences Fragment
 */

public class GlobalPrefsFragment extends b_2
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public boolean[] selected;
    public ArrayList<String> historyItems;
    public Preference deleteCommandPreference;
    public Preference clearAllPreference;

    public static final int DEFAULT_INDEX = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b(R.xml.global_preferences);

        deleteCommandPreference = a("pref_history_key_delete_command");
        // Disable preference with "Delete" command
        if (deleteCommandPreference != null)
            deleteCommandPreference.C(false);

        loadHistory();

        clearAllPreference = a("pref_history_key_clear_all");
        if (clearAllPreference != null)
            clearAllPreference.C(historyItems.size() > 0);

        deleteCommandPreference.m = new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {

                // The list is walked backwards so that removing an index never shifts items not
                // yet checked. For example, [a,b,c] with selected [true,false,true] removes index
                // 2 and then index 0, leaving [b]. The selected entries line up with historyItems
                // from the last loadHistory.
                for (int i = historyItems.size() - 1 ; i >= 0; i--) {
                    if (selected[i]) {
                        historyItems.remove(i);
                    }
                }

                // Reloading after the save rebuilds the checkboxes and resets every selection to
                // false.
                saveHistory(historyItems);
                loadHistory();
                deleteCommandPreference.C(false);

                return true;
            }
        };

        clearAllPreference.m = new Preference.e_2() {

            @Override
            public boolean a(final Preference preference) {

                final GlobalPrefsFragment thisFragment = GlobalPrefsFragment.this;

                String title = getString(R.string.pref_terminal_history_confirm_clear_history_title);
                String message = getString(R.string.pref_terminal_history_confirm_clear_history_msg);
                String YesBtn = getString(R.string.btnYes);
                String NoBtn = getString(R.string.btnNo);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Editor dataHistEditor = RaspManager.preferences.edit();
                        // With HISTORY removed, loadHistory falls back to "[]" and rebuilds an
                        // empty list.
                        dataHistEditor.remove("HISTORY");
                        dataHistEditor.apply();
                        thisFragment.loadHistory();
                        deleteCommandPreference.C(false);
                        clearAllPreference.C(false);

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
        };

    }


    @Override
    public void c(Bundle savedInstanceState, String rootKey) {


    }

    @Override
    public void onPause() {

        String autoRefreshKey = "pref_key_autorefresh_interval";
        // An interval saved as an empty string is put back to "30" before leaving the screen.
        if (i.c().getString(autoRefreshKey, String.valueOf(30)).isEmpty()) {
            Editor editor = RaspManager.preferences.edit();
            editor.putString(autoRefreshKey, String.valueOf(30));
            editor.apply();
        }

        // This unregistration pairs with the registration in onResume, so changes are only
        // observed while the fragment is resumed.
        i.c().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = RaspManager.preferences;

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        Map<String,?> keys = sharedPreferences.getAll();

        // Stored keys with no matching preference on this screen give null, fail both instanceof
        // checks and are skipped.
        for (Map.Entry<String,?> entry : keys.entrySet()) {

            Preference preference = a(entry.getKey());

            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                listPref.E(listPref.J());
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference etPref = (EditTextPreference) preference;
                etPref.E(etPref.a0);
            }

        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference preference = a(key);

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // Set summary to be the user-description for the selected value
            listPref.E(listPref.J());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference etPref = (EditTextPreference) preference;
            // Set summary to be the user-description for the selected value
            etPref.E(etPref.a0);
        }

    }

    public final void loadHistory() {

        //retrieve data
        JSONArray jsonArray;
        ArrayList<String> messages = new ArrayList<>();
        Preference p;
        PreferenceCategory historyCategory = (PreferenceCategory) a("pref_key_history_settings");

        // Remove al previous items
        if (historyCategory != null) {
            synchronized (historyCategory) {
                List<Preference> children = historyCategory.W;
                int size = children.size();
                // The loop runs once per original child, always passing index 0 because the list
                // shrinks as it goes.
                while (--size >= 0) {
                    historyCategory.M(children.get(0));
                }
            }
            historyCategory.q();
        }

        // read data
        try {
            // A missing HISTORY key reads as an empty array. On malformed JSON the error is logged
            // and any entries read before it are kept.
            jsonArray = new JSONArray(RaspManager.preferences.getString("HISTORY", "[]"));
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                messages.add(jsonArray.get(i).toString());
            }
        } catch (JSONException e) {
            Log.e("RASPMANAGER", "Error loading History: " + e.getMessage());
        }
        historyItems = messages;
        // The selection flags match historyItems one to one and all start as false.
        selected = new boolean[historyItems.size()];

        for (int i = DEFAULT_INDEX; i < historyItems.size(); i++) {
            p = new CheckBoxPreference(this.i.g.h, null);
            CharSequence title = historyItems.get(i);
            // The title is only reassigned when the text actually differs.
            if (!TextUtils.equals(title, p.o)) {
                p.o = title;
                p.o();
            }

            p.l = new Preference.d_2() {};

            if (historyCategory != null) {
                historyCategory.I(p);
            }
            Log.v("RASPMANAGER", "History= " + historyItems.get(i));
        }
    }

    public final void saveHistory(ArrayList<String> items) {

        JSONArray jsonArray = new JSONArray();

        // Entries are written in list order, and apply() makes the write asynchronous.
        for(String s : items) {
            jsonArray.put(s);
        }
        // save data
        Editor historyeditor = RaspManager.preferences.edit();
        historyeditor.putString("HISTORY", jsonArray.toString());
        historyeditor.apply();
    }


}
