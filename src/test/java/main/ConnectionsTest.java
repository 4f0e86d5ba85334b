/*
 * Drives the connection list end to end. Each test starts MainActivity under Robolectric and opens
 * NewConnectionActivity with the exact intent MainActivity asked to start. It fills and saves that
 * editor, then feeds the editor's result code and intent back to MainActivity, which stores the
 * row and connects. A fresh local server from PiServer is started before each test and closed
 * after it, so the stored host, port and user point at a live login. The SSH work ends off the
 * main thread, so checks on the session or on toasts go through waitFor, and stored values are
 * read back through the activity's connectionsDb.
 */
package main;

import static main.MainTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.status.StatusFragment;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.SelectFileExplorerActivity;
import com.pelnenia.raspmanager.connections.NewConnectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pi.PiServer;

import terminal.PiApp;

/** Add, edit, delete, pick and connect, through MainActivity and the editor. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    /**
     * Replaced for every test by startPi and closed by stopPi, so port, user and password are read
     * from it rather than written as literals.
     */
    PiServer pi;

    @Before
    public void startPi() throws Exception {
        pi = PiServer.start();
    }

    @After
    public void stopPi() throws Exception {
        pi.close();
    }

    /**
     * Writes straight into the field as if typed; the cast fails at once if the id names a view
     * that is not an EditText.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the editor MainActivity started and fills the fields both logins share. */
    NewConnectionActivity edit(ShadowActivity.IntentForResult started, String name) {
        // Building with the intent MainActivity started keeps its extras, which tell the editor
        // whether it adds a row or edits one; setup() runs the activity through create, start and
        // resume before the fields are touched.
        NewConnectionActivity editor = Robolectric.buildActivity(NewConnectionActivity.class, started.intent).setup().get();
        type(editor, R.id.edName, name);
        type(editor, R.id.edIP, "127.0.0.1");
        // The port goes in as text because the field is an EditText; the server picks a new port
        // each run.
        type(editor, R.id.edPort, String.valueOf(pi.port()));
        type(editor, R.id.edUser, pi.user());
        return editor;
    }

    /** Saves and hands the editor's result back to MainActivity. */
    static void hand(MainActivity main, ShadowActivity.IntentForResult started, NewConnectionActivity editor) {
        // The save click runs the editor's checks; finishing proves they passed, and without it
        // the result read below would be empty.
        editor.findViewById(R.id.btnSave).performClick();
        assertTrue(editor.isFinishing());
        // Robolectric does not deliver results between activities on its own, so the editor's
        // result is handed to MainActivity's onActivityResult by hand, which is where the row
        // reaches the list.
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    static boolean connected(MainActivity a) {
        // The session is null until a connection is first attempted, so it is checked before
        // isConnected.
        return a.sshConnection.session != null && a.sshConnection.session.isConnected();
    }

    static Cursor row(MainActivity a, long id) {
        // The cursor is moved to its first row and asserted, so a missing id fails here rather
        // than in a later getter.
        Cursor c = a.connectionsDb.getConnection(id);
        assertTrue(c.moveToFirst());
        return c;
    }

    static String col(Cursor c, String name) {
        // getColumnIndexOrThrow makes a misspelt column name fail loudly instead of reading index
        // -1.
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void addPasswordConnectionThenItConnects() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The New menu item starts the editor for a result; the next call removes that pending
        // start so it is read only once.
        shadowOf(main).clickMenuItem(R.id.action_new);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        NewConnectionActivity editor = edit(started, "pi4");
        type(editor, R.id.edPassword, pi.password());
        type(editor, R.id.edSudo, "sudopw");
        type(editor, R.id.edInfo, "desk");
        hand(main, started, editor);

        // One saved connection gives exactly one spinner entry.
        assertEquals(1, main.connectionAdapter.getCount());
        // Connecting ends on a worker, so the session check and the toast after it are polled
        // rather than read once.
        waitFor(() -> connected(main));
        waitFor(() -> "Connected to 127.0.0.1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pi4", main.connectionName);
        Cursor c = row(main, main.connectionId);
        assertEquals(pi.port(), c.getInt(c.getColumnIndexOrThrow("port")));
        assertEquals(pi.password(), col(c, "password"));
        assertEquals("sudopw", col(c, "sudo"));
        assertEquals("desk", col(c, "info"));
        // A password login is stored with password_type 0; the key file test below expects 1.
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("password_type")));
        // The status section is told which server is current, by the same id MainActivity holds.
        assertEquals(main.connectionId, ((StatusFragment) main.statusFragment).serverId);
    }

    @Test
    public void addKeyFileConnectionWithPassphrasePickedWithTheFilePicker() throws Exception {
        // A key file the server accepts, opened with the passphrase typed further down; its name
        // must come out as id_rsa for the check on the picked file.
        File key = PiApp.authorizedKey(pi, "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_new);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        NewConnectionActivity editor = edit(started, "by key");
        // Picking the key radio swaps the visible layout: key fields shown, password fields gone.
        editor.findViewById(R.id.radioCertificate).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lyCertificate).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.lyPassword).getVisibility());
        // The no-passphrase box disables the passphrase field; clicking it a second time enables
        // the field again so the passphrase can be typed.
        editor.findViewById(R.id.chkCertNoPasswd).performClick();
        assertFalse(editor.findViewById(R.id.edCertPassword).isEnabled());
        editor.findViewById(R.id.chkCertNoPasswd).performClick();
        type(editor, R.id.edCertPassword, "secret");

        editor.findViewById(R.id.btnSearchCert).performClick();
        // The browse button starts the file picker for a result, read here to check its class and
        // answer it.
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SelectFileExplorerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker answers with a file URI string under SELECTED_FILE, as
        // SelectFileExplorerActivity would return it.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("SELECTED_FILE", Uri.fromFile(key).toString()));
        // Only the file name is shown in the field, while the full path is what gets stored, as
        // the certfile check below shows.
        assertEquals("id_rsa", ((TextView) editor.findViewById(R.id.edCertFile)).getText().toString());
        hand(main, started, editor);

        waitFor(() -> connected(main));
        Cursor c = row(main, main.connectionId);
        // Key logins are stored with password_type 1, next to the key's full path and its
        // passphrase.
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("password_type")));
        assertEquals(key.getPath(), col(c, "certfile"));
        assertEquals("secret", col(c, "certpassword"));
    }

    @Test
    public void editorShowsHelpOnceRefusesNoNameNoHostNoKeyFileAndTakes22ForABadPort() {
        // Built with no intent, the editor opens as a new, empty connection, and on this first
        // open it shows its help dialog.
        NewConnectionActivity editor = Robolectric.buildActivity(NewConnectionActivity.class).setup().get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // Tapping anywhere on the help layout closes the dialog.
        help.findViewById(R.id.ly_help).performClick();
        assertFalse(help.isShowing());
        type(editor, R.id.edIP, "127.0.0.1");
        editor.findViewById(R.id.btnSave).performClick();
        // The name is checked before the host, so a host alone still gets the name message.
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        type(editor, R.id.edName, "pi");
        // A host of only a space counts as empty, so the host is trimmed before the check.
        type(editor, R.id.edIP, " ");
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter a host", ShadowToast.getTextOfLatestToast());
        type(editor, R.id.edIP, "127.0.0.1");
        // Key mode with no file picked is refused before anything is saved.
        editor.findViewById(R.id.radioCertificate).performClick();
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals("Choose a key file", ShadowToast.getTextOfLatestToast());
        // After the three refusals the editor stays open and the table is still empty.
        assertFalse(editor.isFinishing());
        assertEquals(0, editor.dbAdapter.getConnectionNames().getCount());

        editor.findViewById(R.id.radioPassword).performClick();
        // A port that is not a number does not block saving; the editor warns and stores 22.
        type(editor, R.id.edPort, "port");
        editor.findViewById(R.id.btnSave).performClick();
        // showedToast looks at every toast shown, not only the latest one.
        assertTrue(ShadowToast.showedToast("Invalid port: 22 is used"));
        assertTrue(editor.isFinishing());
        Cursor c = editor.dbAdapter.getConnectionNames();
        assertEquals(1, c.getCount());
        // The first column of the names cursor is used as the row id for the full lookup.
        Cursor saved = editor.dbAdapter.getConnection(c.getLong(0));
        assertEquals(22, saved.getInt(saved.getColumnIndexOrThrow("port")));
        // A second editor opens no dialog, so the latest dialog is still the first help one; help
        // is shown only on the first open.
        Robolectric.buildActivity(NewConnectionActivity.class).setup();
        assertSame(help, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editReconnectsWithTheNewData() throws Exception {
        // A stored row whose password the server refuses; MainActivity tries it on start and
        // reports an Auth fail toast.
        long id = PiApp.store("old", pi.port(), "wrong", "sudopw", "", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Auth fail"));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Editing uses request code 20, where adding uses 10, and passes the current row id as
        // CONNECTION_ID.
        assertEquals(20, started.requestCode);
        assertEquals(id, started.intent.getLongExtra("CONNECTION_ID", -1));
        NewConnectionActivity editor = Robolectric.buildActivity(NewConnectionActivity.class, started.intent).setup().get();
        // The editor is filled from the stored row, wrong password included.
        assertEquals("old", ((EditText) editor.findViewById(R.id.edName)).getText().toString());
        assertEquals("wrong", ((EditText) editor.findViewById(R.id.edPassword)).getText().toString());
        type(editor, R.id.edName, "new");
        type(editor, R.id.edPassword, pi.password());
        hand(main, started, editor);

        // The same id now holds the new name, so an edit updates the row in place instead of
        // adding one.
        assertEquals("new", col(row(main, id), "name"));
        waitFor(() -> connected(main));
        // The connection made after the edit uses the new data, name included.
        assertEquals("new", main.connectionName);
    }

    @Test
    public void deleteAfterConfirmRemovesTheChosenConnection() {
        // Rows fill the spinner in the order stored, so "drop" is at position 1.
        PiApp.store("keep", pi.port(), "x", "sudopw", "", "");
        long id = PiApp.store("drop", pi.port(), "x", "sudopw", "", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting in the spinner updates connectionId straight away, with no looper idle needed.
        main.connectionSpinner.setSelection(1);
        assertEquals(id, main.connectionId);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog is titled with the name of the connection about to go.
        assertEquals("Delete drop", shadowOf(confirm).getTitle().toString());
        // The negative button only dismisses; idling lets the dismissal finish, and both rows
        // stay.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals(2, main.connectionAdapter.getCount());

        shadowOf(main).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the list shrinks by one and the row is gone from the
        // database.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.connectionAdapter.getCount());
        assertFalse(main.connectionsDb.getConnection(id).moveToFirst());

        // A fresh MainActivity selects the remaining connection.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("keep", next.connectionName);
    }

    @Test
    public void wrongPasswordIsRefusedAfterAKeyLoginAndTheLastPickedIsRestored() throws Exception {
        // Three rows in spinner order: a key login with no passphrase at 0, a refused password at
        // 1 and a working password at 2.
        PiApp.store("key", pi.port(), "", "sudopw", "", PiApp.authorizedKey(pi, null).getPath());
        PiApp.store("bad", pi.port(), "wrong", "sudopw", "", "");
        long good = PiApp.store("good", pi.port(), pi.password(), "sudopw", "", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The key login at position 0 connects first, and its session is the same object as the
        // ssh field.
        waitFor(() -> connected(main) && main.sshConnection.session == main.sshConnection.ssh);
        // Switching to the bad password fails with Auth fail and leaves nothing connected, so the
        // earlier key session is not kept.
        main.connectionSpinner.setSelection(1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Auth fail"));
        assertFalse(connected(main));
        main.connectionSpinner.setSelection(2);
        // The picked spinner position is saved as LAST_CONNECTION as soon as it is selected.
        assertEquals(2, RaspManager.preferences.getInt("LAST_CONNECTION", -1));
        main.finish();

        // A new MainActivity restores that position, selects the matching row id and connects to
        // it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, next.connectionSpinner.getSelectedItemPosition());
        assertEquals(good, next.connectionId);
        waitFor(() -> connected(next) && "good".equals(next.connectionName));
    }
}
