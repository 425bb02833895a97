/*
 * Runs a two-pane file browser in which a ViewPager holds the file pane fragments and either pages
 * between them at full width or shows both side by side at half width, next to a quick-draw
 * favorites pane. Panes register themselves through registerFilePane and then report focus,
 * selection, navigation, drag and clipboard events back here. The activity keeps the focused pane
 * index, a back stack of browse records and a clipboard of files, and saves them to the instance
 * Bundle. It sends every file action to a retained FileOperationManager fragment and shows the
 * dialogs that collect user input for those actions.
 */
package com.garlevia.filewrangler;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garlevia.filewrangler.adapter.PanePagerAdapter;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.file.LocalFile;
import com.garlevia.filewrangler.file.Search;
import com.garlevia.filewrangler.fragment.FilePaneChangeListener;
import com.garlevia.filewrangler.fragment.FilePaneFragment;
import com.garlevia.filewrangler.fragment.LeftFilePaneFragment;
import com.garlevia.filewrangler.fragment.QuickDrawPaneFragment;
import com.garlevia.filewrangler.fragment.dialog.CompressOperationDialog;
import com.garlevia.filewrangler.fragment.dialog.DeleteConfirmationDialog;
import com.garlevia.filewrangler.fragment.dialog.FileOperationDialogListener;
import com.garlevia.filewrangler.fragment.dialog.FirstRunDialog;
import com.garlevia.filewrangler.fragment.dialog.NodeInfoDialog;
import com.garlevia.filewrangler.fragment.dialog.OpenFileDialog;
import com.garlevia.filewrangler.model.BrowseRecord;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.model.FileModelCollection;
import com.garlevia.filewrangler.operation.FileOperationManager;
import com.garlevia.filewrangler.operation.ParcelableNodeData;
import com.garlevia.filewrangler.util.FileIntents;
import com.garlevia.filewrangler.widget.DragAreaIndicator;
import com.garlevia.filewrangler.widget.SlideView;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.viewpager.ViewPager;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;
import roboguice.inject.InjectView;

/**
 * RoboGuice inflates this layout, and the InjectView and InjectFragment fields below are bound
 * from it, so they can be used once super.onCreate has returned.
 */
@ContentView(R.layout.main)
public class FileBrowserActivity extends RoboFragmentActivity implements FilePaneChangeListener, FileOperationDialogListener {
    /**
     * These tags name dialogs in the support FragmentManager; FILE_OPERATION_FRAGMENT_TAG is also
     * how initOperationManager finds the retained operation manager again after the activity is
     * recreated.
     */
    private static final String OPEN_FILE_DIALOG = "open_file_dialog";
    private static final String FILE_OPERATION_FRAGMENT_TAG = "file_operation_frag_tag";
    private static final String COMPRESS_OPERATION_DIALOG = "compress_operation_dialog";
    private static final String DELETE_CONFIRMATION_DIALOG = "delete_confirmation_dialog";
    private static final String FIRST_RUN_DIALOG = "first_run_dialog";
    private static final String NODE_INFO_DIALOG = "node_info_dialog";
    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreSettings.
     */
    private static final String BROWSE_RECORDS_KEY = "browser_records_key";
    private static final String SPLIT_SCREEN_KEY = "split_screen_key";
    private static final String CLIPBOARD_NODES_KEY = "clipboard_nodes_key";
    private static final String FOCUSED_PANE_KEY = "focused_pane_key";
    /**
     * Initiator id used for paste; when a copy or move reports this id, onFileOperationStarted
     * empties the clipboard instead of clearing pane selections.
     */
    private static int ACTIVITY_ID = 321;
    @InjectView(R.id.left_drag_area)
    private DragAreaIndicator leftDragArea;
    @InjectView(R.id.right_drag_area)
    private DragAreaIndicator rightDragArea;
    @Inject private SharedPreferences sharedPreferences;
    /**
     * Filled in registration order, not by screen position; a pane's position comes only from its
     * type through getFilePanePosition.
     */
    private final List<FilePaneFragment> panes = new ArrayList<>();
    /**
     * Pushed by onBeforePaneNavigation before each pane navigation and popped by onBackPressed,
     * shared across both panes and told apart by fragment tag.
     */
    private final Stack<BrowseRecord> browseRecords = new Stack<>();
    /**
     * Replaced by a new list when a saved clipboard is restored; otherwise cleared and refilled in
     * place.
     */
    private List<File> clipBoardNodes = new ArrayList<>();
    /**
     * 0 is the left pane and 1 the right; restoreSettings resets any saved value above 1 to 0.
     */
    private int focusedPanePosition = 0;
    @InjectView(R.id.view_pager) private ViewPager viewPager;
    @InjectFragment(R.id.quick_draw) private QuickDrawPaneFragment quickDrawFragment;
    @Inject private Handler handler;
    private FileOperationManager fileOperationFragment;
    private boolean showFirstRunDialog = false;
    private boolean isSplitView = false;
    private boolean showSplitViewAction = true;
    private boolean isQuickDrawHideable = true;
    @Inject private PanePagerAdapter adapter;
    @Inject private Injector injector;
    @InjectView(R.id.dual_pane) private SlideView dualPaneView;

