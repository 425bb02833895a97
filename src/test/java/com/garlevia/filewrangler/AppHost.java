/*
 * Drives FileBrowserActivity under Robolectric the way a user would: the helpers bind
 * FileOperationService, seed preferences, start the activity, then find panes, rows and dialogs
 * and tap, long-press or press them. Most actions end by running the main looper for one frame,
 * while idleUntil polls a condition and sleeps so worker threads can finish, failing after 500
 * rounds. The static service field is shared across tests in the same JVM and is bound again
 * whenever Robolectric's application changes.
 */
package com.garlevia.filewrangler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlevia.filewrangler.fragment.FilePaneActionModeController;
import com.garlevia.filewrangler.fragment.FilePaneFragment;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.operation.FileOperationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device does it: binds FileOperationService, starts FileBrowserActivity
 * with its launcher intent and lets the main looper run until the panes have listed.
 */
public final class AppHost {
    /** Held as the system holds a running service; the service's handler holds it only weakly. */
    public static FileOperationService service;

    private AppHost() {}

    /**
     * The home path goes under home_path_preference in the default shared preferences; commit
     * makes it visible before the activity is started.
     */
    public static void setHome(File home) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("home_path_preference", home.getAbsolutePath()).commit();
    }

    public static void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service through its lifecycle; registering its binder under the
        // service's component makes a bindService call from the activity receive this binder.
        service = Robolectric.setupService(FileOperationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, FileOperationService.class), service.onBind(null));
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
    }

    public static ActivityController<FileBrowserActivity> start(Intent intent) {
        // Each Robolectric test gets a new application, so a service bound in an earlier test
        // belongs to another application and is bound again.
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication())
            bindService();
        // setup runs the activity through create, start, post-create, resume and becoming visible.
        ActivityController<FileBrowserActivity> controller =
            Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
        final FileBrowserActivity activity = controller.get();
        // Returns only once both pager panes and the quick draw show at least one row; a pane not
        // yet created counts as empty, since rows gives an empty list for null.
        idleUntil(() -> !rows(pane(activity, 0)).isEmpty() && !rows(pane(activity, 1)).isEmpty()
            && !rows(quickDraw(activity)).isEmpty());
        return controller;
    }

    /** Starts at the given home on a later start, the welcome dialog already seen. */
    public static ActivityController<FileBrowserActivity> startWelcomed(File home) {
        setHome(home);
        // Written with commit so the value is stored before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("first_run", false).commit();
        return start(launcherIntent());
    }

    /** Picks Move or Copy in the Move/Copy choice. */
    public static void choose(FileBrowserActivity activity, String operation) {
        AlertDialog choice = dialog(activity, "operation_dialog_tag");
        // Every item whose text equals operation is clicked; the loop does not stop at the first
        // match.
        for (int i = 0; i < choice.getListView().getCount(); i++)
            if (choice.getListView().getItemAtPosition(i).toString().equals(operation))
                shadowOf(choice).clickOnItem(i);
    }

    /** Runs the main looper, with short sleeps for the worker threads, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // At most 500 rounds: 500 × 16 ms gives 8 s of looper time and 500 × 10 ms gives 5 s of
        // real sleep before the assertion fails.
        for (int i = 0; i < 500; i++) {
            // Advances the main looper's clock by 16 ms, running the messages, delayed ones
            // included, that come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean())
                return;
            try {
                // Background threads run on their own, so a real sleep gives them time to post
                // their results to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    public static FilePaneFragment pane(FileBrowserActivity activity, int position) {
        Fragment fragment = activity.getSupportFragmentManager()
            .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        return (FilePaneFragment) fragment;
    }

    public static FilePaneFragment quickDraw(FileBrowserActivity activity) {
        return (FilePaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.quick_draw);
    }

    public static ListView list(FilePaneFragment pane) {
        return (ListView) pane.getFileView().findViewById(R.id.file_view);
    }

    /** The rows the pane shows: name, and the description when the row has one. */
    public static List<String> rows(FilePaneFragment pane) {
        List<String> rows = new ArrayList<>();
        // A pane not yet created, or without its view, yields an empty list, which callers of
        // idleUntil read as not listed yet.
        if (pane == null || pane.getFileView() == null)
            return rows;
        ListAdapter adapter = list(pane).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            FileModel model = (FileModel) adapter.getItem(i);
            String description = model.getDescription(pane.getActivity());
            // Up rows show as ".." whatever their node's name; a row named x with description d
            // becomes "x (d)".
            String name = model.isUpNode() ? ".." : model.getNodeName(pane.getActivity());
            rows.add(description == null ? name : name + " (" + description + ")");
        }
        return rows;
    }

    /** The list row showing the named node, once the list has laid it out. */
    public static View row(FilePaneFragment pane, String name) {
        View[] found = new View[1];
        // Each round first looks among the laid-out children; if the row is absent, scrollTo
        // selects its adapter position, which ends this wait even though the row may not be laid
        // out yet.
        idleUntil(() -> (found[0] = findRow(pane, name)) != null || scrollTo(pane, name));
        if (found[0] == null)
            idleUntil(() -> (found[0] = findRow(pane, name)) != null);
        return found[0];
    }

    private static View findRow(FilePaneFragment pane, String name) {
        ListView list = list(pane);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            FileModel model = (FileModel) child.getTag();
            // Rows of a folder left behind stay on screen until the new listing arrives.
            boolean current = model != null && model.getNode() != null && pane.getModel().getPositionOfFile(model.getNode().getUriString()) != -1;
            // An up row matches only the name ".."; any other row matches by its displayed node
            // name.
            if (current && (name.equals("..") ? model.isUpNode()
                    : !model.isUpNode() && name.equals(model.getNodeName(pane.getActivity()))))
                return child;
        }
        return null;
    }

    /** Scrolls the list to the named row, as a user scrolls to it; false while it isn't listed. */
    private static boolean scrollTo(FilePaneFragment pane, String name) {
        ListView list = list(pane);
        // Up rows are skipped, so ".." is found only by findRow.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            FileModel model = (FileModel) list.getAdapter().getItem(i);
            if (!model.isUpNode() && name.equals(model.getNodeName(pane.getActivity()))) {
                // setSelection scrolls the list so position i is shown; layout happens on a later
                // looper pass.
                list.setSelection(i);
                return true;
            }
        }
        return false;
    }

    public static void tap(FilePaneFragment pane, String name) {
        View row = row(pane, name);
        ListView list = list(pane);
        // The adapter position comes from the view, because a child index counts only the laid-out
        // rows.
        int position = list.getPositionForView(row);
        // performItemClick calls the list's item click listener with the same arguments a tap
        // would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    public static void longPress(FilePaneFragment pane, String name) {
        View row = row(pane, name);
        ListView list = list(pane);
        int position = list.getPositionForView(row);
        // The long-click listener is called directly, as the list would on a long touch.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    public static void idle() {
        // One frame of looper time; unlike idleUntil it does not wait for worker threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** The pane's contextual action mode, or null when none is started. */
    public static ActionMode actionMode(FilePaneFragment pane) throws ReflectiveOperationException {
        // Reads private fields by name, actionModeController in the pane and then actionMode in
        // that controller, so renaming either breaks this with NoSuchFieldException.
        Field controllerField = FilePaneFragment.class.getDeclaredField("actionModeController");
        controllerField.setAccessible(true);
        Field modeField = FilePaneActionModeController.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        return (ActionMode) modeField.get(controllerField.get(pane));
    }

    public static void action(FilePaneFragment pane, int itemId) throws ReflectiveOperationException {
        // Runs the menu item as a tap in the action bar would; with no action mode started,
        // actionMode returns null and this throws NullPointerException.
        actionMode(pane).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The dialog of the dialog fragment shown under the tag, once it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Dialog> T dialog(FileBrowserActivity activity, String tag) {
        android.app.Dialog[] found = new android.app.Dialog[1];
        // The lookup is repeated each round because the fragment and its dialog appear only after
        // the fragment transaction runs on the looper.
        idleUntil(() -> {
            android.support.v4.app.DialogFragment fragment =
                (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            found[0] = fragment == null ? null : fragment.getDialog();
            return found[0] != null && found[0].isShowing();
        });
        // The cast is unchecked, so the caller's type must match the dialog's class or the caller
        // gets a ClassCastException.
        return (T) found[0];
    }

    public static void press(AlertDialog dialog, int button) {
        // button is a DialogInterface.BUTTON_* constant; getButton returns null for a button the
        // dialog lacks.
        dialog.getButton(button).performClick();
        idle();
    }
}
