/*
 * Virtual folder listing the nodes under a base directory whose names contain a query, ignoring
 * case. A depth-first walk from the base collects matches into matchingNodes and stops at
 * MAX_RESULTS or when the caller cancels. During the walk, matches reach a callback in batches at
 * most about once a second, followed by a final batch. getFiles reuses cached matches when
 * present, while the callback form and forceRefresh always search again. Identity and metadata
 * calls pass through to the base directory.
 */
package com.garlevia.filewrangler.file;

import android.net.Uri;

import com.garlevia.filewrangler.operation.NameCollisionException;
import com.garlevia.filewrangler.util.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;

public class Search extends File{
	/**
	 * Cap on matches, checked before each node and each child is visited.
	 */
	public static final int MAX_RESULTS = 3000;
	private List<File> matchingNodes;

	private File directory;
	private final String query;

	public Search(String query, File directory) {
		this.query = query;
		// A search of a search uses the first search's base directory, so searches never nest.
		if(directory instanceof Search){
			this.directory = ((Search)directory).getSearchDirectory();
		}
		else{
			this.directory = directory;
		}
	}

	public File getSearchDirectory(){
		return directory;
	}

	@Override
	public String getUriString() {
		return "search://" + directory.getUriString();
	}

	@Override
	public Uri getUri() {
		return Uri.parse(getUriString());
	}

	@Override
	public String getName() {
		return directory.getName();
	}

	@Override
	public String getPath() {
		return directory.getPath();
	}

	public String getQuery() {
		return query;
	}

	@Override
	public File copyTo(File parent, String name, ProgressMonitor fileCopyHandler) {
		 return null;
	}

	public String getPermissionsString(){
		return directory.getPermissionsString();
	}

	@Override
	public File moveTo(File parent, String name) throws NameCollisionException {
		 return null;
	}

	@Override
	public List<File> getFiles() {
		// Reuses cached matches when there are any; with a null callback, no batches are sent.
		return getNodeHelper(false, null);
	}

	@Override
	public void getFiles(final OnNodeResultsCallback callback) {
		// Always searches again, and onFinish follows the final batch.
		getNodeHelper(true, callback);
		callback.onFinish();
	}

	private List<File> getNodeHelper(boolean regetMatchingNodes, final OnNodeResultsCallback callback) {
		PopulateNodeCallback populateCallback = new PopulateNodeCallback(callback);
		if (matchingNodes == null || regetMatchingNodes) {
			populateMatchingNodes(populateCallback);
		}
		else{
			for (File node : matchingNodes) {
				populateCallback.onNodeAdded(node);
			}
		}
		
		// Sends whatever is still pending as the last batch, even if it is empty.
		populateCallback.updatePendingNodes();

		return populateCallback.nodes;
	}

	/**
	 * Collects every match in nodes and buffers the not-yet-reported ones in pendingNodes; with a
	 * null callback it only collects.
	 */
	private class PopulateNodeCallback {

		List<File> nodes;
		List<File> pendingNodes;
		OnNodeResultsCallback callback;
		long lastUpdate;

		PopulateNodeCallback(OnNodeResultsCallback callback) {
			nodes = new ArrayList<File>();
			pendingNodes = new ArrayList<File>();
			this.callback = callback;
			lastUpdate = System.currentTimeMillis();
		}

		boolean shouldCancel() {
			return callback != null && callback.shouldCancel();
		}

		void onNodeAdded(File node) {
			if(node != null){
				nodes.add(node);
				pendingNodes.add(node);
			}
		}

		// Also called with nothing pending at the end of a search, so a search with no results
		// still refreshes the pane, as a directory listing does.
		void updatePendingNodes(){
			if (callback != null) {
				// The listener receives the pendingNodes list itself, which is cleared right
				// afterwards, so it must copy anything it keeps.
				callback.onNodesAdded(pendingNodes);
				pendingNodes.clear();
			}
		}
		
		void maybeNotifyUpdate(){
			if(callback != null){
				if(!pendingNodes.isEmpty()){
					long currentTime = System.currentTimeMillis();
					// For example, matches found at 0.4 s and 0.9 s stay pending; the first node
					// visited at or after 1.0 s sends both of them together.
					if (currentTime - lastUpdate >= 1000) {
						updatePendingNodes();
					    // The timer restarts at each send, not when a match arrives.
					    lastUpdate = System.currentTimeMillis();
					}
				}
			}
		}
	}

	private void populateMatchingNodes(PopulateNodeCallback callback) {
		// The query is lower-cased once and names in isMatch, so Doc matches readme.docx.
		String tempQuery = query.toLowerCase();
		matchingNodes = new ArrayList<File>();
		// The walk starts from a node built fresh from the URI, so the folder is read from disk
		// rather than from directory's cached listing.
		File temp = File.createNodeFromUri(directory.getUriString());
		searchNode(temp, tempQuery, callback);
	}

	private void searchNode(File node, String query, PopulateNodeCallback callback){
		if(didSearchExceedMaxResults() || (callback != null && callback.shouldCancel())){
			return;
		}
		// The base directory itself counts as a match when its own name contains the query.
		if (isMatch(node, query)) {
			matchingNodes.add(node);
			if(callback != null){
				callback.onNodeAdded(node);
			}
		}
		if(callback != null){
			callback.maybeNotifyUpdate();
		}
		if(node.isDirectory()){
			for (File child : node.getFiles()) {
				if(didSearchExceedMaxResults() || (callback != null && callback.shouldCancel())){
					return;
				}
				searchNode(child, query, callback);
			}
		}
	}

	private boolean isMatch(File node, String query){
		String name = node.getName().toLowerCase();
		// Empty names, such as an unnamed root, never match; an empty query matches every other
		// name.
		return !name.isEmpty() && name.contains(query);
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public long getSizeInBytes() {
		return 0;
	}

	@Override
	public boolean exists() {
		return directory.exists();
	}

	@Override
	public File getParent() {
		return directory.getParent();
	}

	@Override
	public long getLastModified() {
		return directory.getLastModified();
	}

	@Override
	public String getExtension() {
		return "";
	}

	@Override
	public String getMimeType() {
		return "";
	}

	@Override
	public void forceRefresh() {
		// Searches again without sending any batches.
		populateMatchingNodes(null);
	}
	@Override
	public boolean isHidden() {
		return false;
	}

	public boolean didSearchExceedMaxResults(){
		// matchingNodes is null until the first search starts, so this check is valid only from
		// then on.
		return matchingNodes.size() >= MAX_RESULTS;
	}
}
