/*
 * Covers the settings screens that MainActivity's Preferences item opens, reached through
 * PreferencesActivity's header list. The static helpers open the screen, click a header and return
 * the fragment in the content area, and ImportExportTest reuses them. The tests check that a
 * changed value shows in its summary, is stored in the form the app reads, and reaches the camera
 * section. They also check deleting history commands one by one and all at once.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.preferences.GlobalPrefsFragment;
import com.pelnenia.raspmanager.preferences.ImportExportPrefsFragment;
import com.pelnenia.raspmanager.preferences.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The preference screens opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Runs what is posted on the main looper, which fragment changes and dialog clicks need before
     * their effect can be read.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, picks Preferences in its menu and starts the screen it asks for. */
    static PreferencesActivity openPreferences() {
        // The menu item starts PreferencesActivity; the intent is checked and then used to build
        // that activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_preferences);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    /** Clicks a header of the list and returns the fragment it opens. */
    @SuppressWarnings("unchecked")
    static <T extends PreferenceFragmentCompat> T openHeader(PreferencesActivity activity, String key) {
        // Clicking a header replaces the content fragment, and idling commits that change before
        // it is read.
        current(activity).findPreference(key).performClick();
        idle();
        // The cast is unchecked, so a wrong type only fails where the caller assigns the result.
        return (T) current(activity);
    }

    static PreferenceFragmentCompat current(PreferencesActivity activity) {
        // Each screen, header list included, sits in the activity's content view.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void bothScreensOpenAndBackReturnsToTheList() {
        PreferencesActivity activity = openPreferences();
        assertTrue(openHeader(activity, "pref_header_global") instanceof GlobalPrefsFragment);
        // Back returns to the header list, so the second header can be found and opened.
        activity.onBackPressed();
        idle();
        assertTrue(openHeader(activity, "pref_header_import_export") instanceof ImportExportPrefsFragment);
    }

    @Test
    public void changedSettingShowsItsSummaryAndTheCameraScreenUsesIt() {
        PreferencesActivity activity = openPreferences();
        GlobalPrefsFragment global = openHeader(activity, "pref_header_global");

        // the port through its edit dialog, as a user types it
        global.findPreference("pref_key_camera_streaming_port").performClick();
        // The preference opens its edit dialog as a DialogFragment under the tag the androidx
        // preference library uses.
        idle();
        DialogFragment dialogFragment = (DialogFragment) global.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) dialogFragment.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("8090");
        // Confirming stores the typed value, and the preference's summary shows it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("8090", global.findPreference("pref_key_camera_streaming_port").getSummary().toString());

        // a list setting shows its entry, and is stored as the number the app parses
        ListPreference unit = global.findPreference("pref_key_temperature_metric");
        // A list setting shows its entry text as summary, and the value stored is the entry's
        // number as a string.
        assertEquals("Celsius (°C)", unit.getSummary().toString());
        unit.setValue("2");
        assertEquals("Fahrenheit (°F)", unit.getSummary().toString());
        assertEquals(2, Integer.parseInt(RaspManager.preferences.getString("pref_key_temperature_metric", "")));

        // Drawer position 3 is the camera section, whose port field shows the port set above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.drawerList.performItemClick(null, 3, 3);
        idle();
        assertEquals("8090", ((TextView) main.findViewById(R.id.ed_camera_video_port)).getText().toString());
    }

    @Test
    public void deleteCheckedHistoryCommandsThenClearAll() {
        // History is stored as one JSON array string.
        RaspManager.preferences.edit().putString("HISTORY", "[\"ls\",\"pwd\",\"df -h\"]").apply();
        GlobalPrefsFragment global = openHeader(openPreferences(), "pref_header_global");
        PreferenceCategory history = global.findPreference("pref_key_history_settings");
        // Each history command gets its own preference in the category; delete stays disabled
        // while none is checked.
        assertEquals(3, history.getPreferenceCount());
        assertFalse(global.findPreference("pref_history_key_delete_command").isEnabled());

        // Checking the second command enables delete, which removes it from the stored array and
        // rebuilds the list.
        history.getPreference(1).performClick();
        assertTrue(global.findPreference("pref_history_key_delete_command").isEnabled());
        global.findPreference("pref_history_key_delete_command").performClick();
        assertEquals("[\"ls\",\"df -h\"]", RaspManager.preferences.getString("HISTORY", null));
        assertEquals(2, history.getPreferenceCount());
        assertEquals("df -h", history.getPreference(1).getTitle().toString());

        // Clear all asks first; after confirming, the key is removed, the category is empty and
        // the button is disabled.
        global.findPreference("pref_history_key_clear_all").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(RaspManager.preferences.contains("HISTORY"));
        assertEquals(0, history.getPreferenceCount());
        assertFalse(global.findPreference("pref_history_key_clear_all").isEnabled());
    }
}
