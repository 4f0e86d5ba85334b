/*
 * Drives the explorer fragment end to end under Robolectric. Each test seeds a Pi home folder and
 * the device's external storage with files, starts the app on its explorer section, then works
 * mostly through list rows, buttons, toolbar items and dialogs before checking the real files on
 * both sides. The helpers wrap those gestures. Those that start remote work capture the current
 * remote entries vector and wait until the fragment swaps in a new one, so no assert reads a
 * listing left from before its action. Setup waits for the first remote listing, and teardown
 * closes the Pi and empties FileProvider's root cache.
 */
package explorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static terminal.PiApp.await;
import static terminal.PiApp.idle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import app.explorer.ExplorerEntry;
import app.explorer.ExplorerFragment;
import app.ui.ProgressDialog2;

import com.pelnenia.raspmanager.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import terminal.PiApp;

/** The Explorer section from the app's start against the stand-in Pi. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    /**
     * The harness with its Pi. home is that Pi's home folder, and ext is the external storage
     * root, which the local list starts in.
     */
    PiApp app;
    Path home;
    File ext;
    /**
     * The explorer fragment, looked up after start; every helper reads its lists and views.
     */
    ExplorerFragment ex;

    @Before
    public void start() throws Exception {
        app = new PiApp("raspberry");
        home = app.pi.home();
        ext = Environment.getExternalStorageDirectory();
        // Seed files: the setup waits for the music folder, the dot file must stay hidden until
        // show-hidden is picked, and docs/a.txt gives the local side a folder to enter.
        write(home.resolve("music/song.mp3"), "la");
        write(home.resolve(".hidden"), "h");
        write(new File(ext, "docs/a.txt").toPath(), "a");
        // commit() writes synchronously, so the remote start folder and FIRST_EXPLORER=false are
        // stored before start(1) below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_directory_remote", home.toString()).putBoolean("FIRST_EXPLORER", false).commit();
        app.start(1);
        // The fragment is found by its tag only after start has shown the section.
        ex = (ExplorerFragment) app.main.getSupportFragmentManager().findFragmentByTag("EXPLORER_SECTION");
        // Setup ends only once the first remote listing holds music and still lacks .hidden, which
        // also proves hidden files start hidden.
        await(() -> ex.remoteBrowser.entries != null && names(ex.remoteBrowser.entries).contains("music")
                && !names(ex.remoteBrowser.entries).contains(".hidden"), 60000);
    }

    @After
    public void stop() throws Exception {
        app.pi.close();
        // FileProvider keeps the storage root it first saw, but each test gets its own: forget it.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // get(null) reads the field as a static one, and setAccessible is needed because it is not
        // public.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Creates missing parent folders first, so seeds such as music/song.mp3 need no mkdir.
     */
    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static String read(Path file) throws Exception {
        return Files.readString(file);
    }

    /**
     * Keeps the entries' order, so indexOf on the result gives the row position that the click
     * helpers pass on.
     */
    static Vector<String> names(Vector<ExplorerEntry> entries) {
        Vector<String> names = new Vector<>();
        for (ExplorerEntry e : entries) names.add(e.name);
        return names;
    }

    /** Taps a row of a list by name (id as the adapter gives it). */
    void tap(boolean local, String name) {
        // The row position is the entry's index in the vector, including the '.' and '..' rows,
        // which assumes the list shows entries in vector order.
        ListView list = local ? ex.localList : ex.remoteList;
        int i = names(local ? ex.localEntries : ex.remoteBrowser.entries).indexOf(name);
        // The name as the message shows which row was missing, rather than letting a wrong
        // position be clicked.
        assertTrue(name, i >= 0);
        Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
        // Only a plain tap on a remote folder leads to a relisting worth waiting for. In
        // multiple-choice mode a tap toggles the selection, and local taps only need idle(). For
        // example, tapping remote music outside selection mode sets cd to true.
        boolean cd = !local && list.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE && before.get(i).directory;
        list.performItemClick(null, i, i);
        idle();
        if (cd) awaitRemote(before);
    }

    /** Long-presses the first name (selection mode) and taps the others. */
    void select(boolean local, String... names) {
        // Calls the long-click listener directly to enter selection mode with the first name. The
        // later taps then expect multiple-choice mode, so they toggle rows instead of opening
        // them.
        ListView list = local ? ex.localList : ex.remoteList;
        int i = names(local ? ex.localEntries : ex.remoteBrowser.entries).indexOf(names[0]);
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        for (int n = 1; n < names.length; n++) tap(local, names[n]);
    }

    /** Clicks a button and waits for the remote list to be relisted after the operation. */
    void click(int id) {
        // Captured before the click. click also serves local buttons such as btnPasteL, so those
        // operations are expected to replace the remote vector too.
        Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
        ex.rootView.findViewById(id).performClick();
        idle();
        awaitRemote(before);
    }

    void awaitRemote(Vector<ExplorerEntry> before) {
        // Compares by reference: a relisting with identical names still ends the wait, while an
        // untouched field waits until the 60000 limit.
        await(() -> ex.remoteBrowser.entries != before, 60000);
    }

    /**
     * Runs the toolbar action by its id as if the item were picked, then idles.
     */
    void menu(int id) {
        ((Toolbar) app.main.findViewById(R.id.rasptoolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Types into the latest name or rename dialog, confirms it and waits for the remote relisting. */
    void answer(String text) {
        // Confirming the dialog is expected to relist the remote side, which local renames rely on
        // as well.
        Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
        type(text);
        awaitRemote(before);
    }

    void type(String text) {
        // Two dialog shapes are handled. One is the app's string dialog with edString and
        // btnGetStringOk. The other is a plain AlertDialog whose whole view is the EditText,
        // confirmed with its positive button.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText edit = d.findViewById(R.id.edString);
        if (edit != null) {
            edit.setText(text);
            d.findViewById(R.id.btnGetStringOk).performClick();
        } else {
            ((EditText) shadowOf(d).getView()).setText(text);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    @Test
    public void browseLocalAndRemoteFoldersAndGoUp() throws Exception {
        // The local side opens at ext with '.' first and '..' second, so real entries start at
        // index 2.
        assertEquals(ext, ex.currentDir);
        assertEquals(".", ex.localEntries.get(0).name);
        tap(true, "docs");
        assertEquals(new File(ext, "docs"), ex.currentDir);
        assertTrue(names(ex.localEntries).contains("a.txt"));
        // As the asserts show, the path bar's last child stands for docs itself and the one before
        // it for ext.
        int n = ex.localPathBar.getChildCount();
        ex.localPathBar.getChildAt(n - 1).performClick();
        assertEquals(new File(ext, "docs"), ex.currentDir);
        ex.localPathBar.getChildAt(n - 2).performClick();
        assertEquals(ext, ex.currentDir);
        tap(true, "docs");
        tap(true, "..");
        assertEquals(ext, ex.currentDir);
        // On the local side, '.' jumps to the file system root '/', not to the current folder.
        tap(true, ".");
        assertEquals(new File("/"), ex.currentDir);
        // A file outside the phone's storage opens too
        File outside = File.createTempFile("outside", ".txt", new File("/tmp"));
        // A fresh temporary name per run, removed when the JVM exits; it is reached from '/'
        // through tmp.
        outside.deleteOnExit();
        tap(true, "tmp");
        tap(true, outside.getName());
        Intent viewer = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getData().toString().endsWith(outside.getName()));
        // btnHomeL returns to ext from anywhere, here from /tmp.
        ex.rootView.findViewById(R.id.btnHomeL).performClick();
        assertEquals(ext, ex.currentDir);
        tap(true, "docs");
        // After go-to-internal, tapping docs lands in ext/docs, so the menu item went back to ext.
        menu(R.id.explorer_action_go_to_internal);
        tap(true, "docs");
        assertEquals(new File(ext, "docs"), ex.currentDir);

        assertFalse(names(ex.remoteBrowser.entries).contains(".hidden"));
        tap(false, "music");
        // Inside music, index 2 is the first real entry. Its path field holds the folder it lies
        // in (home/music), not the file's full path.
        assertEquals(home.resolve("music").toString(), ex.remoteBrowser.entries.get(2).path);
        assertEquals("song.mp3", ex.remoteBrowser.entries.get(2).name);
        tap(false, "..");
        assertTrue(names(ex.remoteBrowser.entries).contains("music"));
        tap(false, "music");
        // Enters music again so that btnHomeR has somewhere to return from. Then the '.' row's
        // path is home.
        click(R.id.btnHomeR);
        assertEquals(home.toString(), ex.remoteBrowser.entries.get(0).path);
        // The show-hidden item relists the remote side, so the vector is taken before the menu
        // call.
        Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
        menu(R.id.explorer_action_show_hidden);
        awaitRemote(before);
        assertTrue(names(ex.remoteBrowser.entries).contains(".hidden"));
    }

    @Test
    public void uploadTwoFilesAndAFolderThenDownloadThemBack() throws Exception {
        write(new File(ext, "up1.txt").toPath(), "one");
        write(new File(ext, "up2.txt").toPath(), "two");
        write(new File(ext, "updir/inner.txt").toPath(), "in");
        write(new File(ext, "updir/sub/deep.txt").toPath(), "deep");
        // back/ is the empty download target, so every file found there came from the Pi.
        new File(ext, "back").mkdir();
        // A manual refresh, because these files were written after the local list was first drawn.
        ex.rootView.findViewById(R.id.btnRefreshL).performClick();
        // updir holds sub/deep.txt, so the upload and the later download must both recurse.
        select(true, "up1.txt", "up2.txt", "updir");
        click(R.id.btnSendToRemote);
        assertEquals("one", read(home.resolve("up1.txt")));
        assertEquals("two", read(home.resolve("up2.txt")));
        assertEquals("in", read(home.resolve("updir/inner.txt")));
        assertEquals("deep", read(home.resolve("updir/sub/deep.txt")));
        assertTrue(names(ex.remoteBrowser.entries).containsAll(java.util.List.of("up1.txt", "up2.txt", "updir")));

        // The local side moves into back before downloading, and the files are expected in that
        // folder.
        tap(true, "back");
        select(false, "up1.txt", "up2.txt", "updir");
        click(R.id.btnSendToLocal);
        // The local relisting after a download can trail the remote one that click awaited, so the
        // test waits for updir locally before reading files.
        await(() -> names(ex.localEntries).contains("updir"), 60000);
        assertEquals("one", read(new File(ext, "back/up1.txt").toPath()));
        assertEquals("two", read(new File(ext, "back/up2.txt").toPath()));
        assertEquals("in", read(new File(ext, "back/updir/inner.txt").toPath()));
        assertEquals("deep", read(new File(ext, "back/updir/sub/deep.txt").toPath()));
    }

    @Test
    public void cancelStopsAnUploadAndADownload() throws Exception {
        // 64 << 20 is 64 MiB, large enough that the transfer still runs when cancel is pressed
        // right after the dialog opens.
        byte[] big = new byte[64 << 20];
        Files.write(new File(ext, "big.bin").toPath(), big);
        ex.rootView.findViewById(R.id.btnRefreshL).performClick();
        select(true, "big.bin");
        Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
        ex.rootView.findViewById(R.id.btnSendToRemote).performClick();
        // No idle() since the click, so the latest dialog is the progress dialog just opened.
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Uploading 1 item(s) to the Pi", shadowOf(progress).getTitle().toString());
        // The negative button cancels, and the remote relisting that follows marks the end of the
        // cancelled task.
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitRemote(before);
        // Files.size throws if the file is missing, so this proves a partial file exists, shorter
        // than the 64 MiB source.
        assertTrue(Files.size(home.resolve("big.bin")) < big.length);
        assertFalse(progress.isShowing());

        // The source for the download is written straight into home, then the remote list is
        // refreshed so it can be selected.
        Files.write(home.resolve("big2.bin"), big);
        click(R.id.btnRefreshR);
        select(false, "big2.bin");
        before = ex.remoteBrowser.entries;
        ex.rootView.findViewById(R.id.btnSendToLocal).performClick();
        progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Downloading 1 item(s) from the Pi", shadowOf(progress).getTitle().toString());
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitRemote(before);
        // Same check on the phone side: the local copy exists but is shorter than the source.
        assertTrue(new File(ext, "big2.bin").length() < big.length);
    }

    @Test
    public void wgetDownloadsALinkIntoTheRemoteFolderAndIsCancelled() throws Exception {
        // A loopback server on an ephemeral port (0). /page.txt answers at once. /slow.bin
        // promises 1 MiB, sends 4096 bytes and then sleeps 10 s, so its download is mid-way when
        // cancelled.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the sleeping slow handler run without holding up other requests.
        web.setExecutor(Executors.newCachedThreadPool());
        web.createContext("/slow.bin", t -> {
            t.sendResponseHeaders(200, 1 << 20);
            t.getResponseBody().write(new byte[4096]);
            t.getResponseBody().flush();
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // An interrupted sleep returns without closing the exchange.
                return;
            }
            t.close();
        });
        byte[] body = "served on loopback".getBytes(StandardCharsets.UTF_8);
        web.createContext("/page.txt", t -> {
            t.sendResponseHeaders(200, body.length);
            t.getResponseBody().write(body);
            t.close();
        });
        web.start();
        try {
            ex.rootView.findViewById(R.id.btnDownloadR).performClick();
            // answer types the URL and waits for the relisting, after which page.txt must sit in
            // home, the folder shown.
            answer("http://127.0.0.1:" + web.getAddress().getPort() + "/page.txt");
            assertEquals("served on loopback", read(home.resolve("page.txt")));
            assertTrue(names(ex.remoteBrowser.entries).contains("page.txt"));
            assertEquals("Download finished", ShadowToast.getTextOfLatestToast());

            Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
            ex.rootView.findViewById(R.id.btnDownloadR).performClick();
            // type rather than answer, because for the slow download the relisting only comes
            // after the cancel below.
            type("http://127.0.0.1:" + web.getAddress().getPort() + "/slow.bin");
            ProgressDialog2 progress = (ProgressDialog2) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Waiting for slow.bin to appear makes sure the download has begun before cancel is
            // pressed.
            await(() -> Files.exists(home.resolve("slow.bin")), 60000);
            progress.cancelButton.performClick();
            awaitRemote(before);
            // Under 1 << 20 bytes means the 1 MiB body never completed.
            assertTrue(Files.size(home.resolve("slow.bin")) < 1 << 20);
            assertFalse(progress.isShowing());
        } finally {
            // stop(0) in finally shuts the server even when an assert fails.
            web.stop(0);
        }
    }

    @Test
    public void openingARemoteFileDownloadsItSendsAViewerAndLeavesTheClipboards() throws Exception {
        // Both clipboards are filled first (remote with music, local with docs/a.txt), so the test
        // can check that opening a remote file leaves them.
        write(home.resolve("note.txt"), "read me");
        click(R.id.btnRefreshR);
        select(false, "music");
        ex.rootView.findViewById(R.id.btnCopyR).performClick();
        tap(true, "docs");
        select(true, "a.txt");
        ex.rootView.findViewById(R.id.btnCopyL).performClick();
        // The opened remote file is expected as a copy under RaspManager/ in external storage.
        File copy = new File(ext, "RaspManager/note.txt");
        tap(false, "note.txt");
        // The tap does not wait for a file, so loaded becoming true marks the end of the open.
        await(() -> ex.remoteBrowser.loaded, 60000);
        assertEquals("read me", read(copy.toPath()));
        Intent viewer = shadowOf(app.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getData().toString().endsWith("RaspManager/note.txt"));
        // The remote clipboard still holds music after the open.
        assertEquals("music", ex.clipboardFiles.get(0).name);

        // After a pause and resume the downloaded copy must vanish, while the clipboard's local
        // source a.txt stays.
        app.controller.pause().resume();
        await(() -> !copy.exists(), 60000);
        assertTrue(new File(ext, "docs/a.txt").exists());
    }

    @Test
    public void remoteNewFolderRenameDeleteCopyAndCutPaste() throws Exception {
        write(home.resolve("old.txt"), "o");
        write(home.resolve("gone.txt"), "g");
        write(home.resolve("gonedir/x.txt"), "x");
        write(home.resolve("rc.txt"), "c");
        write(home.resolve("rm.txt"), "m");
        // Refresh so that the files written after setup appear as rows.
        click(R.id.btnRefreshR);

        ex.rootView.findViewById(R.id.btnMakeDirR).performClick();
        // The new-folder dialog takes the name, and answer waits for the relisting.
        answer("made");
        assertTrue(Files.isDirectory(home.resolve("made")));

        select(false, "old.txt");
        ex.rootView.findViewById(R.id.btnRenameR).performClick();
        answer("new.txt");
        assertEquals("o", read(home.resolve("new.txt")));
        assertFalse(Files.exists(home.resolve("old.txt")));

        // A file and a non-empty folder are deleted together, so the removal must recurse into
        // gonedir.
        select(false, "gone.txt", "gonedir");
        ex.rootView.findViewById(R.id.btnDeleteR).performClick();
        // Captured before the confirm, since only the confirm starts the delete.
        Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRemote(before);
        assertFalse(Files.exists(home.resolve("gone.txt")));
        assertFalse(Files.exists(home.resolve("gonedir")));

        select(false, "rc.txt");
        ex.rootView.findViewById(R.id.btnCopyR).performClick();
        // After copy, tap and paste, the list shows made/, so rc.txt among its names is the new
        // copy, while the home file stays.
        tap(false, "made");
        click(R.id.btnPasteR);
        assertTrue(names(ex.remoteBrowser.entries).contains("rc.txt"));
        assertTrue(Files.exists(home.resolve("rc.txt")));

        // Back to home to cut rm.txt; a cut paste must leave no source behind.
        tap(false, "..");
        select(false, "rm.txt");
        ex.rootView.findViewById(R.id.btnCutR).performClick();
        tap(false, "made");
        click(R.id.btnPasteR);
        assertEquals("m", read(home.resolve("made/rm.txt")));
        assertFalse(Files.exists(home.resolve("rm.txt")));
    }

    @Test
    public void localRenameDeleteCopyAndCutPaste() throws Exception {
        write(new File(ext, "l1.txt").toPath(), "1");
        write(new File(ext, "l2.txt").toPath(), "2");
        write(new File(ext, "ldir/x.txt").toPath(), "x");
        new File(ext, "target").mkdir();
        ex.rootView.findViewById(R.id.btnRefreshL).performClick();

        select(true, "l1.txt");
        ex.rootView.findViewById(R.id.btnCopyL).performClick();
        tap(true, "target");
        // The paste into target must leave the source l1.txt in place.
        click(R.id.btnPasteL);
        assertEquals("1", read(new File(ext, "target/l1.txt").toPath()));
        assertTrue(new File(ext, "l1.txt").exists());
        // localEntries now lists target, where the pasted l1.txt shows.
        assertTrue(names(ex.localEntries).contains("l1.txt"));

        tap(true, "..");
        select(true, "l2.txt");
        ex.rootView.findViewById(R.id.btnCutL).performClick();
        tap(true, "target");
        click(R.id.btnPasteL);
        assertEquals("2", read(new File(ext, "target/l2.txt").toPath()));
        assertFalse(new File(ext, "l2.txt").exists());

        tap(true, "..");
        // Renaming a folder keeps its contents, checked through ldir2/x.txt.
        select(true, "ldir");
        ex.rootView.findViewById(R.id.btnRenameL).performClick();
        answer("ldir2");
        assertEquals("x", read(new File(ext, "ldir2/x.txt").toPath()));
        assertFalse(new File(ext, "ldir").exists());

        select(true, "ldir2", "l1.txt");
        ex.rootView.findViewById(R.id.btnDeleteL).performClick();
        // The local delete confirmation is expected to be followed by a remote relisting, which
        // this wait relies on.
        Vector<ExplorerEntry> before = ex.remoteBrowser.entries;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRemote(before);
        assertFalse(new File(ext, "ldir2").exists());
        assertFalse(new File(ext, "l1.txt").exists());
        assertFalse(names(ex.localEntries).contains("ldir2"));
    }

    @Test
    public void aCutWhoseCopyFailsKeepsItsSource_andAPasteWaitingBehindATransferStaysACopy() throws Exception {
        write(new File(ext, "keep.txt").toPath(), "k");
        // mkdirs makes into/keep.txt a folder.
        new File(ext, "into/keep.txt").mkdirs();
        write(new File(ext, "l1.txt").toPath(), "1");
        new File(ext, "target").mkdir();
        write(home.resolve("note.txt"), "read me");
        ex.rootView.findViewById(R.id.btnRefreshL).performClick();
        click(R.id.btnRefreshR);

        // The folder into/ already holds a folder keep.txt: the file can't be written there
        select(true, "keep.txt");
        ex.rootView.findViewById(R.id.btnCutL).performClick();
        tap(true, "into");
        click(R.id.btnPasteL);
        // The source still holds its text, so the failed copy did not go on to delete it.
        assertEquals("k", read(new File(ext, "keep.txt").toPath()));

        // A copy pasted while a transfer still runs waits for it; a resume after opening a remote
        // file then deletes that file's local copy, and the paste still copies.
        tap(false, "note.txt");
        await(() -> ex.remoteBrowser.loaded, 60000);
        File opened = new File(ext, "RaspManager/note.txt");
        tap(true, "..");
        select(true, "l1.txt");
        ex.rootView.findViewById(R.id.btnCopyL).performClick();
        tap(true, "target");
        // AsyncTask.execute puts the task on the shared serial executor, and the latch keeps it
        // busy. It plays the running transfer while the paste is clicked and the activity pauses
        // and resumes.
        CountDownLatch transfer = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                transfer.await();
            } catch (InterruptedException e) {
                // An interruption fails the test instead of quietly releasing the queue.
                throw new AssertionError(e);
            }
        });
        ex.rootView.findViewById(R.id.btnPasteL).performClick();
        app.controller.pause().resume();
        // Releasing the latch lets the waiting paste run.
        transfer.countDown();
        await(() -> !opened.exists(), 60000);
        assertEquals("1", read(new File(ext, "target/l1.txt").toPath()));
        // Both files hold "1", so the queued paste stayed a copy and did not become a cut.
        assertEquals("1", read(new File(ext, "l1.txt").toPath()));
    }

    @Test
    public void selectAllAndNoneOnBothSidesSkipTheNavigationRows() {
        select(true, "docs");
        // docs is at index 2, the first row after '.' and '..'.
        assertTrue(ex.localEntries.get(2).selected);
        ex.rootView.findViewById(R.id.btnSelectNoneL).performClick();
        for (ExplorerEntry e : ex.localEntries) assertFalse(e.selected);
        ex.rootView.findViewById(R.id.btnSelectAllL).performClick();
        assertFalse(ex.localEntries.get(0).selected || ex.localEntries.get(1).selected);
        for (ExplorerEntry e : ex.localEntries.subList(2, ex.localEntries.size())) assertTrue(e.selected);
        // pendingFiles holds just the selected local entries: with ., .., docs it has 3 - 2 = 1.
        assertEquals(ex.localEntries.size() - 2, ex.pendingFiles.size());

        select(false, "music");
        ex.rootView.findViewById(R.id.btnSelectAllR).performClick();
        assertFalse(ex.remoteBrowser.entries.get(0).selected || ex.remoteBrowser.entries.get(1).selected);
        // On the remote side the selection lands in clipboardFiles instead.
        assertEquals(ex.remoteBrowser.entries.size() - 2, ex.clipboardFiles.size());
        ex.rootView.findViewById(R.id.btnSelectNoneR).performClick();
        for (ExplorerEntry e : ex.remoteBrowser.entries) assertFalse(e.selected);

        // The icon of a navigation row, in a row view last used for another entry, selects nothing
        ex.rootView.findViewById(R.id.btnSelectNoneL).performClick();
        // getView without a convert view builds the row for index 2. Passing that view for index 0
        // reuses it for the '.' row, and its icon click must select neither that row nor the entry
        // the view last showed.
        View recycled = ex.adapter.getView(2, null, ex.localList);
        ex.adapter.getView(0, recycled, ex.localList).findViewById(R.id.imgIcon).performClick();
        for (ExplorerEntry e : ex.localEntries) assertFalse(e.selected);
    }
}
