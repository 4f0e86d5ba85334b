/*
 * Lets the user create a new SSH connection record or edit an existing one; the NEW_EDIT_OP and
 * CONNECTION_ID intent extras choose which. onCreate builds the form, fills it from the stored row
 * when editing, and attaches listener objects that are each given this activity. onSaveClick,
 * reached through the static handleSaveClick, reads the form into the shared String fields, checks
 * them, and inserts into or updates the "connections" table. A certificate chosen on another
 * screen comes back through onActivityResult into certFile, which the save step then reads.
 * finish() is overridden so that leaving with no stored connections ends the whole process.
 */
package com.pelnenia.raspmanager.connections;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;

import java.io.File;

import app.db2.CheckedChangeListener;
import app.db2.ConnectionsDbAdapter;
import app.ui.ButtonListener;
import app.ui.ButtonClickListener;
import app.ui.FileUtils;
import app.ui2.SettingsSwitchListener;

/**
 *
 *  New Connection Activity.
 *
 *   This activity allows user to enter data for new ssh connections or edit
 *   info for an existing one.
 *
 */

public class NewConnectionActivity extends AppCompatActivity {

    public EditText nameInput;
    public EditText hostInput;
    public EditText portInput;
    public EditText userInput;

    /**
     * The two radios select the authentication mode; onCreate keeps exactly one checked and shows
     * only the layout that matches it.
     */
    public RadioButton passwordRadio;
    public RadioButton certificateRadio;
    public LinearLayout passwordLayout;
    public LinearLayout certificateLayout;

    public CheckBox noCertPasswordCheck;
    public TextView certFileText;
    public EditText certPasswordInput;
    public EditText passwordInput;
    public EditText sudoInput;
    public EditText infoInput;

    /**
     * Row id being edited; it is -1 when the intent carries no CONNECTION_ID.
     */
    public long connectionId;
    public Cursor connectionsCursor;

    // save values
    public String connectionName;
    public String hostName;
    public String user;
    public String password;
    public String certFilePath;
    /**
     * Set from the stored path when editing or from the picker result; the save step accepts
     * certificate mode only when this is non-null and has a non-empty absolute path.
     */
    public File certFile;
    public String certPassword;
    public String sudo;
    public String info;
    /**
     * Boxed flag that stays null for a new connection until the first save; it reads as true when
     * a stored row has a nonzero password_type.
     */
    public Boolean useCertificate;

    /**
     * Falls back to 22 when the port field does not parse as an integer.
     */
    public int port;
    public Intent intent;

    /**
     * True unless the caller passes NEW_EDIT_OP=false; it decides whether onCreate loads a row and
     * whether save inserts or updates.
     */
    public boolean isNewConnection;

    public ConnectionsDbAdapter dbAdapter;

    /**
     * Request code that a picker result must carry for onActivityResult to accept it.
     */
    public static final int DEFAULT_CODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set layout
        setContentView(R.layout.new_connection);

        // DB Adapter instance
        RaspManager raspManagerApp = ((RaspManager) this.getApplicationContext());
        // Uses the application-wide adapter, so it is opened here only when it is not already
        // open.
        dbAdapter = raspManagerApp.database;

        // open DB
        if (!dbAdapter.isOpen()) {
            dbAdapter.open();
        }

        // This cursor is kept open until finish(), which requeries it to
        // count the connections that remain.
        connectionsCursor = dbAdapter.getConnectionNames();

        // Toolbar
        final Toolbar toolbar = findViewById(R.id.rasptoolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(R.drawable.ic_launcher);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        intent = getIntent();
        connectionId = intent.getLongExtra("CONNECTION_ID", -1);
        isNewConnection = intent.getBooleanExtra("NEW_EDIT_OP", true);

        // DEFAULT_PREFERENCE true hides the banner; onResume reads it again so a change made
        // elsewhere takes effect on return.
        boolean hideAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);

        // Advertising
        AdView adView = findViewById(R.id.adView);
        if (!hideAds) {
            adView.loadAd(FileUtils.buildRequestConfiguration());
        } else {
            adView.setVisibility(View.GONE);
        }

        nameInput = findViewById(R.id.edName);
        hostInput = findViewById(R.id.edIP);
        portInput = findViewById(R.id.edPort);
        userInput = findViewById(R.id.edUser);
        passwordRadio = findViewById(R.id.radioPassword);
        certificateRadio = findViewById(R.id.radioCertificate);
        passwordLayout = findViewById(R.id.lyPassword);
        certificateLayout = findViewById(R.id.lyCertificate);
        ImageButton searchKeyButton = findViewById(R.id.btnSearchCert);
        noCertPasswordCheck = findViewById(R.id.chkCertNoPasswd);
        certFileText = findViewById(R.id.edCertFile);
        certPasswordInput = findViewById(R.id.edCertPassword);
        passwordInput = findViewById(R.id.edPassword);
        sudoInput = findViewById(R.id.edSudo);
        infoInput = findViewById(R.id.edInfo);
        Button btnSave = findViewById(R.id.btnSave);

