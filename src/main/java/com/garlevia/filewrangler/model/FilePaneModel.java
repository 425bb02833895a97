/*
 * Holds the rows shown in one file pane and keeps them in step with the file system.
 * setCurrentDirectory clears the rows and starts a thread that fills fileModelCollection with an
 * up entry and the directory's contents. An Observer reports later changes as messages through
 * mMessenger to the PausableHandler, which calls handleMessage and then processNodeChangeEvent.
 * The listing thread and processNodeChangeEvent change the collection while holding this model's
 * lock, and changeDirectoryToken retires an older listing once a newer directory change starts.
 * Rows, breadcrumbs and search state reach the UI through Callback, and onResume re-sends them.
 */
package com.garlevia.filewrangler.model;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.file.Search;
import com.garlevia.filewrangler.file.observer.NodeChange;
import com.garlevia.filewrangler.file.observer.NodeChangeEvent;
import com.garlevia.filewrangler.file.observer.NodeObserverManager;
import com.garlevia.filewrangler.file.observer.Observer;
import com.garlevia.filewrangler.util.PausableHandler;
import com.garlevia.filewrangler.util.UriUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilePaneModel implements PausableHandler.Callback {

    /**
     * Keeps the rows along with their selection, sort order, hidden-file setting and filter. Each
     * setter below re-sends the whole list after changing it.
     */
    protected FileModelCollection fileModelCollection = new FileModelCollection();

    public interface Callback{
        void onPendingQuery(CharSequence pendingQuery);

        void onNodesRefreshed(List<FileModel> files);

        void onSearchExceedsMaxResults();

        void onBreadCrumbsChanged(List<BreadCrumb> breadCrumbs);

        void onSearchFinished();

        void onSearchResults(String query, String searchPath);
    }

    /**
     * Called from the UI side and also from the listing thread, in onNodesAdded and onFinish.
     */
    protected Callback callback;

    private Thread refreshThread;
    private final PausableHandler mHandler;
    private final Messenger mMessenger;
    private FileModel directoryNode;
    private String homePath;
    private CharSequence query;

    /**
     * volatile because shouldCancel, onFinish and onNodesAdded read it on the listing thread
     * without the lock.
     */
    private volatile int changeDirectoryToken = 0;
    /**
     * True from the call that opens a search until that listing finishes. onResume uses it to
     * decide whether to send onSearchFinished again.
     */
    private boolean isSearching = false;

    public FilePaneModel(Callback callback){
        mHandler = new PausableHandler(this);
        mMessenger = new Messenger(mHandler);

        homePath = "/";

        this.callback = callback;

        // Name order applies until setSortType changes it.
        fileModelCollection.setSortType(FileModelCollection.SortType.Name);
    }

    public void onResume(){
        mHandler.resume();
        updateBreadCrumbs();

        if(query != null){
            callback.onPendingQuery(query);
        }

        synchronized (this) {
            // && binds tighter than ||, so this reads refreshThread == null || (thread dead &&
            // directory set). The rows are re-sent unless a listing is still running, which sends
            // its own updates.
            if (refreshThread == null || !refreshThread.isAlive() && getDirectory() != null) {
                callback.onNodesRefreshed(fileModelCollection.getFiles());
            }
        }
        // A search whose listing has already ended gets onSearchFinished again, so a UI rebuilt
        // while paused learns that the search is over.
        if(!isSearching && directoryNode != null && directoryNode.getNode() instanceof Search){
            callback.onSearchFinished();
        }
    }
    public void onPause(){
        mHandler.pause();
    }

    public void selectAll(){
        fileModelCollection.selectAll();
    }

    public void clearSelection(){
        fileModelCollection.clearSelected();
    }

    public boolean hasSelection(){
        return !fileModelCollection.getSelected().isEmpty();
    }

    public synchronized void setCurrentDirectory(final File node) {
        // Every call takes a new token. The listing thread compares its captured token with the
        // current one, so a listing started for an earlier directory stops adding rows and sends
        // no callbacks once a newer call has been made. Token checks and the changes they guard
        // hold this model's lock, so a newer call can't clear the rows between the two.
        final int token = ++changeDirectoryToken;
        if(refreshThread != null && refreshThread.isAlive()){
            // The interrupt is only a hint. The token taken above is what stops the old listing's
            // rows and callbacks.
            refreshThread.interrupt();
        }

        if(node != null) {
            // directoryNode changes at once, before the thread runs. getDirectory and the
            // breadcrumbs therefore show the new directory while its rows are still loading.
            directoryNode = new FileModel(node);

            isSearching = directoryNode.isSearch();

            updateBreadCrumbs();
            // Rows are cleared here under the lock. The up entry is added later by the thread, so
            // a listing that has been taken over never adds one.
            clearNodes();

            refreshThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (FilePaneModel.this) {
                        // A newer call has taken over; its own listing sets observer and rows.
                        if (changeDirectoryToken != token) return;
                        // The old directory's observer is stopped so its events stop arriving. The
                        // new observer reports to the same mMessenger.
                        if(nodeObserver != null){
                            nodeObserver.stop();
                            nodeObserver = null;
                        }

                        nodeObserver = new Observer(mMessenger);
                        nodeObserver.addNode(node);
                        // No up entry is added at the root, where getParent gives null.
                        addUpDirectory(node.getParent());
                    }

                    // The listing runs outside the lock, so directory changes and observer events
                    // are not held up for its whole length. shouldCancel lets getFiles stop early
                    // once a newer call has been made.
                    node.getFiles(new File.OnNodeResultsCallback() {
                        @Override
                        public boolean shouldCancel() {
                            return changeDirectoryToken != token;
                        }

                        @Override
                        public void onFinish() {
                            // A stale listing's end sends nothing and leaves isSearching to the
                            // newer call.
                            if (changeDirectoryToken == token) {
                                if (isSearching) {
                                    callback.onSearchFinished();
                                    if(((Search) node).didSearchExceedMaxResults()){
                                        callback.onSearchExceedsMaxResults();
                                    }
                                }
                                isSearching = false;
                            }
                        }

                        @Override
                        public void onNodesAdded(List<File> nodes) {
                            for (File node : nodes) {
                                if (node.isDirectory()) {
                                    // Directories are refreshed here, outside the lock, before
                                    // their models are built.
                                    node.forceRefresh();
                                }
                                synchronized (FilePaneModel.this) {
                                    // The token is checked per node, so a newer call stops the
                                    // batch midway. The rows it has just cleared are left
                                    // untouched.
                                    if (changeDirectoryToken != token) break;

                                    addNode(node);
                                }
                            }
                            // The UI gets one refresh per batch rather than one per node.
                            if (changeDirectoryToken == token) onNodesChanged();
                        }
                    });
                }
            });
            refreshThread.start();
        }
    }

    public void setShowHiddenFiles(boolean showHiddenFiles){
        fileModelCollection.setShowHiddenFiles(showHiddenFiles);
        callback.onNodesRefreshed(fileModelCollection.getFiles());
    }

    public void setSortType(FileModelCollection.SortType sortType){
        fileModelCollection.setSortType(sortType);
        callback.onNodesRefreshed(fileModelCollection.getFiles());
    }

    public void setFilter(String filter){
        fileModelCollection.setFilter(filter);
        callback.onNodesRefreshed(fileModelCollection.getFiles());
    }

    public void setHomePath(String homePath){
        this.homePath = homePath;
        updateBreadCrumbs();
    }

    public String getHomePath(){
        return homePath;
    }

    public void setPendingQuery(CharSequence query){
        this.query = query;
    }

    public int getPositionOfFile(String uri){
        return fileModelCollection.getPositionFromUri(uri);
    }

    public FileModel getDirectory(){
        return directoryNode;
    }

    public List<FileModel> getSelectedFiles(){
        return fileModelCollection.getSelected();
    }

    public int getSelectableFileCount() {
        // The up-directory entry, sorted first and missing at the root, cannot be selected.
        List<FileModel> files = fileModelCollection.getFiles();
        return files.size() - (!files.isEmpty() && files.get(0).isUpNode() ? 1 : 0);
    }

    public String getEmptyMessage(Context context){
        String message = null;

        // Empty when no selectable row is left: only the up-directory entry, or none at the root.
        if(context != null && getDirectory() != null && getSelectableFileCount() == 0){
            if(getDirectory().isSearch()){

                // The message names the searched path, taken from the search node.
                message = String.format(context.getString(R.string.search_empty_result),
                        getDirectory().getNode().getPath());
            }else {
                message = context.getString(R.string.empty_directory);
            }
        }
        return message;
    }

    /**************************************************************************************************
                        NODES
     **************************************************************************************************/
    private Observer nodeObserver;

    @Override
    public boolean onStoreMessage(Message msg) {
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages sent by the node observer
        if (msg.arg1 == NodeObserverManager.NODE_CHANGE) {
            // The events arrive as a parcelable list under NODE_CHANGE_EVENTS in the message's
            // bundle.
            List<NodeChangeEvent> events = msg.getData().getParcelableArrayList(NodeObserverManager.NODE_CHANGE_EVENTS);

            processNodeChangeEvent(events);
        }
    }

    protected void onNodesChanged(){
        callback.onNodesRefreshed(fileModelCollection.getFiles());
    }

    /**************************************************************************************************
                        BREADCRUMBS
     **************************************************************************************************/
    private void updateBreadCrumbs(){
        if(directoryNode != null) {
            // A search shows its query and the search node's name in place of a path trail.
            if(directoryNode.isSearch()){
                callback.onSearchResults(((Search) directoryNode.getNode()).getQuery(), directoryNode.getNode().getName());
            }else {
                callback.onBreadCrumbsChanged(getBreadCrumbs());
            }
        }
    }

    private List<BreadCrumb> getBreadCrumbs(){
        // Crumbs run from the current directory up toward the root and stop after the home
        // directory if it lies on the way. For example, /sdcard/Music with home /sdcard gives
        // Music (current), then sdcard (home). The root above home is left out.
        List<BreadCrumb> crumbs = new ArrayList<>();
        if(directoryNode != null && directoryNode.getNode() != null) {

            List<File> childNodes = getNodePaths(directoryNode.getNode());

            for (File node : childNodes) {
                // This is an exact string match on the path, so a home path written in another
                // form does not stop the trail.
                boolean isHomeNode = node.getPath().equals(homePath);
                // The match is on the URI string, so only the first crumb is marked current.
                boolean isCurrentDirectory = node.getUriString()
                        .equals(directoryNode.getNode().getUriString());

                String name = node.getName();

                crumbs.add(new BreadCrumb(node, isCurrentDirectory, isHomeNode, name));

                if(isHomeNode){
                    break;
                }
            }
        }
        return crumbs;
    }

    /**************************************************************************************************
                        HANDLERS
     **************************************************************************************************/

    private synchronized void processNodeChangeEvent(List<NodeChangeEvent> events){
        // Events are handled in order under the lock, and the full list is sent once at the end.
        for (NodeChangeEvent event : events) {
            String uri = UriUtils.getNormalizedUri(event.getURI()),
                   subUri = UriUtils.getNormalizedUri(event.getSubUri());

            NodeChange change = event.getChangeType();

            // The event is about the shown directory itself rather than a row inside it. Both
            // sides are normalized before comparing.
            boolean
                    isRoot = uri
                    .equals(UriUtils.getNormalizedUri(directoryNode.getNode().getUriString()));

            if(!isRoot){
                if(change == NodeChange.Remove) {
                    // A removal with no sub-URI names the changed node itself.
                    String removedUri = (subUri == null ? uri : subUri);
                    fileModelCollection.remove(removedUri);
                    nodeObserver.removeFromUri(removedUri);
                }

                // After any change, the rows for both the sub-URI and the URI are refreshed if
                // they are in the collection.
                FileModel model = fileModelCollection.getFromUri(subUri);
                if(model != null){
                    model.refresh();
                }

                model = fileModelCollection.getFromUri(uri);
                if(model != null){
                    model.refresh();
                }
            }else{
                Log.d("CHANGE", "IN ROOT!");

                // Handle root deletion. Since we are observing the root, stop.
                if(change == NodeChange.Remove && subUri == null){
                    // Returning here also skips the onNodesRefreshed call and any later events in
                    // the batch.
                    return;
                }

                if(change == NodeChange.Remove){
                    fileModelCollection.remove(subUri);
                    nodeObserver.removeFromUri(subUri);

                }else if(change == NodeChange.Add) {
                    // A node added to the shown directory becomes a new row and is registered with
                    // the observer through addNode. A URI that yields no node is skipped.
                    File node = File.createNodeFromUri(subUri);
                    if (node != null) {
                        addNode(node);
                    }
                }
            }
        }

        callback.onNodesRefreshed(fileModelCollection.getFiles());
    }

    private List<File> getNodePaths(File start){
        // The start node comes first, then each ancestor up to the one whose parent is null.
        ArrayList<File> pathNodes = new ArrayList<File>();

        File currentNode = start;
        pathNodes.add(currentNode);
        currentNode = currentNode.getParent();
        while(currentNode != null){
            pathNodes.add(currentNode);
            currentNode = currentNode.getParent();
        }

        return pathNodes;
    }

    protected FileModel addNode(File node){
        FileModel model = createFileModelFromFile(node);

        // nodeObserver stays null until the first listing thread creates it. Rows added before
        // that point are not watched.
        if(nodeObserver != null) {
            nodeObserver.addNode(node);
        }

        fileModelCollection.addFile(model);

        return model;
    }

    protected void clearNodes(){
        fileModelCollection.clear();
    }

    /**
     * Subclasses can override this to build the model for a row. addNode calls it for each node it
     * adds.
     */
    protected FileModel createFileModelFromFile(File node){
        return new FileModel(node);
    }

    private void addUpDirectory(File parentNode){
        if(parentNode != null) {
            // The true flag marks this model as the up entry, which compareNodeTypes sorts ahead
            // of the other rows.
            FileModel up = new FileModel(parentNode, true);
            fileModelCollection.addFile(up);
        }
    }
}
