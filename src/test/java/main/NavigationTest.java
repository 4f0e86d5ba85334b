/*
 * Exercises MainActivity's section navigation. Drawer clicks swap which section fragment is shown,
 * and the current tag is kept in RaspManager.extras. The back key either returns to the status
 * section or ends the process, depending on a stored preference. In the local explorer, back first
 * clears a multiple selection and otherwise moves up one folder, without ending the app.
 */
package main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.explorer.ExplorerEntry;
import app.explorer.ExplorerFragment;

import com.pelnenia.raspmanager.MainActivity;
import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/** Drawer navigation, back key (sections, explorer); the terminal's volume keys are in TerminalTest. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Clicks the drawer row, lets the fragment transaction run, checks the row is marked, and
     * finds the shown fragment by the tag MainActivity stores as CURRENT_FRAGMENT_TAG.
     */
    static Fragment open(MainActivity a, int position) {
        ListView drawer = a.findViewById(R.id.left_drawer);
        // The row view must already be laid out, so getChildAt is used with the same number as
        // position and id.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position, drawer.getCheckedItemPosition());
        return a.getSupportFragmentManager().findFragmentByTag(
                RaspManager.extras.getString("CURRENT_FRAGMENT_TAG"));
    }

    @Test
    public void drawerShowsEachSectionAndHidesTheOthers() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment[] sections = {a.statusFragment, a.explorerFragment, a.terminalFragment,
                a.cameraFragment, a.gpioFragment, a.premiumFragment};
        // The order ends by returning to status and then reopening an earlier section, so a
        // fragment that was already added is shown again too.
        for (int shown : new int[]{1, 2, 3, 4, 5, 0, 2}) {
            assertSame(sections[shown], open(a, shown));
            for (int i = 0; i < sections.length; i++)
                assertEquals(i == shown, sections[i].isAdded() && sections[i].isVisible());
        }
        assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(a.drawerList));
    }

    @Test
    public void backReturnsToThePreviousSectionOrEndsTheAppAsSet() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With this setting "2", back moves to the status section; the "1" case below ends the
        // process.
        RaspManager.preferences.edit().putString("pref_key_back_button_pressed", "2").commit();
        open(a, 4);
        // The key down alone changes nothing; the switch happens on the key up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.gpioFragment.isVisible());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.statusFragment.isVisible());
        assertFalse(a.gpioFragment.isVisible());
        assertEquals("STATUS_SECTION", RaspManager.extras.getString("CURRENT_FRAGMENT_TAG"));
        // No process kill happens with setting "2".
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        RaspManager.preferences.edit().putString("pref_key_back_button_pressed", "1").commit();
        a.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backInTheLocalExplorerGoesUpOrCancelsTheSelection() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExplorerFragment explorer = (ExplorerFragment) open(a, 1);
        File parent = Files.createTempDirectory("explorer").toFile();
        File sub = new File(parent, "sub");
        assertTrue(sub.mkdir());
        // After listing a subfolder, back lists its parent instead of leaving the section.
        explorer.listDirectory(sub);
        a.onBackPressed();
        assertEquals(parent.getAbsolutePath(), explorer.currentDir.getAbsolutePath());

        // Multiple choice mode with one entry marked stands for a selection in progress.
        explorer.localList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ExplorerEntry picked = explorer.localEntries.lastElement();
        picked.selected = true;
        // Back here ends the selection, clearing the mark and returning to single choice, while
        // the folder stays the same.
        a.onBackPressed();
        assertEquals(ListView.CHOICE_MODE_SINGLE, explorer.localList.getChoiceMode());
        assertFalse(picked.selected);
        assertEquals(parent.getAbsolutePath(), explorer.currentDir.getAbsolutePath());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
