/*
 * Starts the file picker activity under Robolectric with a request code and an optional name
 * filter, after creating a folder and two files in external storage. It then drives the picker
 * through row clicks and its buttons and reads the result the activity finishes with. open builds
 * the activity from the EXPLORER_REQUEST_CODE and EXPLORER_FILTER extras, and tap clicks a row by
 * its name's index in fileEntries. Codes 0, 3, 1 and 5 are checked for title, filtering, which
 * button shows, and the SELECTED_FILE, SELECTED_PATH and IMPORT_CONNECTIONS_REPLACE_ALL extras.
 */
package explorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.SelectFileExplorerActivity;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.explorer.ExplorerEntry;

/** The file picker as the key-file, import and export callers start it. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    final File ext = Environment.getExternalStorageDirectory();

    /**
     * Safe to call twice in one test: mkdir and createNewFile simply return false for entries that
     * already exist.
     */
    SelectFileExplorerActivity open(int code, String filter) throws Exception {
        new File(ext, "sub").mkdir();
        new File(ext, "x_dbcommands.db").createNewFile();
        new File(ext, "notes.txt").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFileExplorerActivity.class)
                .putExtra("EXPLORER_REQUEST_CODE", code).putExtra("EXPLORER_FILTER", filter);
        return Robolectric.buildActivity(SelectFileExplorerActivity.class, intent).setup().get();
    }

    static Vector<String> names(Vector<ExplorerEntry> entries) {
        Vector<String> names = new Vector<>();
        for (ExplorerEntry e : entries) names.add(e.name);
        return names;
    }

    static void tap(SelectFileExplorerActivity a, String name) {
        int i = names(a.fileEntries).indexOf(name);
        a.fileList.performItemClick(null, i, i);
    }

    @Test
    public void keyFileIsPickedWithoutFilter() throws Exception {
        SelectFileExplorerActivity a = open(0, null);
        assertEquals("Choose the key file", ((TextView) a.findViewById(R.id.edTitle)).getText().toString());
        assertTrue(names(a.fileEntries).containsAll(java.util.List.of(".", "..", "sub", "notes.txt", "x_dbcommands.db")));
        assertEquals(ext.getAbsolutePath(), ((TextView) a.findViewById(R.id.txtPath)).getText().toString());
        // The select-file button stays hidden until a file row is tapped.
        assertEquals(View.GONE, a.selectFileButton.getVisibility());
        tap(a, "notes.txt");
        assertEquals(View.VISIBLE, a.selectFileButton.getVisibility());
        a.selectFileButton.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Uri.fromFile(new File(ext, "notes.txt")).toString(),
                shadowOf(a).getResultIntent().getStringExtra("SELECTED_FILE"));
    }

    @Test
    public void importFilterKeepsFoldersAndMatchingFilesAndAsksReplaceOrAdd() throws Exception {
        SelectFileExplorerActivity a = open(3, "_dbcommands.db");
        // With the filter, notes.txt drops out while the folder and the navigation rows stay,
        // giving exactly ., .., sub, x_dbcommands.db in that order.
        assertEquals(java.util.List.of(".", "..", "sub", "x_dbcommands.db"), names(a.fileEntries));
        tap(a, "x_dbcommands.db");
        a.selectFileButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative answer to the replace-or-add question gives false. The default true in
        // getBooleanExtra shows the extra was present. idle runs pending main-looper work before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("IMPORT_CONNECTIONS_REPLACE_ALL", true));

        // Code 1 without a filter lists notes.txt too, and the positive answer below sets
        // REPLACE_ALL to true.
        SelectFileExplorerActivity all = open(1, null);
        assertEquals("Choose the file to import all data from", ((TextView) all.findViewById(R.id.edTitle)).getText().toString());
        tap(all, "notes.txt");
        assertEquals(View.VISIBLE, all.selectFileButton.getVisibility());
        // The file URI still comes with the replace answer.
        all.selectFileButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(all).getResultIntent().getBooleanExtra("IMPORT_CONNECTIONS_REPLACE_ALL", false));
        assertEquals(Uri.fromFile(new File(ext, "notes.txt")).toString(),
                shadowOf(all).getResultIntent().getStringExtra("SELECTED_FILE"));
    }

    @Test
    public void exportPicksTheFolderShown() throws Exception {
        SelectFileExplorerActivity a = open(5, null);
        // For code 5 the folder button shows from the start.
        assertEquals(View.VISIBLE, a.selectPathButton.getVisibility());
        tap(a, "sub");
        assertEquals(new File(ext, "sub"), a.currentDirectory);
        // Going up and back down checks that '..' returns to ext and that the chosen path is the
        // folder shown.
        tap(a, "..");
        tap(a, "sub");
        a.selectPathButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Uri.fromFile(new File(ext, "sub")).toString(),
                shadowOf(a).getResultIntent().getStringExtra("SELECTED_PATH"));
    }
}
