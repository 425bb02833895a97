/*
 * Runs end-to-end Robolectric tests of the file browser through AppHost. setUp builds a small tree
 * in a temporary home with fixed modification times, starts the activity there with the welcome
 * dialog skipped, and keeps the two pager panes. Each test acts through taps, long presses, menu
 * clicks and synthetic drag events, and waits for listings with awaitNames rather than fixed
 * delays, because panes list on worker threads. The helpers strip row descriptions, build drag
 * events at a view's centre, and read the share provider's private state by reflection.
 */
package com.garlevia.filewrangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.garlevia.filewrangler.fragment.FilePaneFragment;
import com.viewpager.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, so file operations do not carry
     * over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File home;
    private ActivityController<FileBrowserActivity> controller;
    private FileBrowserActivity activity;
    private FilePaneFragment left, right;

    @Before
    public void setUp() throws Exception {
        // Home holds docs with Report.TXT, "old report.md" and an empty folder, music with
        // song.mp3, b.txt of 2 bytes and a.png of 1 byte.
        home = folder.newFolder("home");
        FileOperationsTest.write(new File(home, "docs/Report.TXT"), "report");
        FileOperationsTest.write(new File(home, "docs/old report.md"), "older report");
        new File(home, "docs/empty").mkdirs();
        FileOperationsTest.write(new File(home, "music/song.mp3"), "la la la la");
        FileOperationsTest.write(new File(home, "b.txt"), "bb");
        FileOperationsTest.write(new File(home, "a.png"), "a");
        // Times in epoch milliseconds make date order differ from name order: a.png at 1.0e12 is
        // oldest, then b.txt at 1.5e12, music at 1.8e12 and docs at 1.9e12.
        new File(home, "a.png").setLastModified(1_000_000_000_000L);
        new File(home, "b.txt").setLastModified(1_500_000_000_000L);
        new File(home, "docs").setLastModified(1_900_000_000_000L);
        new File(home, "music").setLastModified(1_800_000_000_000L);
        // Stores home as the home path and first_run as false, then returns once both panes and
        // the quick draw have rows.
        controller = AppHost.startWelcomed(home);
        activity = controller.get();
        left = AppHost.pane(activity, 0);
        right = AppHost.pane(activity, 1);
    }

    /**
     * Cuts each row at " (", so "b.txt (d)" compares as "b.txt" whatever its description.
     */
    private List<String> names(FilePaneFragment pane) {
        List<String> rows = AppHost.rows(pane);
        for (int i = 0; i < rows.size(); i++)
            rows.set(i, rows.get(i).replaceAll(" \\(.*", ""));
        return rows;
    }

    private void awaitNames(FilePaneFragment pane, String... expected) {
        // Passes only when the names equal expected exactly, order included.
        AppHost.idleUntil(() -> names(pane).equals(Arrays.asList(expected)));
    }

    private LinearLayout crumbs(FilePaneFragment pane) {
        return (LinearLayout) pane.getView().findViewById(R.id.bread_crumb_buttons);
    }

    private TextView emptyMessage(FilePaneFragment pane) {
        return (TextView) pane.getView().findViewById(R.id.empty_pane_message);
    }

    @Test
    public void browseByRowsUpRowBreadcrumbsTypedPathAndBack() throws Exception {
        AppHost.tap(left, "docs");
        // The up row comes first and folders come before files; names sort regardless of case, so
        // "old report.md" precedes "Report.TXT".
        awaitNames(left, "..", "empty", "old report.md", "Report.TXT");
        // Breadcrumbs start with an image button followed by one text button for each folder below
        // home.
        assertTrue(crumbs(left).getChildAt(0) instanceof ImageButton);
        assertEquals("docs", ((Button) crumbs(left).getChildAt(1)).getText().toString());

        AppHost.tap(left, "empty");
        awaitNames(left, "..");
        assertEquals(View.VISIBLE, emptyMessage(left).getVisibility());
        assertEquals("This folder is empty", emptyMessage(left).getText().toString());
        // Three crumbs at docs/empty: the image button, docs and empty.
        assertEquals(3, crumbs(left).getChildCount());

        // Child 1 is the docs crumb, so the click goes back one level to docs.
        crumbs(left).getChildAt(1).performClick();
        awaitNames(left, "..", "empty", "old report.md", "Report.TXT");
        assertEquals(View.GONE, emptyMessage(left).getVisibility());

        // Home still lists an up row because it has a parent folder.
        AppHost.tap(left, "..");
        awaitNames(left, "..", "docs", "music", "a.png", "b.txt");
        assertEquals(1, crumbs(left).getChildCount());

        // Written after the last listing, in a new folder, so typing the path opens a folder the
        // pane has not visited.
        FileOperationsTest.write(new File(home, "music/deep basin/tune.mp3"), "tune");
        SearchView search = (SearchView) left.getView().findViewById(R.id.search);
        search.setIconified(false);
        // Submitting an absolute folder path moves the pane to that folder instead of searching by
        // name.
        search.setQuery(new File(home, "music/deep basin").getPath(), true);
        awaitNames(left, "..", "tune.mp3");

        // Back retraces the history in order: from music/deep basin to home, then to docs, since
        // the jump was recorded after the ".." tap.
        activity.onBackPressed();
        awaitNames(left, "..", "docs", "music", "a.png", "b.txt");
        activity.onBackPressed();
        awaitNames(left, "..", "empty", "old report.md", "Report.TXT");

        search.setIconified(false);
        search.setQuery("/", true);
        // The first folder below the root on home's path must be listed at "/", and the root lists
        // no up row.
        String top = home.toPath().getName(0).toString();
        AppHost.idleUntil(() -> names(left).contains(top) && !names(left).contains(".."));

        // Hidden files are off, so a hidden folder's child lists no up row: its one file isn't "empty".
        FileOperationsTest.write(new File(home, ".cfg/app/one.txt"), "1");
        search.setIconified(false);
        search.setQuery(new File(home, ".cfg/app").getPath(), true);
        awaitNames(left, "one.txt");
        assertEquals(View.GONE, emptyMessage(left).getVisibility());
    }

    @Test
    public void singleViewPagesSplitViewShowsBothAndTouchMovesFocus() throws Exception {
        // Page 0 is the current page at start, and its pane holds focus.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(left.getPanelFocus());
        // Paging right moves focus to the right pane and takes it from the left one.
        pager.pageRight();
        AppHost.idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(right.getPanelFocus());
        assertFalse(left.getPanelFocus());

        pager.pageLeft();
        // startDrag long-presses a.png twice to begin a drag; hovering over the right edge strip
        // then turns the page.
        android.content.ClipData clip = startDrag(left, "a.png", 3);
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, activity.findViewById(R.id.right_drag_area), 3, clip);
        // 500 ms of looper time lets the edge hover's delayed page turn run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(1, pager.getCurrentItem());
        // The drag is ended and the selection cleared, and the pager goes back to page 0 for the
        // next check.
        endDrag(clip);
        left.clearSelection();
        pager.pageLeft();
        View rightEdge = activity.findViewById(R.id.right_drag_area);
        // The drag leaves the edge and comes back before the first hover's time is up.
        rightEdge.dispatchDragEvent(edge(android.view.DragEvent.ACTION_DRAG_ENTERED));
        rightEdge.dispatchDragEvent(edge(android.view.DragEvent.ACTION_DRAG_EXITED));
        rightEdge.dispatchDragEvent(edge(android.view.DragEvent.ACTION_DRAG_ENTERED));
        // The page still turns within idleUntil's limit after the second entry.
        AppHost.idleUntil(() -> pager.getCurrentItem() == 1);

        shadowOf(activity).clickMenuItem(R.id.menu_split_view);
        AppHost.idle();
        assertTrue(activity.isSplitView());
        // In split view each page takes half the pager's width, so both panes show at once.
        assertEquals(0.5f, pager.getAdapter().getPageWidth(0), 0f);
        // The pager does not take a down touch in split view, leaving touches to the panes.
        assertFalse(pager.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0)));

        android.view.MotionEvent touch = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Touching the left pane's file view moves focus there; the left pane's right_shadow is
        // then invisible and the right pane's left_shadow visible.
        left.getFileView().dispatchTouchEvent(touch);
        assertTrue(left.getPanelFocus());
        assertFalse(right.getPanelFocus());
        assertEquals(View.INVISIBLE, left.getView().findViewById(R.id.right_shadow).getVisibility());
        assertEquals(View.VISIBLE, right.getView().findViewById(R.id.left_shadow).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_single_view);
        AppHost.idle();
        assertFalse(activity.isSplitView());
        // Back in single view each page takes the pager's full width.
        assertEquals(1f, pager.getAdapter().getPageWidth(0), 0f);
    }

    @Test
    public void sortByNameDateSizeAndType() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_sort_date);
        // Date order is newest first with folders still ahead of files: docs at 1.9e12 before
        // music at 1.8e12, and b.txt at 1.5e12 before a.png at 1.0e12.
        awaitNames(left, "..", "docs", "music", "b.txt", "a.png");
        shadowOf(activity).clickMenuItem(R.id.menu_sort_size);
        // Size order puts b.txt, 2 bytes, before a.png, 1 byte, with folders still first.
        awaitNames(left, "..", "docs", "music", "b.txt", "a.png");
        shadowOf(activity).clickMenuItem(R.id.menu_sort_type);
        // Type order lists a.png before b.txt.
        awaitNames(left, "..", "docs", "music", "a.png", "b.txt");
        shadowOf(activity).clickMenuItem(R.id.menu_sort_name);
        awaitNames(left, "..", "docs", "music", "a.png", "b.txt");
        // Checked without waiting: the right pane started in name order, so this shows it ends
        // there after the sort changes.
        assertEquals(Arrays.asList("..", "docs", "music", "a.png", "b.txt"), names(right));
    }

    @Test
    public void searchFindsNamesBelowTheFolderInAnyCase() throws Exception {
        SearchView search = (SearchView) left.getView().findViewById(R.id.search);
        search.setIconified(false);
        // A query that is not a path searches below the current folder, ignoring case, so "REPORT"
        // finds both report files in docs; containsAll allows other rows in the results.
        search.setQuery("REPORT", true);
        AppHost.idleUntil(() -> names(left).containsAll(Arrays.asList("Report.TXT", "old report.md")));
        TextView summary = (TextView) left.getView().findViewById(R.id.search_results);
        // The summary names the folder by its last segment, while the empty message at the end
        // gives the full path.
        assertEquals("Results for \"REPORT\" in " + home.getName(), summary.getText().toString());
        assertEquals(View.VISIBLE, left.getView().findViewById(R.id.search_results_panel).getVisibility());

        search.setIconified(false);
        search.setQuery("nothing-like-this", true);
        // A search with no hits has no rows to wait on, so the wait is on the empty message.
        AppHost.idleUntil(() -> emptyMessage(left).getVisibility() == View.VISIBLE);
        assertEquals("Nothing found in " + home.getPath(), emptyMessage(left).getText().toString());
    }

    @Test
    public void selectionShowsCountAllNoneAndSingleRowActions() throws Exception {
        // A long press starts the action mode with that row selected.
        AppHost.longPress(left, "a.png");
        android.view.ActionMode mode = AppHost.actionMode(left);
        TextView count = (TextView) mode.getCustomView().findViewById(R.id.action_selection_text);
        assertEquals("1 selected", count.getText().toString());
        // With one row selected, rename, info and share are all visible.
        assertTrue(mode.getMenu().findItem(R.id.menu_rename).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.menu_file_info).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.menu_item_share).isVisible());

        // While the action mode is on, a tap adds the row to the selection instead of opening it;
        // with two rows the single-row actions hide.
        AppHost.tap(left, "docs");
        assertEquals("2 selected", count.getText().toString());
        assertFalse(mode.getMenu().findItem(R.id.menu_rename).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.menu_file_info).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.menu_item_share).isVisible());

        View area = mode.getCustomView().findViewById(R.id.action_selection_area);
        // A touch on the selection area in the action mode's custom view opens a popup menu, read
        // back from the shadow.
        area.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        AppHost.idle();
        // Select all picks the 4 entries of home, docs, music, a.png and b.txt, without the up
        // row.
        assertEquals("4 selected", count.getText().toString());
        popup.getMenu().performIdentifierAction(R.id.menu_deselect_all, 0);
        AppHost.idle();
        // Clearing the selection ends the action mode, so actionMode gives null.
        assertNull(AppHost.actionMode(left));
    }

    /**
     * Edge events carry only an action; position, local state and clip data are left unset.
     */
    private static android.view.DragEvent edge(int action) {
        return org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).build();
    }

    /**
     * Builds an event at the centre of the view over, in window coordinates, and sends it from the
     * view root so the hierarchy routes it as a real drag would; clip data is attached only to
     * drops.
     */
    private void drag(int action, View over, Object localState, android.content.ClipData clip) {
        int[] location = new int[2];
        over.getLocationInWindow(location);
        android.view.DragEvent event = org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action)
            .setX(location[0] + over.getWidth() / 2f).setY(location[1] + over.getHeight() / 2f)
            .setLocalState(localState).setClipDescription(clip.getDescription())
            .setClipData(action == android.view.DragEvent.ACTION_DROP ? clip : null).build();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(event);
        AppHost.idle();
    }

    /** Long presses an already selected row, as a user starts a drag, and returns what it carries. */
    private android.content.ClipData startDrag(FilePaneFragment pane, String name, int localState) {
        // The first long press selects the row and starts the action mode; the second, on the now
        // selected row, starts the drag.
        AppHost.longPress(pane, name);
        AppHost.longPress(pane, name);
        // The clip carries the node's URI string as plain text, labelled with the row name.
        String uri = ((com.garlevia.filewrangler.model.FileModel) AppHost.row(pane, name).getTag()).getNode().getUriString();
        android.content.ClipData clip = android.content.ClipData.newPlainText(name, uri);
        // The start event goes to the decor view so every listening view in the window learns a
        // drag began.
        drag(android.view.DragEvent.ACTION_DRAG_STARTED, activity.getWindow().getDecorView(), localState, clip);
        return clip;
    }

    private void endDrag(android.content.ClipData clip) {
        drag(android.view.DragEvent.ACTION_DRAG_ENDED, activity.getWindow().getDecorView(), 3, clip);
    }

    @Test
    public void dragOntoTheOtherPaneAFolderRowAndTheQuickDraw() throws Exception {
        // Split view puts both panes on screen as drop targets.
        shadowOf(activity).clickMenuItem(R.id.menu_split_view);
        AppHost.tap(right, "music");
        android.content.ClipData clip = startDrag(left, "a.png", 3);
        // While the drag runs only the pane that is not its source shows the drop hint.
        assertEquals(View.VISIBLE, right.getView().findViewById(R.id.drop_here_message).getVisibility());
        assertEquals(View.GONE, left.getView().findViewById(R.id.drop_here_message).getVisibility());
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, AppHost.list(right), 3, clip);
        drag(android.view.DragEvent.ACTION_DROP, AppHost.list(right), 3, clip);
        endDrag(clip);
        // A drop on the other pane asks whether to move or copy; Move takes a.png out of home into
        // music.
        AppHost.choose(activity, "Move");
        // The wait is on the files themselves, because the service does the work on a worker
        // thread.
        AppHost.idleUntil(() -> new File(home, "music/a.png").exists() && !new File(home, "a.png").exists());

        clip = startDrag(left, "b.txt", 3);
        // A drop on a folder row in the source pane targets that folder; Copy leaves b.txt in home
        // for the next drag.
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, AppHost.row(left, "docs"), 3, clip);
        drag(android.view.DragEvent.ACTION_DROP, AppHost.row(left, "docs"), 3, clip);
        endDrag(clip);
        AppHost.choose(activity, "Copy");
        AppHost.idleUntil(() -> new File(home, "docs/b.txt").exists());

        AppHost.tap(right, "..");
        clip = startDrag(left, "b.txt", 3);
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, AppHost.row(right, "docs"), 3, clip);
        // Hovering over a folder row in the other pane for 1200 ms of looper time opens that
        // folder without a drop; its listing shows the b.txt copied earlier.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
        awaitNames(right, "..", "empty", "b.txt", "old report.md", "Report.TXT");
        // The drag ends with no drop, so nothing is moved or copied.
        endDrag(clip);

        // The home button opens the quick draw drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        FilePaneFragment quickDraw = AppHost.quickDraw(activity);
        clip = startDrag(left, "music", 3);
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, AppHost.list(quickDraw), 3, clip);
        drag(android.view.DragEvent.ACTION_DROP, AppHost.list(quickDraw), 3, clip);
        endDrag(clip);
        // Dropping a folder onto the quick draw adds it as a favorite and reports that with a
        // toast.
        assertEquals("music added to quick draw", ShadowToast.getTextOfLatestToast());
        AppHost.tap(left, "docs");
        // Dragging the favorite out of the quick draw onto the left pane, now in docs, copies the
        // folder with its contents into docs.
        clip = startDrag(quickDraw, "music", 2);
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, AppHost.list(left), 2, clip);
        drag(android.view.DragEvent.ACTION_DROP, AppHost.list(left), 2, clip);
        endDrag(clip);
        AppHost.choose(activity, "Copy");
        AppHost.idleUntil(() -> new File(home, "docs/music/song.mp3").exists());
    }

    /**
     * Makes the shadow package manager resolve ACTION_VIEW for that MIME type to one activity, so
     * the app finds a handler.
     */
    private void registerViewer(String mimeType) throws Exception {
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void openAFileWithItsAppAfterConfirmationOrAtOnce() throws Exception {
        AppHost.tap(left, "b.txt");
        // With no handler, a tap on a file shows a toast and starts nothing.
        assertEquals("No application available to open this file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        registerViewer("text/plain");
        AppHost.tap(left, "b.txt");
        android.app.AlertDialog confirm = AppHost.dialog(activity, "open_file_dialog");
        // With a handler, a confirmation names the file; checking do_not_show before Yes turns the
        // confirmation off for later opens.
        assertEquals("Open b.txt?", ((TextView) confirm.findViewById(R.id.open_message)).getText().toString());
        ((android.widget.CheckBox) confirm.findViewById(R.id.do_not_show)).setChecked(true);
        AppHost.press(confirm, android.content.DialogInterface.BUTTON_POSITIVE);
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, opened.getAction());
        // The view intent carries the file's URI and the type that matches the .txt file.
        assertEquals(android.net.Uri.fromFile(new File(home, "b.txt")), opened.getData());
        assertEquals("text/plain", opened.getType());

        AppHost.tap(left, "b.txt");
        // The next tap opens at once with no dialog, because the box was checked.
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void pickingForAnotherAppListsThatTypeAndReturnsTheFile() throws Exception {
        android.content.Intent pick = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
            .setType("image/*").setClass(activity, FileBrowserActivity.class);
        FileBrowserActivity picker = AppHost.start(pick).get();
        FilePaneFragment pane = AppHost.pane(picker, 0);
        // Folders and image files are listed while b.txt is left out, so the listing is filtered
        // by the requested type.
        AppHost.idleUntil(() -> names(pane).equals(Arrays.asList("..", "docs", "music", "a.png")));
        AppHost.tap(pane, "a.png");
        // A tap on a matching file ends the picker with RESULT_OK and the file's URI.
        assertTrue(picker.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(android.net.Uri.fromFile(new File(home, "a.png")), shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void infoOfAFileAndOfAFolderWithItsSizeCounted() throws Exception {
        AppHost.longPress(left, "b.txt");
        AppHost.action(left, R.id.menu_file_info);
        android.app.Dialog info = AppHost.dialog(activity, "node_info_dialog");
        assertEquals("b.txt", ((TextView) info.findViewById(R.id.name)).getText().toString());
        // b.txt holds 2 bytes.
        assertEquals("Size: 2B", ((TextView) info.findViewById(R.id.node_size)).getText().toString());
        assertEquals("Type: text/plain", ((TextView) info.findViewById(R.id.node_type)).getText().toString());
        assertEquals("Path: " + new File(home, "b.txt").getPath(), ((TextView) info.findViewById(R.id.node_path)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.node_modified)).getText().toString().startsWith("Modified: "));
        assertTrue(((TextView) info.findViewById(R.id.node_permissions)).getText().toString().startsWith("Permissions: "));
        info.findViewById(R.id.done).performClick();
        AppHost.idle();

        AppHost.tap(left, "b.txt");
        AppHost.longPress(left, "docs");
        // With docs alone selected the menu offers folder info.
        assertTrue(AppHost.actionMode(left).getMenu().findItem(R.id.menu_folder_info).isVisible());
        AppHost.action(left, R.id.menu_folder_info);
        android.app.Dialog folderInfo = AppHost.dialog(activity, "node_info_dialog");
        // docs has 3 items: Report.TXT, old report.md and the empty folder.
        assertEquals("Items: 3", ((TextView) folderInfo.findViewById(R.id.node_items)).getText().toString());
        assertEquals(View.GONE, folderInfo.findViewById(R.id.node_type).getVisibility());
        // The folder size arrives later, so it is awaited; 18 B is "report" at 6 bytes plus "older
        // report" at 12, with the empty folder adding nothing.
        AppHost.idleUntil(() -> ((TextView) folderInfo.findViewById(R.id.node_size)).getText().toString().equals("Size: 18B"));
    }

    @Test
    public void shareSendsOneOrSeveralFilesWithTheirCommonType() throws Exception {
        AppHost.longPress(left, "b.txt");
        android.view.MenuItem share = AppHost.actionMode(left).getMenu().findItem(R.id.menu_item_share);
        android.widget.ShareActionProvider provider = (android.widget.ShareActionProvider) share.getActionProvider();
        // One file is shared with ACTION_SEND, its own type and its URI as EXTRA_STREAM.
        android.content.Intent one = shareIntent(provider);
        assertEquals(android.content.Intent.ACTION_SEND, one.getAction());
        assertEquals("text/plain", one.getType());
        assertEquals(android.net.Uri.fromFile(new File(home, "b.txt")), one.getParcelableExtra(android.content.Intent.EXTRA_STREAM));

        AppHost.tap(left, "a.png");
        // With a.png added, two files of different types go out as SEND_MULTIPLE with the wildcard
        // type; the intent is read again because the selection change replaces it.
        android.content.Intent several = shareIntent(provider);
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("*/*", several.getType());
        assertEquals(2, several.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM).size());
    }

    /** The intent the provider hands a share target, as ActivityChooserModel holds it. */
    private static android.content.Intent shareIntent(android.widget.ShareActionProvider provider) throws Exception {
        // Both fields and ActivityChooserModel are private framework internals, reached by
        // reflection; the model is looked up by the provider's history file name.
        java.lang.reflect.Field file = android.widget.ShareActionProvider.class.getDeclaredField("mShareHistoryFileName");
        file.setAccessible(true);
        java.lang.reflect.Method get = Class.forName("android.widget.ActivityChooserModel")
            .getMethod("get", android.content.Context.class, String.class);
        Object model = get.invoke(null, org.robolectric.RuntimeEnvironment.getApplication(), file.get(provider));
        java.lang.reflect.Field intent = model.getClass().getDeclaredField("mIntent");
        intent.setAccessible(true);
        return (android.content.Intent) intent.get(model);
    }

    @Test
    public void quickDrawFavoritesBrowseAddRefuseDuplicatesReorderRemoveAndPersist() throws Exception {
        FilePaneFragment quickDraw = AppHost.quickDraw(activity);
        // The quick draw starts with seven default entries.
        assertEquals(Arrays.asList("Home", "Download", "Movies", "Music", "Podcasts", "Pictures", "DCIM"), names(quickDraw));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // From home's parent, the folder home is already a favorite, so adding it is refused with
        // a toast.
        AppHost.tap(left, "..");
        AppHost.longPress(left, "home");
        AppHost.action(left, R.id.menu_add_quickdraw);
        assertEquals("Already in quick draw", ShadowToast.getTextOfLatestToast());
        left.clearSelection();
        AppHost.tap(quickDraw, "Home");
        // Tapping a favorite moves the left pane to that folder.
        awaitNames(left, "..", "docs", "music", "a.png", "b.txt");

        AppHost.longPress(left, "music");
        AppHost.action(left, R.id.menu_add_quickdraw);
        assertEquals("music added to quick draw", ShadowToast.getTextOfLatestToast());
        AppHost.longPress(left, "music");
        AppHost.action(left, R.id.menu_add_quickdraw);
        // A second add of music is refused, and the list keeps one music entry at its end.
        assertEquals("Already in quick draw", ShadowToast.getTextOfLatestToast());
        awaitNames(quickDraw, "Home", "Download", "Movies", "Music", "Podcasts", "Pictures", "DCIM", "music");

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // 200 ms of looper time lets the drawer settle before its rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        View homeRow = AppHost.row(quickDraw, "Home");
        android.content.ClipData clip = startDrag(quickDraw, "music", 2);
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, homeRow, 2, clip);
        drag(android.view.DragEvent.ACTION_DROP, homeRow, 2, clip);
        endDrag(clip);
        // Dropping an entry onto another row moves it to that row's place, so music goes to the
        // top.
        awaitNames(quickDraw, "music", "Home", "Download", "Movies", "Music", "Podcasts", "Pictures", "DCIM");
        View movies = AppHost.row(quickDraw, "Movies");
        clip = startDrag(quickDraw, "Home", 2);
        drag(android.view.DragEvent.ACTION_DRAG_LOCATION, movies, 2, clip);
        drag(android.view.DragEvent.ACTION_DROP, movies, 2, clip);
        endDrag(clip);
        // Home dropped on Movies lands just before Movies: music, Home, Download, Movies becomes
        // music, Download, Home, Movies.
        awaitNames(quickDraw, "music", "Download", "Home", "Movies", "Music", "Podcasts", "Pictures", "DCIM");

        AppHost.longPress(quickDraw, "Download");
        AppHost.action(quickDraw, R.id.menu_delete);
        // Delete in the quick draw's action mode removes the Download entry from the list.
        awaitNames(quickDraw, "music", "Home", "Movies", "Music", "Podcasts", "Pictures", "DCIM");

        // The activity is destroyed and a new one started, which must show the reordered list, so
        // favorites outlast the activity.
        controller.pause().stop().destroy();
        FileBrowserActivity again = AppHost.start(AppHost.launcherIntent()).get();
        assertEquals(Arrays.asList("music", "Home", "Movies", "Music", "Podcasts", "Pictures", "DCIM"),
            names(AppHost.quickDraw(again)));
    }

    @Test
    public void filesMadeDeletedAndRenamedOutsideShowUpWithoutARefresh() throws Exception {
        FileOperationsTest.write(new File(home, "new.txt"), "new");
        // Files written, deleted or renamed outside the app show up in both panes with no refresh.
        awaitNames(left, "..", "docs", "music", "a.png", "b.txt", "new.txt");
        assertTrue(new File(home, "b.txt").delete());
        assertTrue(new File(home, "a.png").renameTo(new File(home, "c.png")));
        awaitNames(left, "..", "docs", "music", "c.png", "new.txt");
        awaitNames(right, "..", "docs", "music", "c.png", "new.txt");
    }

    @Test
    public void exitAndRecreationKeepSplitFocusClipboardAndBackHistory() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_split_view);
        AppHost.tap(right, "docs");
        AppHost.longPress(right, "empty");
        // Copy puts docs/empty on the app's clipboard.
        AppHost.action(right, R.id.menu_copy);

        // recreate goes through save and restore, as on rotation.
        controller.recreate();
        activity = controller.get();
        AppHost.idle();
        assertTrue(activity.isSplitView());
        FilePaneFragment newRight = AppHost.pane(activity, 1);
        // The right pane keeps focus after recreation.
        assertTrue(newRight.getPanelFocus());
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // A freshly built options menu offers paste, so the copied node survived recreation.
        assertNotNull(menu.findItem(R.id.menu_paste));
        activity.onBackPressed();
        // Back takes the right pane from docs to home, so its history survived as well.
        awaitNames(newRight, "..", "docs", "music", "a.png", "b.txt");

        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        // Exit finishes the activity.
        assertTrue(activity.isFinishing());
    }

    private static android.graphics.drawable.Drawable icon(View row) {
        return ((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageRowsGetThumbnailsCachedInMemoryAndOnDiskUnlessTurnedOff() throws Exception {
        // A PNG from the app's resources, copied into docs, gives the thumbnail code a real image
        // to decode.
        java.nio.file.Files.copy(new File("src/main/res/drawable/fw_detail_folder.png").toPath(),
            new File(home, "docs/photo.png").toPath());
        AppHost.tap(left, "docs");
        // Waits until the placeholder AsyncDrawable is replaced by a bitmap 96 pixels wide.
        AppHost.idleUntil(() -> {
            android.graphics.drawable.Drawable icon = icon(AppHost.row(left, "photo.png"));
            return !(icon instanceof com.garlevia.filewrangler.icons.AsyncDrawable)
                && ((android.graphics.drawable.BitmapDrawable) icon).getBitmap().getWidth() == 96;
        });
        File[] cached = new File(activity.getCacheDir(), "thumbnails").listFiles();
        // The thumbnails cache folder holds a file besides the journal, so the thumbnail was
        // written to disk.
        assertTrue(Arrays.stream(cached).anyMatch(f -> !f.getName().startsWith("journal")));

        AppHost.tap(left, "..");
        AppHost.tap(left, "docs");
        // After leaving and coming back, the row shows the 96-pixel bitmap at once with no
        // placeholder, so it was served from memory.
        android.graphics.drawable.Drawable fromMemory = icon(AppHost.row(left, "photo.png"));
        assertFalse(fromMemory instanceof com.garlevia.filewrangler.icons.AsyncDrawable);
        assertEquals(96, ((android.graphics.drawable.BitmapDrawable) fromMemory).getBitmap().getWidth());

        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean("show_thumbnail_preferences", false).commit();
        // Turning thumbnails off in preferences changes the row to a 48-pixel-wide icon without
        // reopening the folder.
        AppHost.idleUntil(() -> ((android.graphics.drawable.BitmapDrawable) icon(AppHost.row(left, "photo.png")))
            .getBitmap().getWidth() == 48);
    }
}
