package com.garlevia.filewrangler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlevia.filewrangler.fragment.FilePaneFragment;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.operation.FileOperationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device does it: binds FileOperationService, starts FileBrowserActivity
 * with its launcher intent and lets the main looper run until the panes have listed.
 */
public final class AppHost {
    private AppHost() {}

    public static void setHome(File home) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("home_path_preference", home.getAbsolutePath()).commit();
    }

    public static void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        FileOperationService service = Robolectric.setupService(FileOperationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, FileOperationService.class), service.onBind(null));
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
    }

    public static ActivityController<FileBrowserActivity> start(Intent intent) {
        bindService();
        ActivityController<FileBrowserActivity> controller =
            Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
        final FileBrowserActivity activity = controller.get();
        idleUntil(() -> !rows(pane(activity, 0)).isEmpty() && !rows(pane(activity, 1)).isEmpty()
            && !rows(quickDraw(activity)).isEmpty());
        return controller;
    }

    /** Runs the main looper, with short sleeps for the worker threads, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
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
        if (pane == null || pane.getFileView() == null)
            return rows;
        ListAdapter adapter = list(pane).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            FileModel model = (FileModel) adapter.getItem(i);
            String description = model.getDescription(pane.getActivity());
            String name = model.isUpNode() ? ".." : model.getNodeName(pane.getActivity());
            rows.add(description == null ? name : name + " (" + description + ")");
        }
        return rows;
    }
}
