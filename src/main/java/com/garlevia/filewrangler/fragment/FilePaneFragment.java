package com.garlevia.filewrangler.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.adapter.FileModelAdapter;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.file.Search;
import com.garlevia.filewrangler.icons.IconUtility;
import com.garlevia.filewrangler.model.BreadCrumb;
import com.garlevia.filewrangler.model.BrowseRecord;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.model.FileModelCollection;
import com.garlevia.filewrangler.model.FilePaneModel;
import com.garlevia.filewrangler.widget.DragShadowBuilder;
import com.garlevia.filewrangler.widget.FilePaneView;
import com.garlevia.filewrangler.widget.FileViewDragListener;
import com.garlevia.filewrangler.widget.NavigationBarView;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Handles displaying contents of a single directory. This can be incorporated into a larger
 * file-browser, such as a dual panel interface, or a single pane interface.
 */
public class FilePaneFragment extends RoboFragment
        implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, FileViewDragListener,
                        FilePaneModel.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Drag states are bit flags so they can be ORed together; keep each a distinct power of two. A
     * drag started here carries 1 | 2 = 3.
     */
    public static final int FILE_PANE_DRAG = 1;
    public static final int QUICK_DRAW_DRAG = 2;

    private FilePaneActionModeController actionModeController;

    @InjectView(R.id.file_pane_view)
    private FilePaneView fileView;
    private FileModelAdapter adapter;
    private FilePaneModel model;

    @Inject
    IconUtility iconUtility;

    @Inject
    SharedPreferences sharedPreferences;

    @Nullable
    @InjectView(R.id.nav_bar_view)
    private NavigationBarView navBarView;

    @Nullable
    @InjectView(R.id.left_shadow)
    private View leftShadow;

    @Nullable
    @InjectView(R.id.right_shadow)
    private View rightShadow;

	/**
     * This holds the position in the list where this fragment should restore it's position to.
     */
    private int detachedItemPosition = 0;

    /**
     * When this fragment is navigated to a specific directory, this holds any position in the list
     * that it should jump to once the directory has refreshed.
     */
    private int jumpPosition;

    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     * snapTo uses it for its delayed retry.
     */
    private final Handler handler = new Handler();

    private File dragParentFolder;

    private boolean showOpenConfirmation;

    private boolean isSelectionEnabled;

    protected boolean isPanelFocused = false;

    protected FilePaneChangeListener listener;

    /**
     * jumpPosition starts at 0, so the first directory load jumps to the top. After that, -1 means
     * no pending jump.
     */
    public FilePaneFragment(){
        super();

        this.detachedItemPosition = 0;

        this.adapter = null;

        this.jumpPosition = 0;

        this.showOpenConfirmation = true;

        this.isSelectionEnabled = true;
    }

    public void setModel(FilePaneModel model){
        this.model = model;
    }

    public void enableSelection(boolean enabled){
        this.isSelectionEnabled = enabled;
    }

    /**
     * Hops to the UI thread before touching navBarView, so this can be called from a search worker
     * thread.
     */
    public void onSearchFinished(){
        Activity activity = getActivity();
        if(navBarView != null && activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navBarView.searchFinished();
                }
            });

        }
    }

    public void onSearchResults(String query, String directory) {
        Activity activity = getActivity();
        if(navBarView != null && activity != null){
            navBarView.showSearchResults(query, directory, activity);
        }
    }

    public void onSearchExceedsMaxResults() {
        // A search that ends after the pane has left its activity has no one to warn.
        final Activity activity = getActivity();
        if(activity == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String resultWarning = activity.getString(R.string.search_exceeds_max, Search.MAX_RESULTS);
                Toast.makeText(activity, resultWarning, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onBreadCrumbsChanged(List<BreadCrumb> crumbs) {
        Activity activity = getActivity();
        if(navBarView != null && activity != null){
            navBarView.showBreadCrumbs(crumbs, activity);
        }
    }

    public void onPendingQuery(CharSequence query) {
        if(navBarView != null){
            navBarView.showSearchQuery(query);
        }
    }

    public void onFinishedDragAndDrop() {
        dragParentFolder = null;
        updateDropHereVisibility();
    }

    public boolean getPanelFocus() {
        return isPanelFocused;
    }

    public FilePaneView getFileView() {
        return fileView;
    }

    public void onStart(){
        super.onStart();

        // A model with no directory falls back to the home path from preferences. This runs before
        // anything reads getCurrentDirectory.
        if(getModel().getDirectory() == null){
            getModel().setCurrentDirectory(getHomeDirectory());
        }
    }

    public void onStartedDragAndDrop(File parentFolder) {
        dragParentFolder = parentFolder;
        updateDropHereVisibility();
    }

    public void setSortType(FileModelCollection.SortType sortType) {
        getModel().setSortType(sortType);
    }

    public void setPanelFocus(boolean isFocused) {
        this.isPanelFocused = isFocused;

        if(!isFocused && navBarView != null){
            navBarView.hideSearch();
        }

        updateShadows();
    }

    protected void updateShadows(){}

    /**
     * Called when this file pane requests focus. A panel can gain focus when it is touched, or
     * has obtained focus due to a drag to this pane.
     */
    protected void onRequestFocus(){
        if(listener != null){
            listener.onPanelRequestFocus(this);
        }
    }

    /**
     * @param node directory to change to.
     */
    public void browseTo(File node) {
        browseTo(node, 0, true);
    }

    /**
     * Null or non-existent nodes are ignored silently. Focus is requested for both directories and
     * files.
     */
    private void browseTo(File node, int position, boolean notifyBeforeNavigate) {
        if(node == null || !node.exists()){
            return;
        }

        onRequestFocus();

        if(node.isDirectory()){

            // Restoring from a BrowseRecord passes false, so the listener is not told about that
            // navigation beforehand.
            if(notifyBeforeNavigate){
                listener.onBeforePaneNavigation(this);
            }

            // Set before the model changes directory, so the onNodesRefreshed that follows picks
            // up this position.
            jumpPosition = position;
            // The progress indicator is hidden again in onNodesRefreshed.
            fileView.showProgress();

            getModel().setCurrentDirectory(node);

            //menu items need to change depending on context
            getActivity().invalidateOptionsMenu();
        }
        else{
            //open files with an external app
            listener.openFile(node, showOpenConfirmation);
        }
    }

    /**
     * Set the visibility of the left shadow. This shadow overlays the main content and is used
     * when a panel is inactive. It is used to visually separate active and inactive panels.
     * Not all layouts may utilise a left shadow in which case this function will have no effect.
     * @param visibility {@link View#VISIBLE} or {@link View#INVISIBLE} etc.
     */
    protected void setLeftShadowVisibility(int visibility) {
        if(leftShadow != null){
            leftShadow.setVisibility(visibility);
        }
    }

    /**
     * Set the visibility of the right shadow. This shadow overlays the main content and is used
     * when a panel is inactive. It is used to visually separate active and inactive panels.
     * Not all layouts may utilise a right shadow in which case this function will have no effect.
     * @param visibility {@link View#VISIBLE} or {@link View#INVISIBLE} etc.
     */
    protected void setRightShadowVisibility(int visibility) {
        if(rightShadow != null){
            rightShadow.setVisibility(visibility);
        }
    }

    public void clearSelection() {
        getModel().clearSelection();

        onSelectionChanged();
    }

    /**
     * Assumes the model has a directory. onStart sets one when it is missing.
     */
    public File getCurrentDirectory() {
        return getModel().getDirectory().getNode();
    }

    /**
     * Request focus for this pane whenever the file view is touched.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onViewCreated, so this replaces the touch listener set in
        // initFileView. Returning false lets the list still handle the touch.
        fileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                onRequestFocus();
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            // The host activity must implement FilePaneChangeListener. The cast failure is
            // rethrown with the activity's name in the message.
            listener = (FilePaneChangeListener) activity;
            registerFilePane();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDirectoryChangeListener");
        }

        //if we get passed an intent with type, then set the filter
        Intent activityIntent = activity.getIntent();
        // A GET_CONTENT request limits the listing to the intent's MIME type. getType may be null.
        if (activityIntent != null && activityIntent.getAction() != null){
            if(activityIntent.getAction().equals(Intent.ACTION_GET_CONTENT.toString())){
                getModel().setFilter(activity.getIntent().getType());
            }
        }
    }

    protected void registerFilePane() {
        listener.registerFilePane(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //don't destroy when device state changes, e.g., portrait to landscape, don't destroy this
        setRetainInstance(true);

        // With setRetainInstance(true), onCreate does not run again on rotation, so this listener
        // is registered once per instance.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // getModel creates a default model here if setModel was not called before onCreate.
        setShowHiddenFilesFromPreference(sharedPreferences, getModel());
        setShowOpenFileConfirmationFromPreference(sharedPreferences);

        // Falls back to the root path "/" when no home path is stored.
        getModel().setHomePath(sharedPreferences.getString("home_path_preference", "/"));

        //create action mode
        actionModeController = createActionModeController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getViewResource(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        initFileView();

        if(navBarView != null){
            navBarView.setOnNavBarListener(new NavigationBarView.NavBarListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    //if we detect it could be a node take us to it, otherwise submit query.
                    File node  = File.createNodeFromUri("file://" + Uri.encode(query, "/"));
                    if(node == null || !node.exists()){
                        browseTo(new Search(query, model.getDirectory().getNode()));
                    }
                    else {
                        browseTo(node);
                    }

                    return true;
                }

                @Override
                public void onBreadCrumbClick(BreadCrumb breadCrumb) {
                    browseTo(breadCrumb.getNode());
                }

                @Override
                public void onEnteredSearch() {
                    onRequestFocus();
                }
            });
        }

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                onRequestFocus();
                return false;
            }
        });
    }

    @Override
    public void onDestroy(){
        // Registered in onCreate; a destroyed pane no longer follows the settings.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        // Saved before the view is torn down. Since the instance is retained, initFileView
        // restores it when the view is rebuilt.
        detachedItemPosition = getPanePosition();

        super.onDestroyView();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The action mode is tied to this view, so it is closed when the pane pauses.
        getModel().onPause();

        if(actionModeController.isStarted()){
            actionModeController.stopActionMode();
        }

        if(navBarView != null){
            // The unsubmitted search text is stored in the model so it outlives the navigation bar
            // view.
            model.setPendingQuery(navBarView.getPendingQuery());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        getModel().onResume();
    }

    @Override
    public void onDragDropped(View view, int position, DragEvent event) {
        // A drop onto a directory row goes into that directory. Any other drop goes into the
        // current directory.
        if(view != null){
            FileModel model = (FileModel) view.getTag();
            if(model != null && model.isDirectory()){
                dropOnChildItem(event, model.getNode(), position);
                return;
            }
        }

        processListDrop(event);
    }

    @Override
    public void onDragEntered(){
        onRequestFocus();
    }

    @Override
    public void onDragFinished(DragEvent event) {
        listener.onDragStopped();
    }

    @Override
    public boolean onShouldHoverStart(View view){
        // Only directory rows start the hover timer. onHoverTimeout then browses into that
        // directory.
        FileModel model = (FileModel) view.getTag();
        return model != null && model.isDirectory();
    }

    /**
     * Check whether the drag state carried by the event matches the drop states that this
     * fragment can handle.
     */
    public boolean canHandleDrop(DragEvent event) {
        boolean canHandleDrop = false;

        //the local state object is set when the drag is started to indicate the type of drag,
        //e.g. whether this is a file pane drag, or a drag started from the quick draw
        Object localState = event.getLocalState();
        if(localState != null && (localState instanceof Integer)){
            int dragState = ((Integer) localState).intValue();

           // Accepts a drag of any kind this pane supports. With both kinds supported, drags
           // carrying FILE_PANE_DRAG or QUICK_DRAW_DRAG both pass.
           if((dragState & getDragAndDropState()) != 0){
               canHandleDrop = true;
           }
        }

        return canHandleDrop;
    }

    @Override
    public void onHoverTimeout(View view){
        FileModel model = (FileModel) view.getTag();

        if(model != null && model.isDirectory()){
            browseTo(model.getNode());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onRequestFocus();

        FileModel fileModel = (FileModel) view.getTag();

        if(fileModel != null){
            // While anything is selected, a click toggles selection instead of opening. The up
            // node always navigates.
            if(isSelectionEnabled && getModel().hasSelection() && !fileModel.isUpNode()){
                fileModel.setSelected(!fileModel.isSelected());
            }
            else{
                browseTo(fileModel.getNode());
            }

            onSelectionChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
                                   long id) {
        onRequestFocus();

        FileModel fileModel = (FileModel) view.getTag();

        // The up node cannot be selected or dragged. The method always returns true, so the long
        // press never also fires a click.
        if(fileModel != null && !fileModel.isUpNode()){
            if(!isSelectionEnabled){
                //press and hold then becomes the same as just a click.
                onItemClick(adapterView, view, position, id);
            }
            else{
                // The first long press selects the item. A long press on an item that is already
                // selected drags the whole selection.
                if(!fileModel.isSelected()){
                    fileModel.setSelected(true);
                    onSelectionChanged();
                }
                else{
                    //notify that a drag is starting
                    listener.onDragStarted(getCurrentDirectory());

                    // The local state is the boxed int from getDragAndDropState. canHandleDrop
                    // needs it to be an Integer.
                    view.startDrag(getSelectedNodesClipData(),
                            new DragShadowBuilder(getActivity(), view, getSelectedNodes().size()),
                            getDragAndDropState(),
                            0);
                }
            }
        }
        return true;
    }

    /**
     * Override this to indicate the drag states that this file list can support. The state is
     * passed as the local state of drags started here and matched in canHandleDrop.
     */
    protected int getDragAndDropState(){
        return FILE_PANE_DRAG | QUICK_DRAW_DRAG;
    }

    @Override
    public void onNodesRefreshed(final List<FileModel> nodes) {
        Activity activity = getActivity();
        // Refreshes that arrive while the fragment is detached are dropped, because there is no
        // activity to post to.
        if(activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(fileView != null){
                        fileView.setNodes(nodes);
                        fileView.hideProgress();

                        // Jumps only once per navigation. Resetting to -1 keeps later refreshes of
                        // the same directory at the user's scroll position.
                        if(jumpPosition != -1){
                            fileView.jumpToPosition(jumpPosition);

                            //reset jump position
                            jumpPosition = -1;
                        }

                        onCurrentNodesChanged();
                    }
                }
            });

        }
    }

    /**
     * Keys must match the ones read by the setters below. Only the changed setting is reapplied.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //if the default scroll speed is changed in prefs
        if(key.equals("scroll_speed_preference")){
            setAutoScrollSpeedFromPreference(sharedPreferences, fileView);
        }
        else if(key.equals("hover_time_preference")){
            setHoverTimeSpeedFromPreference(sharedPreferences, fileView);
        }
        else if(key.equals("show_hidden_files_preference")) {
            setShowHiddenFilesFromPreference(sharedPreferences, getModel());
        }
        else if(key.equals("home_path_preference")){
            String newPath = sharedPreferences.getString("home_path_preference", "/");
            model.setHomePath(newPath);
        }
        else if(key.equals("show_open_confirmation")){
           setShowOpenFileConfirmationFromPreference(sharedPreferences);
        }
        else if(key.equals("show_thumbnail_preferences")){
            setShowThumbnailsFromPreference(sharedPreferences, fileView);
        }
    }

    /**
     * Override this method to set the default action mode for this file list. This is used when
     * the user performs a long click on a list item.
     * @return a controller for the action mode for file list items.
     */
    protected FilePaneActionModeController createActionModeController() {
        return new FilePaneActionModeController();
    }

    /**
     * Handle dropping nodes onto a file in the list.
     */
    protected boolean dropOnChildItem(DragEvent event, File node, int position){
        // Only directories accept a drop onto a row. For anything else this returns false without
        // starting an operation.
        boolean handledDrop = false;
        if(node != null && canNodeProcessDrag(node, position)){
            processDrop(event, node);
            handledDrop = true;
        }

        return handledDrop;
    }

    /**
     * Override this to display a preview thumbnail with the file preview item.
     * @return resource id for layout of file listing item.
     */
    protected int getItemLayoutResource() {
        return R.layout.file_list_item;
    }

    /**
     * This is the MVC model for this file fragment. If not explicitly set using the
     * {@link FilePaneFragment#setModel(FilePaneModel)} method, a new model is created.
     */
    public FilePaneModel getModel(){
        // Lazily creates a default model. To supply a different model, call setModel before
        // onCreate, which configures the model from preferences.
        if(model == null){
            setModel(new FilePaneModel(this));
        }

        return model;
    }

    protected ArrayList<File> getNodesFromDragEvent(DragEvent event) {
        ArrayList<File> nodes = new ArrayList<>();

        ClipData clipData = event.getClipData();
        if(clipData != null){
            for(int i = 0; i < clipData.getItemCount(); i++){
                ClipData.Item clipItem = clipData.getItemAt(i);
                // Each clip item's text is a URI string, as written by getSelectedNodesClipData.
                // Items that do not form a node are skipped.
                File node = File.createNodeFromUri(clipItem.getText().toString());
                if(node != null){
                    nodes.add(node);
                }
            }
        }

        return nodes;
    }

    /**
     * Tell the listener to process the drop. Override this method to handle a drop with
     * different side-effects.
     */
    protected boolean processDrop(DragEvent event, File dropTarget) {
        List<File> nodes = getNodesFromDragEvent(event);
        // getId identifies this pane to the listener as the one handling the drop.
        listener.startFileOperation(nodes, dropTarget, getId());

        return true;
    }

    /**
     * Initialise the list view.
     */
    protected void initFileView(){
        fileView.setOnItemLongClickListener(this);
        fileView.setOnItemClickListener(this);
        fileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                onRequestFocus();

                return true;
            }
        });

        fileView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
                // Thumbnail generation is paused while the list moves and resumed once scrolling
                // stops.
                if(scrollState == SCROLL_STATE_IDLE){
                    iconUtility.resumeThumbnailGeneration();
                }
                else{
                    iconUtility.pauseThumbnailGeneration();
                }
            }
        });

        //the default FileViewDragListener for nodes draging
        fileView.setOnFileViewDragListener(this);

        // The adapter starts empty and is filled by onNodesRefreshed. It must exist before
        // setShowThumbnailsFromPreference runs, because that method writes to it.
        adapter = new FileModelAdapter(getActivity(), iconUtility,
                new ArrayList<FileModel>(), getItemLayoutResource());
        fileView.setAdapter(adapter);

        fileView.jumpToPosition(detachedItemPosition);

        //load user preferences
        setAutoScrollSpeedFromPreference(sharedPreferences, fileView);
        setHoverTimeSpeedFromPreference(sharedPreferences, fileView);
        setShowThumbnailsFromPreference(sharedPreferences, fileView);

        updateShadows();
    }

    protected boolean processListDrop(DragEvent event) {
        boolean handledDrag = false;
        File dropTarget = getCurrentDirectory();

        List<File> clipNodes = getNodesFromDragEvent(event);
        // An empty or unreadable clip is not handled.
        if(dropTarget != null && !clipNodes.isEmpty()){
            //if its a child of the current directory don't allow a drop
            if(dropTarget.isParentOf(clipNodes.get(0))){
                return false;
            }

            handledDrag = processDrop(event, dropTarget);
        }

        return handledDrag;
    }

    protected int getViewResource() {
        return R.layout.file_pane;
    }

    /**
     * If a node is selected, then start action mode. Otherwise stop it.
     */
    protected void onSelectionChanged() {
        // Redraws rows so selection highlights match the model. Then it starts, refreshes or stops
        // the action mode to match whether anything is selected.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        if(getModel().hasSelection()){
            listener.onHasSelection(this);

            if(!actionModeController.isStarted()){
                actionModeController.startActionMode(this);
            }
            else{
                actionModeController.invalidate();
            }
        }
        else if(actionModeController.isStarted()){
            actionModeController.stopActionMode();
        }
    }

    private void onCurrentNodesChanged() {
        onSelectionChanged();

        String emptyMessage = getModel().getEmptyMessage(getActivity());
        fileView.setEmptyDirectoryMessage(emptyMessage);

        updateDropHereVisibility();
    }

    private void setAutoScrollSpeedFromPreference(SharedPreferences sharedPreferences,
                                                  FilePaneView fileView){

        if(fileView != null){
            // Defaults to 45 when no value is stored.
            int scrollSpeed = sharedPreferences.getInt("scroll_speed_preference", 45);
            Log.i("AbsFilePaneFragment", "Setting scroll speed to: " + scrollSpeed);

            fileView.setMaxScrollSpeed(scrollSpeed);
        }

    }

    private void setHoverTimeSpeedFromPreference(SharedPreferences sharedPreferences,
                                                FilePaneView fileView){

        if(fileView != null){
            // Defaults to 1000 when no value is stored.
            int hoverTime = sharedPreferences.getInt("hover_time_preference", 1000);
            Log.i("AbsFilePaneFragment", "Setting hover time speed to: " + hoverTime);

            fileView.setHoverTime(hoverTime);
        }

    }

    private void setShowHiddenFilesFromPreference(SharedPreferences sharedPreferences,
                                                  FilePaneModel model){

        if(model != null){
            boolean showHiddenFiles = sharedPreferences.getBoolean(
                    "show_hidden_files_preference",
                    false);
            Log.i("AbsFilePaneFragment", "Setting show hidden files to: " + showHiddenFiles);

           model.setShowHiddenFiles(showHiddenFiles);
        }

    }

    private void setShowThumbnailsFromPreference(SharedPreferences sharedPreferences, FilePaneView fileView) {

        if(fileView != null){
            boolean showThumbnails = sharedPreferences.getBoolean("show_thumbnail_preferences",
                    true);
            Log.i("AbsFilePaneFragment", "Setting show thumbnails to: " + showThumbnails);

            // Writes to the adapter, so this relies on initFileView having created it first.
            adapter.setShowThumbnails(showThumbnails);
        }

    }

    private void setShowOpenFileConfirmationFromPreference(SharedPreferences sharedPreferences) {
        showOpenConfirmation = sharedPreferences.getBoolean("show_open_confirmation",
                true);
        Log.i("AbsFilePaneFragment", "Setting show open confirmation to: " + showOpenConfirmation);
    }

    /**
     * "Drop here" shows only during a drag, only outside search results, and only when this pane
     * shows a folder other than the drag's source. Folders are compared by URI string.
     */
    private void updateDropHereVisibility(){
        boolean hideDropHere = true;
        File currentDir = getCurrentDirectory();

        if(currentDir != null && dragParentFolder != null){
            if(!(currentDir instanceof Search) && !dragParentFolder.getUriString().equals(currentDir.getUriString())){
                hideDropHere = false;
            }
        }

        if(hideDropHere){
            fileView.hideDropHereMessage();
        }
        else{
            fileView.showDropHereMessage();
        }
    }

    /**
     * The first node creates the ClipData, using its name as the label. Each further node is added
     * as an item. Returns null when nothing is selected.
     */
    private ClipData getSelectedNodesClipData(){
        ClipData data = null;
        for(File node : getSelectedNodes()){
            if(data == null){
                data = ClipData.newPlainText(node.getName(), node.getUriString());
            }
            else{
                data.addItem(new ClipData.Item(node.getUriString()));
            }
        }

        return data;
    }

    private File getHomeDirectory() {
        String path = sharedPreferences.getString("home_path_preference", "/");
        String uri = new java.io.File(path).toURI().toString();

        return File.createNodeFromUri(uri);
    }

    private boolean canNodeProcessDrag(File node, int dropTarget) {
        return node != null && node.isDirectory();
    }

    /**
     * If the file is not listed yet, for instance because a refresh is pending, this retries once
     * after 200 ms. A second miss is ignored.
     */
    public void snapTo(final String uri){
        int position = getModel().getPositionOfFile(uri);
        if(!snapToPosition(position)){

            //not present yet, delay and then try again
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = getModel().getPositionOfFile(uri);
                    snapToPosition(pos);
                }
            }, 200);
        }
    }

    private boolean snapToPosition(int position) {
        boolean success = false;
        if(position != -1 && fileView != null){
            fileView.jumpToPosition(position);
            success = true;
        }

        return success;
    }

    public int getPanePosition(){
        // Requires the view to exist. It is called from onDestroyView before super tears the view
        // down.
        return fileView.getFirstVisiblePosition();
    }

    public List<File> getSelectedNodes(){
        List<File> selectedNodes = new ArrayList<File>();
        for(FileModel model : getModel().getSelectedFiles()){
            selectedNodes.add(model.getNode());
        }

        return selectedNodes;
    }

    public void selectAll() {
        getModel().selectAll();
        onSelectionChanged();
    }

    public void restoreFromBrowseRecord(BrowseRecord record) {
        browseTo(record.getNode(), record.getPosition(), false);
    }

    public List<FileModel> getSelectedFiles() {
        return getModel().getSelectedFiles();
    }
}
