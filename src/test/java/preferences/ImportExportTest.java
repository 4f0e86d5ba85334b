/*
 * Round-trips data through ImportExportPrefsFragment and SelectFileExplorerActivity. setUp stores
 * two connections, one custom command and two settings, then opens the import/export screen. Each
 * action goes through pick, which clicks a preference, drives the picker it starts, answers any
 * overwrite dialog and returns the picker's result to the screen. Exports are written under
 * external storage and read back by name, and tables are compared as text snapshots taken before
 * the data was changed.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static preferences.PreferencesTest.idle;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import app.commands.CommandsDbHelper;

import terminal.PiApp;

import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.SelectFileExplorerActivity;
import com.pelnenia.raspmanager.preferences.ImportExportPrefsFragment;
import com.pelnenia.raspmanager.preferences.PreferencesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Export and import through the import/export screen and the file picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * Screen state set in setUp and shared by pick.
     */
    PreferencesActivity activity;
    ImportExportPrefsFragment screen;
    /**
     * Both databases are kept open so rows can be changed and read between exports and imports.
     */
    SQLiteDatabase connections;
    SQLiteDatabase commands;

    @Before
    public void setUp() {
        RaspManager app = (RaspManager) RuntimeEnvironment.getApplication();
        // The app's own open connections database, so rows written here are the ones exported.
        connections = app.database.database;
        PiApp.store("pi one", 1, "raspberry", "raspberry", "first", "");
        // The password holds a single quote, and the round trip below must keep it as written.
        PiApp.store("pi two", 1, "it's", "", "second", "");
        commands = new CommandsDbHelper(app).getWritableDatabase();
        // The command holds double quotes and char(10) puts a line break in the info, both of
        // which must come back unchanged.
        commands.execSQL("INSERT INTO commands (name, command, num_params, info) VALUES ('Quote', 'echo \"a\"', 0, 'first line' || char(10) || 'second line')");
        // A history entry and one setting for the settings export and import.
        RaspManager.preferences.edit().putString("HISTORY", "[\"ls\"]").putString("pref_key_LAN_option", "2").apply();
        activity = PreferencesTest.openPreferences();
        screen = PreferencesTest.openHeader(activity, "pref_header_import_export");
    }

    /**
     * Clicks the preference, runs the picker it starts (walking the given names, then the select
     * file button, or the select path button when there are none; then the overwrite dialog's
     * button if one is given), and hands the picker's answer back to the screen.
     */
    void pick(String key, int dialogButton, String... names) {
        screen.findPreference(key).performClick();
        // Peek leaves the pending start in place; it is the request matched again when the result
        // is delivered.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        SelectFileExplorerActivity picker = Robolectric.buildActivity(SelectFileExplorerActivity.class, request).setup().get();
        for (String name : names) {
            // Each name is clicked in the current listing, which steps into a folder or marks a
            // file; a name not found is skipped without error.
            for (int i = 0; i < picker.fileEntries.size(); i++) {
                if (picker.fileEntries.get(i).name.equals(name)) {
                    picker.fileList.performItemClick(null, i, i);
                    break;
                }
            }
        }
        (names.length == 0 ? picker.selectPathButton : picker.selectFileButton).performClick();
        // 0 means no dialog is expected; for connection and command imports the positive button
        // replaces the table and the negative one adds to it.
        if (dialogButton != 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(dialogButton).performClick();
            idle();
        }
        assertTrue(picker.isFinishing());
        // The picker's result reaches the screen only through this call, and idling lets the
        // screen finish the import or export.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * Returns the first file name in the folder ending with the suffix, and fails the test when
     * none does.
     */
    static String exported(File folder, String suffix) {
        for (String name : folder.list()) {
            if (name.endsWith(suffix)) return name;
        }
        throw new AssertionError("no " + suffix + " in " + folder);
    }

    /**
     * Turns each row into its column values, each followed by '|' with a newline per row; a null
     * value appends as "null", so it still shows in the comparison.
     */
    static String rows(SQLiteDatabase db, String sql) {
        StringBuilder text = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) text.append(c.getString(i)).append('|');
                text.append('\n');
            }
        }
        return text.toString();
    }

    /**
     * Ordered by _id so a snapshot compares row for row; the key file columns are left out here
     * and checked apart.
     */
    static final String CONNECTIONS = "SELECT name, hostname, port, user, password, sudo, info, password_type FROM connections ORDER BY _id";
    static final String COMMANDS = "SELECT name, command, num_params, info FROM commands ORDER BY _id";

    @Test
    public void exportThenImportWithReplaceAndWithAdd() throws Exception {
        // A row kept from before key files were stored has no key file columns
        connections.execSQL("UPDATE connections SET certfile = NULL, certpassword = NULL WHERE name = 'pi two'");
        // Snapshots taken before anything changes are what the imports must restore.
        String connectionRows = rows(connections, CONNECTIONS);
        String commandRows = rows(commands, COMMANDS);
        File root = Environment.getExternalStorageDirectory();
        // Exports open no dialog, so 0 is passed; the first one also checks its toast.
        pick("pref_export_connections", 0);
        assertEquals("Connections exported", ShadowToast.getTextOfLatestToast());
        pick("pref_export_custom_commands", 0);
        pick("pref_export_settings_and_history_commands", 0);

        // One connection, the command and all settings are removed so the imports have something
        // to put back.
        connections.delete("connections", "name = 'pi one'", null);
        commands.delete("commands", "name = 'Quote'", null);
        RaspManager.preferences.edit().clear().apply();

        // Replacing restores the exact snapshot, and the row whose key file columns were nulled
        // keeps them null.
        pick("pref_import_connections", DialogInterface.BUTTON_POSITIVE, exported(root, "_dbconnections.db"));
        assertEquals(connectionRows, rows(connections, CONNECTIONS));
        assertEquals("1|\n", rows(connections, "SELECT count(*) FROM connections WHERE certfile IS NULL AND certpassword IS NULL"));
        pick("pref_import_custom_commands", DialogInterface.BUTTON_POSITIVE, exported(root, "_dbcommands.db"));
        assertEquals(commandRows, rows(commands, COMMANDS));
        // The settings import asks nothing and puts back both the history and the setting.
        pick("pref_import_settings_and_history_commands", 0, exported(root, "_SETTINGS"));
        assertEquals("[\"ls\"]", RaspManager.preferences.getString("HISTORY", null));
        assertEquals("2", RaspManager.preferences.getString("pref_key_LAN_option", null));

        // Adding keeps the current rows and appends the file's rows, so the snapshot appears
        // twice.
        pick("pref_import_connections", DialogInterface.BUTTON_NEGATIVE, exported(root, "_dbconnections.db"));
        assertEquals(connectionRows + connectionRows, rows(connections, CONNECTIONS));
    }

    @Test
    public void importAllReadsBackWhatExportAllWrote() {
        String connectionRows = rows(connections, CONNECTIONS);
        String commandRows = rows(commands, COMMANDS);
        // Export all writes one folder whose name starts with RaspManager_exported_data_; the loop
        // keeps the last such name.
        pick("pref_export_all", 0);
        File root = Environment.getExternalStorageDirectory();
        String folder = null;
        for (String name : root.list()) {
            if (name.startsWith("RaspManager_exported_data_")) folder = name;
        }

        connections.delete("connections", null, null);
        commands.delete("commands", null, null);
        RaspManager.preferences.edit().remove("HISTORY").apply();

        // The picker steps into that folder and selects its settings file, and the import reads
        // the connections and commands beside it.
        pick("pref_import_all", DialogInterface.BUTTON_POSITIVE, folder, exported(new File(root, folder), "_SETTINGS"));
        assertEquals(connectionRows, rows(connections, CONNECTIONS));
        assertEquals(commandRows, rows(commands, COMMANDS));
        assertEquals("[\"ls\"]", RaspManager.preferences.getString("HISTORY", null));
    }

    @Test
    public void importedSettingsDoNotMakeTheAppPremium() throws Exception {
        // A settings file built by hand with ObjectOutputStream, the format the import reads.
        HashMap<String, Object> forged = new HashMap<>();
        forged.put("DEFAULT_PREFERENCE", true);
        forged.put("pref_key_LAN_option", "3");
        File file = new File(Environment.getExternalStorageDirectory(), "forged_SETTINGS");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(forged);
        }
        // The ordinary setting is applied, but DEFAULT_PREFERENCE from the file is not.
        pick("pref_import_settings_and_history_commands", 0, file.getName());
        assertEquals("3", RaspManager.preferences.getString("pref_key_LAN_option", null));
        assertFalse(RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false));

        // a file holding any other class is refused and changes nothing
        forged.put("pref_key_LAN_option", new java.util.ArrayList<String>());
        // Rewrites the file with a list as a value; after importing it, the earlier value of the
        // setting is still in place.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(forged);
        }
        pick("pref_import_settings_and_history_commands", 0, file.getName());
        assertEquals("3", RaspManager.preferences.getString("pref_key_LAN_option", null));
    }
}
