/*
 * Checks what MainActivity shows when it first starts: the drawer sections, the toolbar spinner,
 * the status section, the widget broadcast and the open database. It also covers the dialogs a
 * fresh start opens. The first-run dialog leads either to the connection editor or to the import
 * screen, and the changelog is shown once and then remembered. Several dialogs can be open at
 * once, so they are found by a view they contain rather than by the order they were shown.
 */
package main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.pelnenia.raspmanager.connections.NewConnectionActivity;
import com.pelnenia.raspmanager.preferences.ImportExportPrefsFragment;
import com.pelnenia.raspmanager.preferences.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** Start, first run, changelog and About. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    /**
     * Returns the first still-showing dialog that holds the given view, or null when none does;
     * closed dialogs stay in the shadow's list, so isShowing filters them out.
     */
    static Dialog shownWith(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(viewId) != null) return d;
        return null;
    }

    @Test
    public void startShowsDrawerToolbarSpinnerStatusAndTellsTheWidget() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during start, such as the initial fragment transaction, before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = a.findViewById(R.id.left_drawer);
        // Six drawer entries, whose titles are checked in order against the rows the adapter
        // builds.
        assertEquals(6, drawer.getAdapter().getCount());
        String[] titles = {"Status", "Explorer", "Terminal", "Camera", "GPIO", "Premium"};
        for (int i = 0; i < 6; i++)
            assertEquals(titles[i], ((TextView) drawer.getAdapter().getView(i, null, drawer)
                    .findViewById(R.id.txtTitleDrawer)).getText().toString());
        assertSame(a.connectionSpinner, a.findViewById(R.id.toolbar_spinner));
        assertSame(a.connectionAdapter, a.connectionSpinner.getAdapter());
        // The status section is added under the tag STATUS_SECTION and is the one shown on start.
        Fragment status = a.getSupportFragmentManager().findFragmentByTag("STATUS_SECTION");
        assertSame(a.statusFragment, status);
        assertTrue(status.isVisible());
        boolean widgetInit = false;
        // |= keeps the flag true once any broadcast carries WIDGET_SET_INIT to the widget class.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            widgetInit |= "WIDGET_SET_INIT".equals(i.getAction())
                    && i.getComponent().getClassName().endsWith("widget.RaspManagerWidget");
        assertTrue(widgetInit);
        assertTrue(((RaspManager) a.getApplication()).database.isOpen());
    }

    @Test
    public void firstRunDialogAddsOrImports() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog first = shownWith(R.id.btnAddConnection);
        assertNotNull(first);
        // Adding closes the dialog and starts the editor for a result, flagged NEW_EDIT_OP and
        // with request code 10.
        first.findViewById(R.id.btnAddConnection).performClick();
        assertFalse(first.isShowing());
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(NewConnectionActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertTrue(editor.intent.getBooleanExtra("NEW_EDIT_OP", false));
        assertEquals(10, editor.requestCode);

        // No connection was saved by the first activity, and a second start shows the first-run
        // dialog again.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog again = shownWith(R.id.btnImportData);
        again.findViewById(R.id.btnImportData).performClick();
        assertFalse(again.isShowing());
        // Import opens PreferencesActivity with the import/export fragment named in
        // EXTRA_SHOW_FRAGMENT, and the started activity puts that fragment in its content.
        Intent prefs = shadowOf(b).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), prefs.getComponent().getClassName());
        assertEquals(ImportExportPrefsFragment.class.getName(),
                prefs.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        PreferencesActivity shown = Robolectric.buildActivity(PreferencesActivity.class, prefs).setup().get();
        assertTrue(shown.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ImportExportPrefsFragment);
    }

    @Test
    public void changelogOnlyOnceAndAboutFromMenu() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog changelog = shownWith(R.id.txtChangelogData);
        assertNotNull(changelog);
        assertEquals("RaspManager - v3.6.1",
                ((TextView) changelog.findViewById(R.id.txtChangelogTitle)).getText().toString());
        // Confirming closes the changelog and stores the number read next, so the same changelog
        // is not shown on the next start.
        changelog.findViewById(R.id.btnConfirm).performClick();
        assertFalse(changelog.isShowing());
        assertEquals(61, RaspManager.preferences.getInt("PREF_PREVIOUS_CHANGELOG", 0));

        // Clears the recorded dialogs so shownWith only sees what the second activity opens.
        ShadowDialog.reset();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shownWith(R.id.txtChangelogData));

        // About is reached from the menu; the check covers the author field and the library link
        // field.
        shadowOf(b).clickMenuItem(R.id.action_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Alex Sample", ((TextView) about.findViewById(R.id.edAuthor)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.edJschLink)).getText().toString().contains("jcraft.com/jsch"));
    }
}