        // Password mode is the default. These calls run before the listeners are attached, so they
        // trigger no listener callbacks.
        passwordRadio.setChecked(true);
        certificateRadio.setChecked(false);

        passwordLayout.setVisibility(View.VISIBLE);
        certificateLayout.setVisibility(View.GONE);

        // The same CheckedChangeListener class is given 0 for the password radio and 1 for the
        // no-password check box.
        passwordRadio.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        certificateRadio.setOnCheckedChangeListener(new SettingsSwitchListener(this));
        noCertPasswordCheck.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        searchKeyButton.setOnClickListener(new ButtonListener(this));
        btnSave.setOnClickListener(new ButtonClickListener(this));

        if (!isNewConnection) {

            // In edit mode, a null or empty cursor leaves the form at its defaults; a non-null
            // cursor is closed either way.
            Cursor connection = dbAdapter.getConnection(connectionId);
            if (connection != null) {
                if (connection.moveToFirst()) {
                    connectionName = connection.getString(connection.getColumnIndexOrThrow("name"));
                    hostName = connection.getString(connection.getColumnIndexOrThrow("hostname"));
                    port = connection.getInt(connection.getColumnIndexOrThrow("port"));
                    user = connection.getString(connection.getColumnIndexOrThrow("user"));
                    // Any nonzero password_type means certificate login.
                    useCertificate = connection.getInt(connection.getColumnIndexOrThrow("password_type")) != 0;
                    if (useCertificate) {
                        password = "";
                        certFilePath = connection.getString(connection.getColumnIndexOrThrow("certfile"));
                        certPassword = connection.getString(connection.getColumnIndexOrThrow("certpassword"));
                        certFile = new File(certFilePath);
                        // These setChecked calls run after the listeners are attached, so those
                        // listeners are notified of the switch.
                        passwordRadio.setChecked(false);
                        certificateRadio.setChecked(true);
                        certificateLayout.setVisibility(View.VISIBLE);
                        passwordLayout.setVisibility(View.GONE);
                        // Only the file name is shown; the full path stays in certFile for the
                        // save step.
                        certFileText.setText(certFile.getName());
                        certPasswordInput.setText(certPassword);
                    } else {
                        password = connection.getString(connection.getColumnIndexOrThrow("password"));
                        certFilePath = "";
                        certPassword = "";
                        passwordRadio.setChecked(true);
                        certificateRadio.setChecked(false);
                        certificateLayout.setVisibility(View.GONE);
                        passwordLayout.setVisibility(View.VISIBLE);
                        passwordInput.setText(password);
                    }
                    sudo = connection.getString(connection.getColumnIndexOrThrow("sudo"));
                    info = connection.getString(connection.getColumnIndexOrThrow("info"));

                    nameInput.setText(connectionName);
                    hostInput.setText(hostName);
                    portInput.setText(String.valueOf(port));
                    userInput.setText(user);
                    sudoInput.setText(sudo);
                    infoInput.setText(info);
                }
                connection.close();
            }
        }

