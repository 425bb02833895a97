/*
 * Drives the file browser end to end under Robolectric on a temporary folder. Each test starts
 * from the same small tree and an activity with two panes over it, acts mostly through the AppHost
 * helpers, and then checks the files on disk and the toasts, dialogs and notifications that
 * result. The tests cover copy, move, delete, rename, new folder, compress and extract, plus the
 * conflict, error and minimize paths of a running operation. Operations finish in the background,
 * so tests wait with idleUntil on a toast, file or notification before asserting. A few tests hold
 * an operation's monitor to freeze it mid-copy.
 */
package com.garlevia.filewrangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garlevia.filewrangler.fragment.FilePaneFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Every test shares the fixture built in setUp, and the TemporaryFolder rule gives each test a
 * fresh root, so no test sees files left by another.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File home;
    /**
     * The controller is kept so that tests can later deliver a new intent to the same activity or
     * drive it through pause, stop and destroy.
     */
    private org.robolectric.android.controller.ActivityController<FileBrowserActivity> controller;
    private FileBrowserActivity activity;
    /**
     * Panes are fetched by index, so left is pane 0 and right is pane 1; they must be fetched
     * again whenever a new activity is started.
     */
    private FilePaneFragment left, right;

    @Before
    public void setUp() throws Exception {
        // The tree every test starts with: notes.txt, a photos folder holding b.png and
        // trip/a.jpg, and an empty target folder; each file's content names its type.
        home = folder.getRoot();
        write(new File(home, "notes.txt"), "hello");
        write(new File(home, "photos/trip/a.jpg"), "jpeg");
        write(new File(home, "photos/b.png"), "png");
        new File(home, "target").mkdir();
        controller = AppHost.startWelcomed(home);
        activity = controller.get();
        left = AppHost.pane(activity, 0);
        right = AppHost.pane(activity, 1);
    }

    /**
     * Creates missing parent folders first, so deep paths such as photos/trip/a.jpg can be written
     * directly. An existing file is overwritten.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Decodes the whole file as UTF-8, matching how write encodes it, so a round trip returns the
     * same text.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * The first name starts the selection with a long press and each further name is added with a
     * tap, so the order matters; an empty names array fails on names[0].
     */
    private void select(FilePaneFragment pane, String... names) {
        AppHost.longPress(pane, names[0]);
        for (int i = 1; i < names.length; i++)
            AppHost.tap(pane, names[i]);
    }

    /** Picks Move or Copy in the Move/Copy choice. */
    @Test
    public void copyFromClipboardPastesFilesAndFolderTrees() throws Exception {
        select(left, "notes.txt", "photos");
        AppHost.action(left, R.id.menu_copy);
        // The count in the toast follows the selection: one file plus one folder make 2 items, and
        // the folder's contents are not counted.
        assertEquals("2 items added to clipboard", ShadowToast.getTextOfLatestToast());

        AppHost.tap(right, "target");
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        AppHost.choose(activity, "Copy");

        File target = new File(home, "target");
        // The copy runs in the background, so reading before the finish toast could see missing or
        // partial files.
        AppHost.idleUntil(() -> "Finished copying".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", read(new File(target, "notes.txt")));
        assertEquals("jpeg", read(new File(target, "photos/trip/a.jpg")));
        assertEquals("png", read(new File(target, "photos/b.png")));
        // Copy leaves the sources in place, unlike the Move case below.
        assertTrue(new File(home, "notes.txt").exists());
        // A fresh menu is built and prepared after the paste, and its lookup of the paste item
        // must return null, so after one paste the clipboard no longer offers a paste.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(null, menu.findItem(R.id.menu_paste));
    }

    /** Copies the named rows of the left pane into the right pane's folder "target". */
    private void copyToTarget(String operation, String... names) throws Exception {
        // The right pane must be at home for this tap to find target; that is why callers tap ..
        // before calling this a second time.
        AppHost.tap(right, "target");
        select(left, names);
        AppHost.action(left, R.id.menu_copy);
        AppHost.tap(right, "..");
        AppHost.tap(right, "target");
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        AppHost.choose(activity, operation);
    }

    /**
     * The dialog is looked up again on each call, so calling this right after one conflict is
     * answered returns the dialog for the next conflict.
     */
    private AlertDialog collision() {
        return AppHost.dialog(activity, "collision_dialog_tag");
    }

    @Test
    public void moveTakesTreesAwayMergesAndIntoItselfOffersCopyOnly() throws Exception {
        File target = new File(home, "target");
        // A file already at target/photos/trip/a.jpg makes the move meet two conflicts: the photos
        // folder first, then the file inside it.
        write(new File(target, "photos/trip/a.jpg"), "old");
        copyToTarget("Move", "notes.txt", "photos");
        AlertDialog merge = collision();
        ((android.widget.CheckBox) merge.findViewById(R.id.apply_to_all)).setChecked(true);
        merge.findViewById(R.id.replace).performClick();
        collision().findViewById(R.id.replace).performClick();
        AppHost.idleUntil(() -> "Finished moving".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", read(new File(target, "notes.txt")));
        assertEquals("jpeg", read(new File(target, "photos/trip/a.jpg")));
        // Move removes the sources, including the whole photos tree once its files are placed.
        assertFalse(new File(home, "notes.txt").exists());
        assertFalse(new File(home, "photos").exists());

        // Copies target and then pastes it while the left pane is inside target itself, which
        // brings up the operation choice whose rows are checked next.
        select(left, "target");
        AppHost.action(left, R.id.menu_copy);
        AppHost.tap(left, "target");
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        AlertDialog choice = AppHost.dialog(activity, "operation_dialog_tag");
        assertEquals(2, choice.getListView().getCount());
        assertEquals("Copy", choice.getListView().getItemAtPosition(0).toString());
    }

    @Test
    public void copyIntoTheSameFolderMakesAFreeName() throws Exception {
        select(left, "notes.txt");
        AppHost.action(left, R.id.menu_copy);
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        AppHost.choose(activity, "Copy");
        // Pasting into the folder that holds the source gives the copy a free name: "-1" goes
        // between the stem and the extension, so notes.txt becomes notes-1.txt.
        AppHost.idleUntil(() -> new File(home, "notes-1.txt").exists()
            && "Finished copying".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", read(new File(home, "notes-1.txt")));
    }

    @Test
    public void fileCollisionsReplaceSkipRenameAndCancel() throws Exception {
        // An older notes.txt in target makes each of the four pastes below meet a conflict,
        // answered in turn with skip, replace, rename and cancel.
        File target = new File(home, "target");
        write(new File(target, "notes.txt"), "old");
        copyToTarget("Copy", "notes.txt");
        collision().findViewById(R.id.skip).performClick();
        AppHost.idleUntil(() -> "Finished copying".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("old", read(new File(target, "notes.txt")));

        // The toast is reset so that the next wait for "Finished copying" cannot match the toast
        // left from the previous round.
        ShadowToast.reset();
        AppHost.tap(right, "..");
        copyToTarget("Copy", "notes.txt");
        collision().findViewById(R.id.replace).performClick();
        AppHost.idleUntil(() -> "Finished copying".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", read(new File(target, "notes.txt")));

        ShadowToast.reset();
        AppHost.tap(right, "..");
        copyToTarget("Copy", "notes.txt");
        // The positive button asks for another name; the suggestion notes-1.txt is accepted
        // unchanged.
        AppHost.press(collision(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog rename = AppHost.dialog(activity, "rename_dialog_tag");
        assertEquals("notes-1.txt", ((android.widget.EditText) rename.findViewById(R.id.text)).getText().toString());
        AppHost.press(rename, DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> new File(target, "notes-1.txt").exists());

        AppHost.tap(right, "..");
        copyToTarget("Copy", "notes.txt");
        AppHost.press(collision(), DialogInterface.BUTTON_NEGATIVE);
        // After cancel, notes-2.txt, the next free name, must not appear. The two entries left in
        // target are notes.txt and the notes-1.txt from the rename round.
        AppHost.idleUntil(() -> !new File(target, "notes-2.txt").exists() && AppHost.rows(right).size() > 0);
        assertEquals(2, target.list().length);
    }

    @Test
    public void folderCollisionsMergeAndApplyRenameToAll() throws Exception {
        File target = new File(home, "target");
        // The old.jpg in target's photos has no counterpart in the source, so it shows whether
        // replacing a folder merges or wipes it; the first round expects it kept beside the copied
        // files.
        write(new File(target, "photos/old.jpg"), "old");
        write(new File(target, "notes.txt"), "old");
        copyToTarget("Copy", "photos");
        collision().findViewById(R.id.replace).performClick();
        AppHost.idleUntil(() -> "Finished copying".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("old", read(new File(target, "photos/old.jpg")));
        assertEquals("jpeg", read(new File(target, "photos/trip/a.jpg")));

        ShadowToast.reset();
        AppHost.tap(right, "..");
        copyToTarget("Copy", "photos");
        AlertDialog folderDialog = collision();
        ((android.widget.CheckBox) folderDialog.findViewById(R.id.apply_to_all)).setChecked(true);
        folderDialog.findViewById(R.id.replace).performClick();
        AlertDialog fileDialog = collision();
        ((android.widget.CheckBox) fileDialog.findViewById(R.id.apply_to_all)).setChecked(true);
        assertEquals("Rename all", fileDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        AppHost.press(fileDialog, DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> "Finished copying".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("jpeg", read(new File(target, "photos/trip/a-1.jpg")));
        assertEquals("png", read(new File(target, "photos/b-1.png")));
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        select(left, "notes.txt", "photos");
        AppHost.action(left, R.id.menu_delete);
        AppHost.press(AppHost.dialog(activity, "delete_confirmation_dialog"), DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> "Finished deleting".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(home, "notes.txt").exists());
        assertFalse(new File(home, "photos").exists());
        // With notes.txt and photos gone, the wait requires the left pane's listing to refresh
        // down to two rows.
        AppHost.idleUntil(() -> AppHost.rows(left).size() == 2);
    }

    /** Back on a dialog that asks for another name minimizes the operation; its notification brings it back. */
    private void backMinimizesAndTheNotificationRestores(AlertDialog dialog) throws Exception {
        // The operation is fetched before back is pressed, so the check below looks at the same
        // operation that was minimized.
        com.garlevia.filewrangler.operation.FileOperation operation = runningOperation();
        dialog.onBackPressed();
        // The wait is on the notification with id 10000. Its content intent is replayed into the
        // same activity through the controller, which brings the name dialog back.
        android.app.Notification waiting = notification((android.app.NotificationManager)
            activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE), 10000);
        assertFalse(operation.isCanceled());
        controller.newIntent(shadowOf(waiting.contentIntent).getSavedIntent());
    }

    @Test
    public void renameAndRenameOntoATakenName() throws Exception {
        select(left, "notes.txt");
        AppHost.action(left, R.id.menu_rename);
        AlertDialog dialog = AppHost.dialog(activity, "rename_dialog_tag");
        android.widget.EditText text = (android.widget.EditText) dialog.findViewById(R.id.text);
        // The suggestion is already a free name, notes-1.txt. Its selection covers characters 0 to
        // 7, which is "notes-1" without the ".txt" extension, so typing replaces only the stem.
        assertEquals("notes-1.txt", text.getText().toString());
        assertEquals(0, text.getSelectionStart());
        assertEquals(7, text.getSelectionEnd());
        // target is taken by the existing folder, so confirming it must ask again rather than
        // rename.
        text.setText("target");
        AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);

        backMinimizesAndTheNotificationRestores(AppHost.dialog(activity, "rename_dialog_tag"));
        AlertDialog again = AppHost.dialog(activity, "rename_dialog_tag");
        android.widget.EditText suggestion = (android.widget.EditText) again.findViewById(R.id.text);
        // The second suggestion is built from the taken name: target has no extension, so "-1" is
        // simply appended.
        assertEquals("target-1", suggestion.getText().toString());
        suggestion.setText("memo.txt");
        AppHost.press(again, DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> new File(home, "memo.txt").exists());
        // The rename moves the file rather than copying it, so the old name must be gone.
        assertFalse(new File(home, "notes.txt").exists());
    }

    @Test
    public void newFolderAndNewFolderOntoATakenName() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
        AlertDialog dialog = AppHost.dialog(activity, "new_folder_dialog_tag");
        android.widget.EditText text = (android.widget.EditText) dialog.findViewById(R.id.text);
        assertEquals("New folder", text.getText().toString());
        // As with rename, a taken name brings the dialog back, after minimize and restore, with
        // the free name target-1, which is then accepted as is.
        text.setText("target");
        AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);

        backMinimizesAndTheNotificationRestores(AppHost.dialog(activity, "new_folder_dialog_tag"));
        AlertDialog again = AppHost.dialog(activity, "new_folder_dialog_tag");
        assertEquals("target-1", ((android.widget.EditText) again.findViewById(R.id.text)).getText().toString());
        AppHost.press(again, DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> new File(home, "target-1").isDirectory());
    }

    private static List<String> entries(ArchiveInputStream<?> in) throws Exception {
        List<String> names = new ArrayList<>();
        // Try-with-resources closes the archive stream and the file stream it wraps, even when an
        // assertion later fails.
        try (ArchiveInputStream<?> archive = in) {
            for (ArchiveEntry entry; (entry = archive.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        // Sorting makes the comparison independent of the order in which the archive was written.
        // Folder entries keep their trailing slash, as in "photos/".
        java.util.Collections.sort(names);
        return names;
    }

    private void compress(String name, int radio) throws Exception {
        // Always compresses the same two rows; the radio button picks the format, and name is the
        // suggestion the dialog must already show for that format.
        select(left, "notes.txt", "photos");
        AppHost.action(left, R.id.menu_compress);
        AlertDialog dialog = AppHost.dialog(activity, "compress_operation_dialog");
        ((android.widget.RadioGroup) dialog.findViewById(R.id.radio_archive_group)).check(radio);
        android.widget.EditText text = (android.widget.EditText) dialog.findViewById(R.id.archive_name);
        assertEquals(name, text.getText().toString());
        AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> ("Finished compressing " + name).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void compressToZipAndTarGzThenExtractBoth() throws Exception {
        // The second suggestion is photos-1.tar.gz, and both archives must list the folder entries
        // photos/ and photos/trip/ besides the three files.
        compress("photos.zip", R.id.radio_zip);
        compress("photos-1.tar.gz", R.id.radio_targz);
        List<String> expected = java.util.Arrays.asList("notes.txt", "photos/", "photos/b.png", "photos/trip/", "photos/trip/a.jpg");
        assertEquals(expected, entries(new ZipArchiveInputStream(new FileInputStream(new File(home, "photos.zip")))));
        assertEquals(expected, entries(new TarArchiveInputStream(new GzipCompressorInputStream(
            new FileInputStream(new File(home, "photos-1.tar.gz"))))));

        extract("photos.zip");
        // The folder name comes from the archive's stem. photos is taken by the source folder, so
        // photos.zip goes into photos-1, and the archive's own photos folder lies inside it.
        AppHost.idleUntil(() -> "Finished extracting photos-1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("jpeg", read(new File(home, "photos-1/photos/trip/a.jpg")));

        // For photos-1.tar.gz the stem drops both extensions, giving photos-1. That folder was
        // made by the previous extraction, so this one goes into photos-1-1.
        extract("photos-1.tar.gz");
        AppHost.idleUntil(() -> "Finished extracting photos-1-1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", read(new File(home, "photos-1-1/notes.txt")));
    }

    @Test
    public void compressOntoATakenNameSuggestsAFreeOne() throws Exception {
        write(new File(home, "taken.zip"), "zip");
        select(left, "notes.txt");
        AppHost.action(left, R.id.menu_compress);
        AlertDialog dialog = AppHost.dialog(activity, "compress_operation_dialog");
        android.widget.EditText text = (android.widget.EditText) dialog.findViewById(R.id.archive_name);
        text.setText("taken.zip");
        // Confirming a taken name does not overwrite it: the toast reports it, the field is set to
        // the free name taken-1.zip, and the dialog stays open for another confirm.
        AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("taken.zip already exists", ShadowToast.getTextOfLatestToast());
        assertEquals("taken-1.zip", text.getText().toString());
        assertTrue(dialog.isShowing());
    }

    /** Writes a zip as other tools do, without folder entries; each entry holds its own name. */
    private void zip(String archive, String... entries) throws Exception {
        // Each entry's content is its own name, so a later read shows that the entry landed at the
        // expected path.
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(new File(home, archive))) {
            for (String entry : entries) {
                zip.putArchiveEntry(new ZipArchiveEntry(entry));
                zip.write(entry.getBytes("UTF-8"));
                zip.closeArchiveEntry();
            }
        }
    }

    private void extract(String archive) {
        AppHost.tap(left, archive);
        // The archive is opened by tapping it and confirming the open dialog's positive button,
        // which starts the extraction.
        AppHost.press(AppHost.dialog(activity, "open_file_dialog"), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void extractMakesUnnamedFoldersAndRefusesEntriesOutsideTheNewFolder() throws Exception {
        // The archive holds no entries for docs or docs/a, so the extraction must create those
        // folders itself under the new folder flat.
        zip("flat.zip", "docs/a/readme.txt", "top.txt");
        extract("flat.zip");
        AppHost.idleUntil(() -> "Finished extracting flat".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("docs/a/readme.txt", read(new File(home, "flat/docs/a/readme.txt")));

        // As tar writes "tar czf dotted.tar.gz -C dir .": the folder itself first, as "./".
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new FileOutputStream(new File(home, "dotted.tar.gz"))))) {
            tar.putArchiveEntry(new TarArchiveEntry("./"));
            tar.closeArchiveEntry();
            TarArchiveEntry one = new TarArchiveEntry("./one.txt");
            // A tar header records the entry size before its data, so the size must be set to the
            // 3 bytes of "one" before they are written.
            one.setSize(3);
            tar.putArchiveEntry(one);
            tar.write("one".getBytes("UTF-8"));
            tar.closeArchiveEntry();
        }
        extract("dotted.tar.gz");
        AppHost.idleUntil(() -> "Finished extracting dotted".equals(ShadowToast.getTextOfLatestToast()));
        // The "./" entry stands for the new folder itself, so one.txt must land directly in dotted
        // rather than in a nested folder.
        assertEquals("one", read(new File(home, "dotted/one.txt")));

        // The entry path steps out of the extraction folder, so the check looks in home's parent.
        // The expected result is an error dialog naming home, with no file written there.
        zip("evil.zip", "../escaped.txt");
        extract("evil.zip");
        AlertDialog error = AppHost.dialog(activity, "error_dialog_tag");
        assertFalse(new File(home.getParentFile(), "escaped.txt").exists());
        assertEquals("The archive could not be extracted into " + home.getPath(),
            ((android.widget.TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the error dialog.
        AppHost.press(error, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * The operation the service now runs. The test holds its monitor, which the operation's thread
     * takes on each isCanceled check, so the copy stays in progress until the test lets it go.
     */
    private com.garlevia.filewrangler.operation.FileOperation runningOperation() throws Exception {
        // fileOperations is a private field of FileOperationService, so it is read by reflection
        // from the service instance AppHost exposes.
        java.lang.reflect.Field field = com.garlevia.filewrangler.operation.FileOperationService.class
            .getDeclaredField("fileOperations");
        field.setAccessible(true);
        android.util.SparseArray<?> operations = (android.util.SparseArray<?>) field.get(AppHost.service);
        // Runs up to 1000 main-looper tasks, one at a time, until the service has registered an
        // operation.
        for (int i = 0; operations.size() == 0 && i < 1000; i++)
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        // Takes the value with the largest key in the SparseArray.
        return (com.garlevia.filewrangler.operation.FileOperation) operations.valueAt(operations.size() - 1);
    }

    /** Waits until the operation's thread stands at its next cancel check, held by the test. */
    private static void awaitHeld() throws InterruptedException {
        // Polls every thread up to 500 times with 10 ms sleeps, about five seconds in all, before
        // failing the test.
        for (int i = 0; i < 500; i++) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
                        && thread.getValue()[0].getMethodName().equals("isCanceled"))
                    return;
            Thread.sleep(10);
        }
        throw new AssertionError("operation not held");
    }

    @Test
    public void errorDialogSkipsAndTriesAgain() throws Exception {
        // 4 << 20 is 4,194,304 NUL chars, and each becomes one byte in UTF-8, so the file is 4 MiB
        // of zeros.
        write(new File(home, "0-big.bin"), new String(new char[4 << 20]));
        write(new File(home, "a.txt"), "a");
        write(new File(home, "b.txt"), "b");
        copyToTarget("Copy", "0-big.bin", "a.txt", "b.txt");
        com.garlevia.filewrangler.operation.FileOperation copy = runningOperation();
        // While the test holds the monitor, the operation cannot pass its next cancel check, so
        // a.txt and b.txt are deleted mid-operation. The error asserted next is about a.txt, so it
        // had not yet been copied.
        synchronized (copy) {
            awaitHeld();
            assertTrue(new File(home, "a.txt").delete());
            assertTrue(new File(home, "b.txt").delete());
        }
        AlertDialog error = AppHost.dialog(activity, "error_dialog_tag");
        assertTrue(((android.widget.TextView) error.findViewById(android.R.id.message)).getText().toString()
            .startsWith("The file a.txt could not be copied to"));
        // Neutral skips a.txt; the next error dialog is for b.txt, which is written back before
        // positive retries it. The result is that b.txt is copied and a.txt is not.
        AppHost.press(error, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog again = AppHost.dialog(activity, "error_dialog_tag");
        write(new File(home, "b.txt"), "b");
        AppHost.press(again, DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> "Finished copying".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("b", read(new File(home, "target/b.txt")));
        assertFalse(new File(home, "target/a.txt").exists());
    }

    private android.app.Notification notification(android.app.NotificationManager notifications, int id) {
        // The notification appears from the background, so the manager is polled until the id
        // exists and is then read once more.
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void minimizedOperationNotifiesOutlivesTheScreenComesBackAndCancels() throws Exception {
        write(new File(home, "big.bin"), new String(new char[4 << 20]));
        android.app.NotificationManager notifications = (android.app.NotificationManager)
            activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        copyToTarget("Copy", "big.bin");
        com.garlevia.filewrangler.operation.FileOperation copy = runningOperation();
        synchronized (copy) {
            awaitHeld();
            // The progress dialog's positive button is pressed while the copy is held, so the
            // notification is read while the copy is still in progress; its title may still be the
            // preparing one.
            AppHost.press(AppHost.dialog(activity, "progress_dialog_tag"), DialogInterface.BUTTON_POSITIVE);
            android.app.Notification progress = notification(notifications, 10000);
            String title = progress.extras.getString(android.app.Notification.EXTRA_TITLE);
            assertTrue(title, title.equals("Preparing to copy") || title.equals("Copying"));
            // The progress notification must be ongoing.
            assertTrue((progress.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        }
        // The finished state reuses the same notification id, so the wait is on its title changing
        // to "Copy finished".
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(10000) != null && "Copy finished"
            .equals(shadowOf(notifications).getNotification(10000).extras.getString(android.app.Notification.EXTRA_TITLE)));
        // The full 4,194,304 bytes must arrive despite the minimize.
        assertEquals(4 << 20, new File(home, "target/big.bin").length());

        AppHost.tap(right, "..");
        // big.bin is now in target, so this copy stops on a conflict; back on that dialog yields a
        // separate "Operation failed" notification with id 10001.
        copyToTarget("Copy", "big.bin", "notes.txt");
        AlertDialog collision = collision();
        com.garlevia.filewrangler.operation.FileOperation second = runningOperation();
        collision.onBackPressed();
        android.app.Notification error = notification(notifications, 10001);
        assertEquals("Operation failed", error.extras.getString(android.app.Notification.EXTRA_TITLE));

        // Exit finishes the activity, and it is destroyed while the second operation still waits;
        // the service must then hold a foreground notification.
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        AppHost.idleUntil(() -> shadowOf(AppHost.service).getLastForegroundNotification() != null);

        // A new activity is started from the failure notification's saved intent. The same
        // conflict dialog must come back in it, and its negative button cancels the operation.
        activity = AppHost.start(shadowOf(error.contentIntent).getSavedIntent()).get();
        AppHost.press(collision(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel removes the failure notification and stops the operation before notes.txt, the
        // second item, was copied.
        AppHost.idleUntil(() -> shadowOf(notifications).getNotification(10001) == null);
        AppHost.idleUntil(() -> !second.isRunning());
        assertFalse(new File(home, "target/notes.txt").exists());

        // The panes belong to the new activity, so both references are fetched again.
        left = AppHost.pane(activity, 0);
        right = AppHost.pane(activity, 1);
        AppHost.tap(right, "photos");
        select(left, "big.bin");
        AppHost.action(left, R.id.menu_copy);
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        AppHost.choose(activity, "Copy");
        com.garlevia.filewrangler.operation.FileOperation third = runningOperation();
        // The monitor is held while the progress dialog's negative button is pressed.
        synchronized (third) {
            AppHost.press(AppHost.dialog(activity, "progress_dialog_tag"), DialogInterface.BUTTON_NEGATIVE);
        }
        AppHost.idleUntil(() -> !third.isRunning());
        // After the cancel, no copy of big.bin may remain in photos.
        assertFalse(new File(home, "photos/big.bin").exists());
    }
}
