/*
 * Tests the custom commands feature: the CommandsActivity list, the NewCommandActivity editor and
 * CommandsProvider through a ContentResolver. The list holds four commands at the start. The
 * editor opens with request code 40 for a new command and 50 for an edit. Its result is handed
 * back with receiveResult, after which the list reloads. list, text and choose are helpers used by
 * the tests and shared with other classes in the package.
 */
package terminal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.command.customcmds.CommandsActivity;
import com.pelnenia.raspmanager.command.customcmds.CommandsProvider;
import com.pelnenia.raspmanager.command.customcmds.NewCommandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The custom commands list, its editor and CommandsProvider. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * Waits up to 10000 ms for the adapter to reach the expected count, because the list fills
     * after the activity starts and again after every change.
     */
    static ListView list(CommandsActivity commands, int count) {
        ListView list = commands.findViewById(R.id.listCommands);
        PiApp.await(() -> list.getAdapter().getCount() == count, 10000);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The context menu's choice for the row at position. */
    static boolean choose(CommandsActivity commands, ListView list, int itemId, int position) {
        // onContextItemSelected reads the row from the item's menu info, so the info is built from
        // the position and the adapter's id, with no target view.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
                list.getAdapter().getItemId(position));
        // RoboMenuItem is subclassed so that getMenuInfo returns that info.
        return commands.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void pickedCommandGoesIntoTheTerminalInput() throws Exception {
        PiApp app = new PiApp();
        app.start(2);
        app.main.findViewById(R.id.btnCustomCmds).performClick();
        ShadowActivity.IntentForResult started = shadowOf(app.main).getNextStartedActivityForResult();
        // The intent the terminal started for a result is used to build CommandsActivity, so it
        // gets the same extras.
        CommandsActivity commands = Robolectric.buildActivity(CommandsActivity.class, started.intent).setup().get();
        ListView list = list(commands, 4);
        // A height above zero shows that the list was laid out.
        assertTrue(list.getHeight() > 0);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Uptime", text(row, R.id.txtCmdName));
        assertEquals("uptime", text(row, R.id.txtCmdCommand));

        // The send button finishes with RESULT_OK; that result is then handed back to the terminal
        // by hand.
        row.findViewById(R.id.btnCmdSendTerminal).performClick();
        assertTrue(commands.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(commands).getResultCode());
        shadowOf(app.main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(commands).getResultIntent());
        PiApp.idle();
        EditText input = app.main.findViewById(R.id.edTerminal);
        assertEquals("uptime", input.getText().toString());
        // The cursor sits after the 6 characters of "uptime".
        assertEquals(6, input.getSelectionStart());
    }

    @Test
    public void addEditAndDeleteACommand() {
        CommandsActivity commands = Robolectric.buildActivity(CommandsActivity.class).setup().get();
        ListView list = list(commands, 4);
        TextView size = commands.findViewById(R.id.edCmdSize);

        commands.findViewById(R.id.btnCmdNew).performClick();
        ShadowActivity.IntentForResult started = shadowOf(commands).getNextStartedActivityForResult();
        assertEquals(40, started.requestCode);
        NewCommandActivity editor = Robolectric.buildActivity(NewCommandActivity.class, started.intent).setup().get();
        EditText name = editor.findViewById(R.id.edCmdName), command = editor.findViewById(R.id.edCommand);
        // Saving checks the name first, then the command, and the editor stays open while either
        // is empty.
        editor.onSaveClick(null);
        assertEquals("The command needs a name", ShadowToast.getTextOfLatestToast());
        name.setText("List");
        editor.onSaveClick(null);
        assertEquals("The command is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // With "ls " and the cursor at 3, the parameter button inserts "<param>" there, giving "ls
        // <param>".
        command.setText("ls ");
        command.setSelection(3);
        editor.findViewById(R.id.btnCmdAddParam).performClick();
        editor.onSaveClick(null);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result is passed with no data; the list then reloads to five rows and the size field
        // shows 5.
        shadowOf(commands).receiveResult(started.intent, Activity.RESULT_OK, null);
        list(commands, 5);
        assertEquals("ls <param>", text(list.getAdapter().getView(4, null, list), R.id.txtCmdCommand));
        assertEquals("5", size.getText().toString());

        // Editing the row at position 4 starts the editor with code 50, filled with that command.
        assertTrue(choose(commands, list, R.id.contextEdit, 4));
        started = shadowOf(commands).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        editor = Robolectric.buildActivity(NewCommandActivity.class, started.intent).setup().get();
        command = editor.findViewById(R.id.edCommand);
        assertEquals("ls <param>", command.getText().toString());
        command.setText("ls -l <param>");
        editor.onSaveClick(null);
        assertTrue(editor.isFinishing());
        shadowOf(commands).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The reload after the edit is waited on, not read at once.
        PiApp.await(() -> "ls -l <param>".equals(text(list.getAdapter().getView(4, null, list), R.id.txtCmdCommand)), 10000);

        // Delete asks for confirmation; afterwards the row that followed moves to position 0.
        assertTrue(choose(commands, list, R.id.contextDelete, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list(commands, 4);
        assertEquals("Command deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Memory", text(list.getAdapter().getView(0, null, list), R.id.txtCmdName));
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri dir = CommandsProvider.CONTENT_URI;
        // The directory URI and an item URI report different MIME types.
        assertEquals("vnd.android.cursor.dir/command", resolver.getType(dir));
        assertEquals("vnd.android.cursor.item/command", resolver.getType(Uri.parse(dir + "/1")));

        ContentValues values = new ContentValues();
        values.put("name", "Hostname");
        values.put("command", "hostname");
        values.put("num_params", 0);
        values.put("info", "The Pi's name");
        Uri item = resolver.insert(dir, values);
        // The new row gets id 5, after the four rows the list tests also count.
        assertEquals(dir + "/5", item.toString());
        try (Cursor all = resolver.query(dir, null, null, null, null)) {
            assertEquals(5, all.getCount());
            // A query with a null projection returns 3 columns, while the single-row query below
            // can still read info.
            assertEquals(3, all.getColumnCount());
        }
        values.put("command", "hostname -f");
        // The update through the item URI changes exactly one row.
        assertEquals(1, resolver.update(item, values, null, null));
        try (Cursor one = resolver.query(item, null, null, null, null)) {
            assertEquals(1, one.getCount());
            assertEquals("hostname -f", one.getString(one.getColumnIndexOrThrow("command")));
            assertEquals("The Pi's name", one.getString(one.getColumnIndexOrThrow("info")));
        }
        assertEquals(1, resolver.delete(item, null, null));
        // Deleting the same URI again removes nothing and returns 0.
        assertEquals(0, resolver.delete(item, null, null));
        try (Cursor none = resolver.query(item, null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
    }
}
