package com.pelnenia.raspmanager.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import listeners.FileChooserClickListener;
import listeners.ImportExportClickListener;
import app.commands.CommandsDbHelper;
import app.db2.ConnectionsDbHelper;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.SelectFileExplorerActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fragment showing import and export preferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImportExportPrefsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * 0 matches no request code handled in onActivityResult, so a result sent with it shows
     * nothing.
     */
    public static final int DEFAULT_CODE = 0;

    /**
     * Only these exact class names may appear in a settings file; any other, including array
     * types, makes reading fail with InvalidClassException. Number must stay listed because the
     * stream also resolves the superclass descriptor of Integer, Long and Float.
     */
    private static final Set<String> SETTINGS_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long"));

    /**
     * Opens a stream reading the settings map written by {@link #exportSettings(Uri)}.
     *
     * @param file The settings file
     * @return The object stream
     * @throws IOException If the file cannot be read
     */
    private static ObjectInputStream openSettingsStream(File file) throws IOException {
        return new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The name is checked before super.resolveClass, so a class outside the set is
                // rejected without being loaded.
                if (!SETTINGS_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Finds the file that export all wrote into the folder under a name ending with the suffix.
     */
    private static Uri exportedFile(File folder, final String suffix) {
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        });
        return Uri.fromFile(files != null && files.length > 0 ? files[0] : new File(folder, suffix));
    }

    /**
     * Opens the FileExplorer with the given code and filter.
     *
     * @param code Code for the intent
     * @param filter Filter of selectable extensions
     */
    public final void openFileExplorer(int code, String filter) {
        // The code is sent both as an extra and as the request code, so the result reaches
        // onActivityResult under the same number.
        Intent intent = new Intent(getActivity(), SelectFileExplorerActivity.class);
        intent.putExtra("EXPLORER_REQUEST_CODE", code);
        intent.putExtra("EXPLORER_FILTER", filter);
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch that reaches the toast sets this; any failure returns early, so no message
        // is shown.
        int toastMessage = 0;
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                // Request codes 1–4 are imports and read SELECTED_FILE; 5–8 are exports and read
                // SELECTED_PATH. Any other code falls to default and shows nothing.
                case 2: // import connections
                    Uri importConnectionsUri = Uri.parse(data.getStringExtra("SELECTED_FILE"));
                    boolean importConnectionsReplaceAll = data.getBooleanExtra("IMPORT_CONNECTIONS_REPLACE_ALL", false);
                    if(importConnections(importConnectionsUri, importConnectionsReplaceAll)){
                        toastMessage = R.string.pref_import_connections_message;
                    } else {
                        return;
                    }
                    break;
                case 3: // import custom commands
                    Uri importCommandsUri = Uri.parse(data.getStringExtra("SELECTED_FILE"));
                    // The commands import reads its replace flag from the same
                    // IMPORT_CONNECTIONS_REPLACE_ALL extra as connections.
                    boolean importCommandsReplaceAll = data.getBooleanExtra("IMPORT_CONNECTIONS_REPLACE_ALL", false);
                    if(importCommands(importCommandsUri, importCommandsReplaceAll)){
                        toastMessage = R.string.pref_import_custom_commands_message;
                    } else {
                        return;
                    }
                    break;
                case 4: // import settings
                    Uri importSettingsUri = Uri.parse(data.getStringExtra("SELECTED_FILE"));
                    if(importSettings(importSettingsUri)){
                        toastMessage = R.string.pref_import_settings_and_history_commands_message;
                    } else {
                        return;
                    }
                    break;
                case 1: // import all
                    Uri importAllUri = Uri.parse(data.getStringExtra("SELECTED_FILE"));
                    boolean importAllReplaceAll = data.getBooleanExtra("IMPORT_CONNECTIONS_REPLACE_ALL", false);
                    // Export all writes three files into one folder, so each import reads its own
                    // file from the folder of the chosen file. Because of short-circuit
                    // evaluation, a failing step skips the rest, while earlier steps stay applied
                    // and no toast is shown.
                    File importAllFolder = new File(importAllUri.getPath()).getParentFile();
                    if(importConnections(exportedFile(importAllFolder, "_dbconnections.db"), importAllReplaceAll) && importCommands(exportedFile(importAllFolder, "_dbcommands.db"), importAllReplaceAll) && importSettings(exportedFile(importAllFolder, "_SETTINGS"))){
                        toastMessage = R.string.pref_import_all_message;
                    } else {
                        return;
                    }
                    break;

                case 6: // export connections
                    Uri exportConnectionsUri = Uri.parse(data.getStringExtra("SELECTED_PATH"));
                    if(exportConnections(exportConnectionsUri)){
                        toastMessage = R.string.pref_export_connections_message;
                    } else {
                        return;
                    }
                    break;
                case 7: // export custom commands
                    Uri exportCommandsUri = Uri.parse(data.getStringExtra("SELECTED_PATH"));
                    if(exportCommands(exportCommandsUri)){
                        toastMessage = R.string.pref_export_custom_commands_message;
                    } else {
                        return;
                    }
                    break;
                case 8: // export settings
                    Uri exportSettingsUri = Uri.parse(data.getStringExtra("SELECTED_PATH"));
                    if(exportSettings(exportSettingsUri)){
                        toastMessage = R.string.pref_export_settings_and_history_commands_message;
                    } else {
                        return;
                    }
                    break;
                case 5: // export all
                    Uri exportAllUri = Uri.parse(data.getStringExtra("SELECTED_PATH"));
                    // With no path there is nothing to write to, so the result is dropped
                    // silently.
                    if(exportAllUri.getPath() == null){
                        return;
                    }
                    File exportAllFile = new File(exportAllUri.getPath());
                    Date exportAllDate = Calendar.getInstance().getTime();
                    SimpleDateFormat exportAllFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                    // A directory target gets a new subfolder named RaspManager_exported_data_
                    // plus the yyyy-MM-dd_HH-mm-ss timestamp. A non-directory path is passed on
                    // unchanged.
                    if(exportAllFile.isDirectory()){
                        exportAllFile = new File(exportAllFile.getAbsolutePath() + "/" + "RaspManager_exported_data_" + exportAllFormat.format(exportAllDate));
                        exportAllFile.mkdirs();
                    }
                    // The URI is rebuilt so each exporter's getPath returns the new subfolder.
                    // exportSettings then adds its own timestamped _SETTINGS file inside it, and
                    // that time may differ slightly from the folder's.
                    exportAllUri = Uri.fromFile(exportAllFile);
                    // Same short-circuit rule as import all: files written by earlier steps remain
                    // if a later export fails.
                    if(exportConnections(exportAllUri) && exportCommands(exportAllUri) && exportSettings(exportAllUri)){
                        toastMessage = R.string.pref_export_all_message;
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            Toast.makeText(getActivity(), getString(toastMessage), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exports connections to a file in a local directory.
     *
     * @param path An URI of the path
     * @return True if export is successful, false otherwise
     */
    public final boolean exportConnections(Uri path){
        boolean result;
        // Requires the fragment to be attached to an activity.
        Context context = getActivity().getApplicationContext();
        String filePath = path.getPath();

        try {
            ConnectionsDbHelper connectionsDbHelper = new ConnectionsDbHelper(context);
            connectionsDbHelper.getWritableDatabase();
            result = connectionsDbHelper.exportToFile(filePath);
        } catch (IOException e) {
            Log.e("RASPMANAGER", "ConnectionsDBAdapter - ExportConnections error: " + e.getMessage());
            Log.e("RASPMANAGER", "ConnectionsDBAdapter - ExportConnections stack: ");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Exports commands to a file in a local directory.
     *
     * @param path An URI of the path
     * @return True if export is successful, false otherwise
     */
    public final boolean exportCommands(Uri path){
        boolean result;
        Context context = getActivity().getApplicationContext();
        String filePath = path.getPath();

        try {
            CommandsDbHelper commandsDbHelper = new CommandsDbHelper(context);
            result = commandsDbHelper.exportToFile(filePath);
        } catch (IOException e) {
            Log.e("RASPMANAGER", "CommandsDBAdapter - ExportCommands error: " + e.getMessage());
            Log.e("RASPMANAGER", "CommandsDBAdapter - ExportCommands stack: ");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Exports settings and history command to a file in a local directory.
     *
     * @param path An URI of the path
     * @return True if export is successful, false otherwise
     */
    @SuppressWarnings("unchecked")
    public final boolean exportSettings(Uri path){
        // Stays false when the URI has no path or the write throws.
        boolean result = false;
        ObjectOutputStream output = null;
        File settingsFile;

        try {
            if(path.getPath() != null){
                settingsFile = new File(path.getPath());
                Date exportDate = Calendar.getInstance().getTime();
                SimpleDateFormat exportFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                if(settingsFile.isDirectory()){
                    // A directory target gets a file named by the yyyy-MM-dd_HH-mm-ss timestamp
                    // plus _SETTINGS; otherwise the given file is overwritten.
                    settingsFile = new File(settingsFile.getAbsolutePath() + "/" + exportFormat.format(exportDate) + "_SETTINGS");
                }
                output = new ObjectOutputStream(new FileOutputStream(settingsFile));
                // getAll values must stay within SETTINGS_CLASSES, or importSettings will reject
                // the file this writes.
                output.writeObject(RaspManager.preferences.getAll());
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    // Runs on success and failure alike; a flush or close failure is only logged
                    // and does not change the result already set. The stream is closed even when
                    // the flush fails.
                    try {
                        output.flush();
                    } finally {
                        output.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Imports connections from a file in a local directory.
     *
     * @param path An URI of the path
     * @param replace True if data needs to be replaced, false if it needs to be added to existing data
     * @return True if import is successful, false otherwise
     */
    public final boolean importConnections(Uri path, boolean replace){
        boolean result;
        Context context = getActivity().getApplicationContext();
        String filePath = path.getPath();

        try {
            ConnectionsDbHelper connectionsDbHelper = new ConnectionsDbHelper(context);
            connectionsDbHelper.getWritableDatabase();
            result = connectionsDbHelper.importFromFile(filePath, replace);
        } catch (IOException e) {
            Log.e("RASPMANAGER", "ConnectionsDBAdapter - ImportConnections error: " + e.getMessage());
            Log.e("RASPMANAGER", "ConnectionsDBAdapter - ImportConnections stack: ");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Imports commands from a file in a local directory.
     *
     * @param path An URI of the path
     * @param replace True if data needs to be replaced, false if it needs to be added to existing data
     * @return True if import is successful, false otherwise
     */
    public final boolean importCommands(Uri path, boolean replace){
        boolean result;
        Context context = getActivity().getApplicationContext();
        String filePath = path.getPath();

        try {
            CommandsDbHelper commandsDbHelper = new CommandsDbHelper(context);
            result = commandsDbHelper.importFromFile(filePath, replace);
        } catch (IOException e) {
            Log.e("RASPMANAGER", "CommandsDBAdapter - importCommandsDB error: " + e.getMessage());
            Log.e("RASPMANAGER", "CommandsDBAdapter - importCommandsDB stack: ");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Imports settings and history command from a file in a local directory.
     *
     * @param path An URI of the path
     * @return True if import is successful, false otherwise
     */
    public final boolean importSettings(Uri path){
        // Stays false when the URI has no path or reading fails.
        boolean result = false;
        ObjectInputStream input = null;
        Map<String, ?> properties;
        File settingsFile;

        try {
            if(path.getPath() != null){
                settingsFile = new File(path.getPath());
                input = openSettingsStream(settingsFile);
                SharedPreferences.Editor prefEdit = RaspManager.preferences.edit();
                // The clear and the puts only take effect at apply below, so a read or class
                // failure leaves current preferences untouched.
                prefEdit.clear();
                // The stream must hold a map of preference keys to values.
                properties = (Map<String, ?>) input.readObject();
                // The premium flag is not taken from the file: it keeps its current value.
                properties.remove("DEFAULT_PREFERENCE");
                prefEdit.putBoolean("DEFAULT_PREFERENCE", RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false));

                for (Map.Entry<String, ?> entry : properties.entrySet()){
                    Object value = entry.getValue();
                    String key = entry.getKey();

                    // Values of any other type are not written back, and the clear above has
                    // removed them, so those keys are absent after import.
                    if(value instanceof Boolean)
                        prefEdit.putBoolean(key, ((Boolean) value));
                    else if(value instanceof Float)
                        prefEdit.putFloat(key, ((Float) value));
                    else if(value instanceof Integer)
                        prefEdit.putInt(key, ((Integer) value));
                    else if(value instanceof Long)
                        prefEdit.putLong(key, ((Long) value));
                    else if(value instanceof String)
                        prefEdit.putString(key, ((String) value));
                    else if(value instanceof Set)
                        prefEdit.putStringSet(key, ((Set<String>) value));
                }
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                prefEdit.apply();
                result = true;
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.import_export_preferences);

        //Sets a listener on click for the import all button
        Preference preference = findPreference("pref_import_all");
        // Each lookup is null-checked, so a key absent from the preference layout gets no
        // listener.
        if(preference != null){
            preference.setOnPreferenceClickListener(new FileChooserClickListener(this, 0));
        }

        //Sets a listener on click for the import connections button
        preference = findPreference("pref_import_connections");
        if(preference != null){
            preference.setOnPreferenceClickListener(new ImportExportClickListener(this, 0));
        }

        //Sets a listener on click for the import commands button
        preference = findPreference("pref_import_custom_commands");
        if(preference != null){
            preference.setOnPreferenceClickListener(new FileChooserClickListener(this, 1));
        }

        //Sets a listener on click for the import settings button
        preference = findPreference("pref_import_settings_and_history_commands");
        if(preference != null){
            preference.setOnPreferenceClickListener(new ImportExportClickListener(this, 1));
        }

        //Sets a listener on click for the export all button
        preference = findPreference("pref_export_all");
        if(preference != null){
            preference.setOnPreferenceClickListener(new FileChooserClickListener(this, 2));
        }

        //Sets a listener on click for the export connections button
        preference = findPreference("pref_export_connections");
        if(preference != null){
            preference.setOnPreferenceClickListener(new ImportExportClickListener(this, 2));
        }

        //Sets a listener on click for the export commands button
        preference = findPreference("pref_export_custom_commands");
        if(preference != null){
            preference.setOnPreferenceClickListener(new FileChooserClickListener(this, 3));
        }

        //Sets a listener on click for the export settings button
        preference = findPreference("pref_export_settings_and_history_commands");
        if(preference != null){
            preference.setOnPreferenceClickListener(new ImportExportClickListener(this, 3));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Preference changes need no reaction here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