        // First use of this activity
        if (RaspManager.preferences.getBoolean("FIRST_NEW_COMMAND", true)) {
            // The help dialog appears only once, because the flag is cleared straight after it.
            RaspManager.showHelpDialog(this, R.drawable.help_new_connection);
            Editor editor = RaspManager.preferences.edit();
            editor.putBoolean("FIRST_NEW_COMMAND", false);
            editor.apply();

        }

    }

    /*****************************************************************
     * Activity "public" methods
     * ***************************************************************
     */

    /**
     * Manage click on "Save" button
     * @param view      Widget that sent the Click events
     */

    private void onSaveClick(View view) {

        // ok gates each stage. A missing certificate skips the field checks, and only a successful
        // database write leads to setting the result and calling finish().
        boolean ok = true;

        // Get data from form
        connectionName = nameInput.getText().toString();
        // Host, port, user, sudo and password are trimmed, but name and info are not, so a name
        // made only of spaces passes the empty check below.
        hostName = hostInput.getText().toString().trim();
        try {
            // An empty or non-numeric value throws here; the invalid-port toast is shown and 22 is
            // used, and saving still continues. For example, "abc" is saved as 22.
            port = Integer.parseInt(portInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, getResources().getString(R.string.msgInvalidPort),
                    Toast.LENGTH_SHORT).show();
            port = 22;
        }
        user = userInput.getText().toString().trim();
        sudo = sudoInput.getText().toString().trim();
        info = infoInput.getText().toString();

        // The fields of the unused mode are blanked, so the saved values hold only the chosen
        // credentials.
        if (passwordRadio.isChecked()) {
            useCertificate = false;
            password = passwordInput.getText().toString().trim();
            certPassword = "";
            certFilePath = "";
        } else {
            useCertificate = true;
            if (certFile == null || certFile.getAbsolutePath().isEmpty()) {
                ok = false;
                Toast.makeText(this, getResources().getString(R.string.msgNoCertificate), Toast.LENGTH_SHORT).show();
            } else {
                certFilePath = certFile.getAbsolutePath();
                password = "";
                // The no-password check overrides any text left in the certificate password field.
                if (noCertPasswordCheck.isChecked()) {
                    certPassword = "";
                } else {
                    certPassword = certPasswordInput.getText().toString().trim();
                }
            }
        }

        if (ok) {
            // Checks

            if (connectionName.isEmpty()) {
                ok = false;
                Toast.makeText(this, getResources().getString(R.string.msgNoName),
                        Toast.LENGTH_SHORT).show();
            } else if (hostName.isEmpty()) {
                ok = false;
                Toast.makeText(this, getResources().getString(R.string.msgNoHost),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (portInput.getText().toString().isEmpty()) {
                    port = 22;
                }
                if (isNewConnection) {

                    long newId;
                    try {
                        ContentValues values = dbAdapter.buildConnectionValues(connectionName, hostName, port, user, password,
                                sudo, info, useCertificate, certFilePath, certPassword);
                        // insert returns -1 on failure, and an IllegalStateException is treated as
                        // the same -1.
                        newId = dbAdapter.database.insert("connections", null, values);
                    } catch (IllegalStateException e) {
                        Log.e("RASPMANAGER", "ConnectionsDBAdapter addConnection(). Error!");
                        newId = -1;
                    }
                    ok = newId != -1;

                } else {

                    try {
                        ContentValues values = dbAdapter.buildConnectionValues(connectionName, hostName, port, user, password,
                                sudo, info, useCertificate, certFilePath, certPassword);
                        // The update succeeds only if at least one row with this _id changed. An
                        // id of -1 matches no row, so ok stays false and the screen stays open.
                        ok = dbAdapter.database.update("connections", values, "_id=" + connectionId, null) > 0;
                    } catch (IllegalStateException e) {
                        Log.e("RASPMANAGER", "ConnectionsDBAdapter editConnection(). Error!");
                        ok = false;
                    }

                }
            }
        }

        if (ok) {
            Toast.makeText(this, getString(R.string.msgSaveConnectionData, connectionName),
                    Toast.LENGTH_SHORT).show();
            // pass result back & destroy
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Static bridge that lets code outside this class run the private save handler on a given
     * instance.
     */
    public static void handleSaveClick(NewConnectionActivity instance, View view) {
        instance.onSaveClick(view);
    }

    /*****************************************************************
     * End of Activity "public" methods
     * ***************************************************************
     */

    @Override
    public void finish() {

        // Runs after a save and on the Up button. The cursor is requeried so that a connection
        // inserted just before is counted. With zero rows, the task goes to the back and the
        // process is killed, so close() is not reached in that case.
        super.finish();

        // Kill process if there are no connections left.
        connectionsCursor.requery();
        if (connectionsCursor.getCount() == 0) {
            this.moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        connectionsCursor.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for DEFAULT_CODE is handled. SELECTED_FILE holds a URI string whose path
        // becomes the certificate file; a URI with no path leaves certFile unchanged.
        if (resultCode == RESULT_OK && requestCode == DEFAULT_CODE) {
            //Fill Certificate filename
            Uri uri = Uri.parse(data.getStringExtra("SELECTED_FILE"));
            String path = uri.getPath();
            if (path != null) {
                certFile = new File(path);
                certFileText.setText(certFile.getName());
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's Up arrow closes the screen through finish(), so it also gets the
            // empty-list check.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        boolean hideAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);

        // Advertising
        AdView adView = findViewById(R.id.adView);

        // Visibility changes only when it differs from what is wanted. With ads hidden, a view
        // that is not GONE becomes GONE; with ads shown, a view that is not VISIBLE becomes
        // VISIBLE. No ad is loaded here.
        if(hideAds || adView.getVisibility() != View.VISIBLE) {
            if (!hideAds || adView.getVisibility() != View.GONE) {
                adView.setVisibility(hideAds ? View.GONE : View.VISIBLE);
            }
        }
    }
}