    @InjectView(R.id.page_indicator)
    private UnderlinePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFilePanes();
        setDefaultPreferences();
        restoreSettings(savedInstanceState);
        setConfigurationForDevice();
        initSideDragIndicators();
        initOperationManager();

        updateSplitView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if(extras != null && extras.containsKey("com.garlevia.filewrangler.fileOperation")) {
            int id = extras.getInt("com.garlevia.filewrangler.fileOperation");
            fileOperationFragment.restoreOperation(id);
        }
    }

    /**
     * Reads layout behaviour from orientation-specific boolean resources, so portrait and
     * landscape can differ in whether quick draw can hide and whether split view is on.
     */
    private void setConfigurationForDevice() {
        Resources res = getResources();

        boolean isPortrait = false;
        if(res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            isPortrait = true;

        showSplitViewAction = res.getBoolean(R.bool.isSplitViewToggleable);
        isQuickDrawHideable = isPortrait ? res.getBoolean(R.bool.isQuickDrawHideablePortrait): res.getBoolean(R.bool.isQuickDrawHideableLandscape);

        // When split view can be toggled, the value restored from the Bundle is kept; otherwise
        // the resource default for the current orientation replaces it.
        if(!showSplitViewAction) //Override split view if we can't toggle it
            isSplitView = isPortrait ? res.getBoolean(R.bool.isSplitViewDefaultPortrait): res.getBoolean(R.bool.isSplitViewDefaultLandscape);

        // The slide distance equals the quick draw width, cast from the float dimension to whole
        // pixels.
        int size = (int) getResources().getDimension(R.dimen.quick_draw_size);
        dualPaneView.setSlide(size);

        // A hideable quick draw gets an up button in the action bar, which onOptionsItemSelected
        // handles by sliding it into view; a fixed one instead places the dual pane to the right
        // of it so both stay visible.
        if(isQuickDrawHideable) {
            ActionBar bar = getActionBar();

            if(bar != null) {
                bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
            }
        } else {
            RelativeLayout.LayoutParams lytParams = (RelativeLayout.LayoutParams)dualPaneView.getLayoutParams();
            lytParams.addRule(RelativeLayout.RIGHT_OF, R.id.quick_draw);
        }

    }

    /**
     * LeftFilePaneFragment maps to 0 and any other pane type to 1, which matches the two-value
     * range of focusedPanePosition.
     */
    private int getFilePanePosition(FilePaneFragment filePane) {
        if(filePane instanceof LeftFilePaneFragment) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * A null Bundle or a missing key leaves the field defaults in place; browse records are added
     * in their saved order so the same record is on top of the stack as before.
     */
    private void restoreSettings(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BROWSE_RECORDS_KEY)) {
                Parcelable[] records = savedInstanceState.getParcelableArray(BROWSE_RECORDS_KEY);

                for (Parcelable rec : records) {
                    browseRecords.add((BrowseRecord) rec);
                }
            }
            if (savedInstanceState.containsKey(SPLIT_SCREEN_KEY)) {
                isSplitView = savedInstanceState.getBoolean(SPLIT_SCREEN_KEY);
            }
            if (savedInstanceState.containsKey(CLIPBOARD_NODES_KEY)) {
                clipBoardNodes = File.getNodesFromUris(savedInstanceState.getStringArrayList(CLIPBOARD_NODES_KEY));
            }
            if(savedInstanceState.containsKey(FOCUSED_PANE_KEY)) {
                focusedPanePosition = savedInstanceState.getInt(FOCUSED_PANE_KEY);
            }
        }

        if(focusedPanePosition >1) {
            focusedPanePosition = 0; //Check upper bounds
        }
    }

    private void setDefaultPreferences() {
        // With readAgain set to true the defaults from the preferences XML are applied again;
        // afterwards the field is set to the default SharedPreferences instance.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String homePath = sharedPreferences.getString("home_path_preference", "");

        // An empty home path is replaced with the external storage root; commit writes it
        // synchronously.
        if(homePath.isEmpty()) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("home_path_preference", Environment.getExternalStorageDirectory().getAbsolutePath());
            edit.commit();
        }

        // first_run defaults to true; it is only read here, and onStart shows the dialog based on
        // it.
        showFirstRunDialog = sharedPreferences.getBoolean("first_run", true);
    }

    /**
     * During a drag, hovering over an edge area pages toward that side after a timeout;
     * onHoverStart returns false in split view, where both panes are already on screen, or when
     * the pager cannot move that way.
     */
    private void initSideDragIndicators() {
        leftDragArea.setCallback(new DragAreaIndicator.Callback() {
            @Override
            public void onHoverTimeout() {
                if(viewPager != null)   // Switch panes after short delay
                    viewPager.pageLeft();
            }

            @Override
            public boolean onHoverStart() {
                if (viewPager != null && !isSplitView) {
                    return viewPager.canPageLeft();
                }
                return false;
            }

            @Override
            public boolean onDragStarted(DragEvent event) {
                return true; //Always accept the starting of a drag
            }
        });

        rightDragArea.setCallback(new DragAreaIndicator.Callback() {
            @Override
            public void onHoverTimeout() {
                if(viewPager != null)  //Switch panes after short delay
                    viewPager.pageRight();
            }

            @Override
            public boolean onHoverStart() {
                if(viewPager != null && !isSplitView) {
                    return viewPager.canPageRight();
                }

                return false;
            }

            @Override
            public boolean onDragStarted(DragEvent event) {
                return true; //Always accept the starting of a drag
            }
        });
    }

    /**
     * An offscreen limit of 1 keeps the neighbouring page alive, so with two panes both fragments
     * stay created and registered.
     */
    private void initFilePanes() {
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0, false);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setCurrentItem(focusedPanePosition);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Not implemented
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to a page makes that page's pane the focused one and takes focus from
                // every other registered pane.
                focusedPanePosition = position;

                for(FilePaneFragment pane : panes) {
                    if(getFilePanePosition(pane) == focusedPanePosition)
                        pane.setPanelFocus(true);
                    else
                        pane.setPanelFocus(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Not implemented
            }
        });

    }

    @Override
    public void registerFilePane(FilePaneFragment filePane) {
        panes.add(filePane);
    }

    /**
     * The manager fragment is looked up by tag so that one already in the FragmentManager is
     * reused after recreation; a new one is only added when none is found, and the commit runs
     * asynchronously.
     */
    private void initOperationManager() {
        FragmentManager fragMgr = getSupportFragmentManager();  //Retaining file operation fragment
        fileOperationFragment = (FileOperationManager) fragMgr.findFragmentByTag(FILE_OPERATION_FRAGMENT_TAG);

        if (fileOperationFragment == null) {
            fileOperationFragment = new FileOperationManager();
            FragmentTransaction trans = fragMgr.beginTransaction();
            trans.add(fileOperationFragment, FILE_OPERATION_FRAGMENT_TAG);
            trans.commit();
        }

        // A launching intent carrying an operation id asks the manager to restore that operation.
        Bundle extras = getIntent().getExtras(); //Restore an operation requested by the launching intent

        if(extras != null && extras.containsKey("com.garlevia.filewrangler.fileOperation")) {
            int id = extras.getInt("com.garlevia.filewrangler.fileOperation");
            fileOperationFragment.restoreOperation(id);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SPLIT_SCREEN_KEY, isSplitView);
        BrowseRecord[] recordsArray = new BrowseRecord[browseRecords.size()];
        recordsArray = browseRecords.toArray(recordsArray);
        outState.putParcelableArray(BROWSE_RECORDS_KEY, recordsArray);

        if(clipBoardNodes != null && !clipBoardNodes.isEmpty()) {
            outState.putStringArrayList(CLIPBOARD_NODES_KEY, File.getNodeUris(clipBoardNodes));
        }

        outState.putInt(FOCUSED_PANE_KEY, focusedPanePosition);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        fileOperationFragment.restoreLastOperation();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSplitView();

        if(showFirstRunDialog) {
            showFirstRunDialog = false; //Immediately set false
            FirstRunDialog firstRunDialog = new FirstRunDialog();
            firstRunDialog.show(getSupportFragmentManager(), FIRST_RUN_DIALOG);
        }
    }

    @Override
    public void onBackPressed() {
        if(!browseRecords.isEmpty()) {
            BrowseRecord record = browseRecords.pop();

            for(FilePaneFragment pane : panes) {
                if(record.getTag().equals(pane.getTag())) {
                    pane.restoreFromBrowseRecord(record);
                    return;
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(showSplitViewAction) {
            if(isSplitView)
                menu.removeItem(R.id.menu_split_view);
            else
                menu.removeItem(R.id.menu_single_view);
        } else {
            menu.removeItem(R.id.menu_split_view);
            menu.removeItem(R.id.menu_single_view);
        }

        // A Search result is not a real directory, so New folder is hidden there and also when no
        // pane exists.
        if(getFocusedPane() == null || getFocusedPane().getCurrentDirectory() instanceof Search) {
            menu.removeItem(R.id.menu_new_folder);
        }

        if(clipBoardNodes.isEmpty()) {
            menu.removeItem(R.id.menu_paste);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button slides the dual pane aside to reveal quick draw; onNavigation slides it
        // back.
        if(item.getItemId() == android.R.id.home) {
            dualPaneView.slide(true);
        } else if(item.getItemId() == R.id.menu_split_view) {
            isSplitView = true;
            updateSplitView();
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.menu_paste) {
            // Paste passes ACTIVITY_ID as the initiator, so when the resulting copy or move
            // starts, onFileOperationStarted empties the clipboard.
            startFileOperation(clipBoardNodes, getFocusedPane().getCurrentDirectory(), ACTIVITY_ID);
        } else if(item.getItemId() == R.id.menu_single_view) {
            isSplitView = false;
            updateSplitView();
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.menu_sort_date) {
            getFocusedPane().setSortType(FileModelCollection.SortType.Date);
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.menu_sort_size) {
            getFocusedPane().setSortType(FileModelCollection.SortType.Size);
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.menu_sort_name) {
            getFocusedPane().setSortType(FileModelCollection.SortType.Name);
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.menu_sort_type) {
            getFocusedPane().setSortType(FileModelCollection.SortType.Type);
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.menu_new_folder) {
            createFolder(getFocusedPane().getCurrentDirectory());
        } else if(item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if(item.getItemId() == R.id.menu_exit) {
            finish();
        } else {
            super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void startZipCompressOperation(ArrayList<String> nodes, String targetNode, String archiveName) {
        fileOperationFragment.startZipCompressOperation(nodes, targetNode, archiveName);
        onFileOperationStarted(-1);
    }

    @Override
    public void startTarGzCompressOperation(ArrayList<String> nodes, String targetNode, String archiveName) {
        fileOperationFragment.startTarGzCompressOperation(nodes, targetNode, archiveName);
        onFileOperationStarted(-1);
    }

    /**
     * The first node's name becomes the suggested archive name, so nodes must contain at least one
     * file.
     */
    public void showCompressOperation(List<File> nodes, File targetDirectory) {
        CompressOperationDialog compressDialog = CompressOperationDialog.newInstance(File.getNodeUris(nodes), targetDirectory.getUriString(), nodes.get(0).getName());
        compressDialog.show(getSupportFragmentManager(), COMPRESS_OPERATION_DIALOG);
    }

    @Override
    public void onNavigation(File node, int id) {
        if(isQuickDrawHideable) {
            if(dualPaneView.isSlid())
                dualPaneView.slide(false);
        }

        getFocusedPane().browseTo(node);
        invalidateOptionsMenu();
    }

    @Override
    public void onDragStarted(File node) {
        for(FilePaneFragment pane : panes) {
            pane.onStartedDragAndDrop(node);
        }
    }

    @Override
    public void onDragStopped() {
        for(FilePaneFragment pane : panes) {
            pane.onFinishedDragAndDrop();
        }
    }

    @Override
    public void onPanelRequestFocus(FilePaneFragment focusedPane) {
        int pos = getFilePanePosition(focusedPane);
        if(pos != focusedPanePosition) {

            for(FilePaneFragment pane : panes) { //Clear focus from all other panes
                if(pane != focusedPane)
                    pane.setPanelFocus(false);
            }

            focusedPane.setPanelFocus(true);
            focusedPanePosition = pos;

            if(isSplitView)
                pageIndicator.setCurrentItem(focusedPanePosition);

            invalidateOptionsMenu();
        }

    }

    @Override
    public void onHasSelection(FilePaneFragment paneWithSelection) {
        for(FilePaneFragment pane : panes) {
            if(pane != paneWithSelection)
                pane.clearSelection();
        }
    }

    @Override
    public void onBeforePaneNavigation(FilePaneFragment pane) {
        browseRecords.add(new BrowseRecord(pane.getTag(), pane.getCurrentDirectory().getUriString(), pane.getPanePosition()));
    }

    @Override
    public void onAddClipboardRequest(List<File> nodes) {
        clipBoardNodes.clear();
        clipBoardNodes.addAll(nodes);
        invalidateOptionsMenu();
        String message = getString(R.string.items_added_clipboard, nodes.size());
        showToast(message);
    }

    @Override
    public void startFileOperation(List<File> nodes, File node, int initiatorId) {
        fileOperationFragment.startFileOperation(nodes, node, initiatorId);
    }

    @Override
    public void showDeleteConfirmation(List<File> nodes) {
        DeleteConfirmationDialog dialog = DeleteConfirmationDialog.newInstance(File.getNodeUris(nodes));
        dialog.show(getSupportFragmentManager(), DELETE_CONFIRMATION_DIALOG);
    }

    /**
     * Paths are URI strings; starting the delete clears selections through the -1 id.
     */
    public void deleteFiles(ArrayList<String> nodes) {
        fileOperationFragment.delete(nodes);
        onFileOperationStarted(-1);
    }

    public boolean isSplitView() {
        return isSplitView;
    }

    @Override
    public void createFolder(File location) {
        fileOperationFragment.createFolder(location);
    }

    @Override
    public void rename(File node) {
        fileOperationFragment.startRename(node);
    }

    @Override
    public void onMinimizeOperation(int operationId) {
        fileOperationFragment.minimizeOperation(operationId);
    }

    @Override
    public void onCancelOperation(int operationId) {
        fileOperationFragment.cancelOperation(operationId);
    }

    @Override
    public void onCancelRename(Integer operationId) {
        fileOperationFragment.cancelRenameOperation(operationId);
    }

    @Override
    public void onRenameNode(Integer operationId, String absolutePath, String rename) {
        fileOperationFragment.rename(operationId, absolutePath, rename);
    }

    @Override
    public void onResolveCollision(int operationId, int resolution, ParcelableNodeData source,
            ParcelableNodeData target, boolean useForAll) {
        fileOperationFragment.resolveCollision(operationId, resolution, source, target, useForAll);
    }

    @Override
    public void onCreateNewFolder(Integer operationId, String parentNode, String folderName) {
        fileOperationFragment.createFolder(operationId, parentNode, folderName);
    }

    @Override
    public void onCancelNewFolder(Integer operationId) {
        fileOperationFragment.cancelNewFolderOperation(operationId);
    }

    @Override
    public void onStartCopyOperation(ArrayList<String> nodes, String target, int initiatorId) {
        fileOperationFragment.copy(nodes, target);
        onFileOperationStarted(initiatorId);
    }

    @Override
    public void onStartMoveOperation(ArrayList<String> nodes, String target, int initiatorId) {
        fileOperationFragment.move(nodes, target);
        onFileOperationStarted(initiatorId);
    }


    public void showNodeInfo(File node) {
        // A null node is ignored and no dialog is shown.
        if(node != null) {
            String targetNode = node.getUriString();
            NodeInfoDialog dialog = NodeInfoDialog.newInstance(targetNode, injector);
            dialog.show(getSupportFragmentManager(), NODE_INFO_DIALOG);
        }
    }

    @Override
    public void openFile(File node, boolean showConfirmation) {
        if(Intent.ACTION_GET_CONTENT.toString().equals(getIntent().getAction())) {  //In call for file
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(((LocalFile) node).getFile()));
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Intent intent = FileIntents.getIntent(node, this);

            // Archives always go through the dialog, even without a handler intent; other files
            // use it only when confirmation is asked for and a handler intent exists.
            if((showConfirmation && intent != null) || node.isArchive()) {
                OpenFileDialog dialog = OpenFileDialog.newInstance(node, intent);
                dialog.show(getSupportFragmentManager(), OPEN_FILE_DIALOG);
            } else if(intent != null) {
                startActivity(intent);
            } else {
                showToast(getString(R.string.application_not_available));
            }
        }
    }

    @Override
    public void startExtract(String sourcePath) {
        fileOperationFragment.startExtractOperation(sourcePath);
    }

    /**
     * With id equal to ACTIVITY_ID (a paste) the clipboard is emptied and the Paste item removed;
     * any other id, for example -1 from compress or delete, clears selections in every pane.
     */
    private void onFileOperationStarted(int id) {
        if(id == ACTIVITY_ID) {
            clipBoardNodes.clear();
            invalidateOptionsMenu();
        } else {
            for(FilePaneFragment pane : panes) {
                pane.clearSelection();
            }
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the pane whose type matches focusedPanePosition. If focus is 1 but only the left
     * pane has registered, the first registered pane is returned instead; with no panes the result
     * is null.
     */
    private FilePaneFragment getFocusedPane() {
        if(!panes.isEmpty()) {
            for(FilePaneFragment pane: panes) {
                if(focusedPanePosition == getFilePanePosition(pane))
                    return pane;
            }

            return panes.get(0);    //Default to the first panel
        }

        return null;
    }

    /**
     * Split view jumps to the focused page, halves the page width and turns off swiping so both
     * panes show together; single view uses full-width pages and re-enables swiping.
     */
    private void updateSplitView() {
        if(isSplitView) {
            viewPager.setCurrentItem(focusedPanePosition, false);
            adapter.setPageWidth(.5f);
            viewPager.setPagingEnabled(false);
        } else {
            adapter.setPageWidth(1);
            viewPager.setPagingEnabled(true);
        }
    }

    @Override
    public void onQuickDrawItemsAdded(List<FileModel> nodes) {
        onFileOperationStarted(-1);

        if(nodes.size() == 1) {
            String message = getString(R.string.item_added_to_quickdraw, nodes.get(0).getNodeName(this));
            showToast(message);
        } else if(nodes.size() > 1) {
            String message = getString(R.string.items_added_to_quickdraw, nodes.size());
            showToast(message);
        }
    }

    @Override
    public void onQuickDrawItemsFailed() {
        showToast(getString(R.string.item_failed_to_add_quickdraw));
    }

    /**
     * Selections are cleared before the favorites are handed to quick draw, and nothing is added
     * when that fragment is absent.
     */
    public void addToFavorites(List<File> nodes) {
        onFileOperationStarted(-1);

        if(quickDrawFragment != null)
            quickDrawFragment.addFavorites(nodes, null);
    }

    public void removeFavorites(List<File> nodes) {
        if(quickDrawFragment != null)
            quickDrawFragment.removeFavorites(nodes);
    }

    public boolean shouldShowSplitViewAction() {
        return showSplitViewAction;
    }

    /**
     * Requires a registered pane, since getFocusedPane returns null when there are none.
     */
    public void snapFocusedPaneToUri(String uri) {
        getFocusedPane().snapTo(uri);
    }
}
