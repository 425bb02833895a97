/*
 * Base class for operations that process a queue of NodeOperationData one node at a time.
 * onPrepare walks each source URI breadth-first into nodePathMap, adds up the sizes of plain
 * files, and seeds the queue with the top-level nodes aimed at the target. onStart gives the head
 * of the queue to the subclass's doWork. Success removes that node; an error goes to
 * getErrorResolution, and the chosen action is applied through onContinue, or the run stops with
 * notifyError. Progress in kilobytes is reported before each node and, through the shared
 * ProgressMonitor, each time the subclass reports bytes.
 */
package com.garlevia.filewrangler.operation;

import android.os.Messenger;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.util.CurrentSpeedTimer;
import com.garlevia.filewrangler.util.ProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Work runs from the head of remainingNodes. A directory is expanded into its children only when
 * action MERGE_RESOLUTION is taken, and they go to the tail of the queue.
 */
public abstract class WorkQueueFileOperation extends FileOperation {
	protected final String targetURI;
	private final List<String> fileURIs;
	/**
	 * Running total of bytes reported through the progress monitor; shown as kilobytes against
	 * totalKiloBytes.
	 */
	private long processedBytes = 0;
	private long totalBytes = 0;
	private int totalKiloBytes = 0;
	private final List<NodeOperationData> remainingNodes = new ArrayList<NodeOperationData>();
	/**
	 * The node being worked on; the progress monitor reports against it.
	 */
	private NodeOperationData currentNode;
	private final CurrentSpeedTimer currentSpeedTimer;
	/**
	 * Key "base" holds the top-level source nodes; any other key is a directory URI mapped to its
	 * direct children, as listed at prepare time.
	 */
	private Map<String, List<File>> nodePathMap;
	private ProgressMonitor progressMonitor;
	
	public WorkQueueFileOperation(
			int operationId, 
			Messenger replyToMessenger, 
			int operation, 
			List<String> fileURIs, 
			String targetURI) {
		super(operationId, replyToMessenger, operation);
		this.targetURI = targetURI;	
		this.fileURIs = fileURIs;
		currentSpeedTimer = new CurrentSpeedTimer();		
	}
	
	@Override
	protected void onPrepare() {
		notifyPreparing();
		nodePathMap = getNodePathMap(fileURIs);
		
		// A null target URI gives a null target node. If the target exists but is not a directory,
		// nothing is queued, so onStart goes straight to onFinish.
		final File targetNode = targetURI != null ? File.createNodeFromUri(targetURI) : null;
		
		if (targetNode == null || targetNode.isDirectory()) {
			// Empty when no URI resolved to an existing node; in that case "base" is absent, which
			// is why this check comes before get("base").
			if (!nodePathMap.isEmpty()) {
				// Count files only
				for (List<File> nodeList : nodePathMap.values()) {
					for(File node : nodeList) {
						if (!node.isDirectory()) {
							totalBytes += node.getSizeInBytes();
						}
					}
				}
				
				for(File node : nodePathMap.get("base")) {
					remainingNodes.add(new NodeOperationData(node, targetNode));
				}
				
				totalKiloBytes = getKiloBytesFromBytes(totalBytes);
			}
		}
	}

	private int getKiloBytesFromBytes(long bcount) {		
		// Rounds up: 0 bytes gives 0, 1 byte gives 1, 1025 bytes gives 2.
		return (int) Math.ceil(bcount/1024.0);
	}
	
	@Override
	protected void onStart() {
		boolean finished = false;
		currentSpeedTimer.start();
		
		while(!remainingNodes.isEmpty() && !isCanceled()) {
			// The head stays in the queue until it succeeds or a resolution removes it, so after a
			// rename or replace the same node is tried again.
			currentNode = remainingNodes.get(0);
			
			notifyProgress(currentNode, getKiloBytesFromBytes(processedBytes), totalKiloBytes, null);
			Integer error = doWork(currentNode);
			
			if (error == null) {			
				remainingNodes.remove(currentNode);	
				onNodeRemoved(currentNode, false);
			} else {
				Integer action = getErrorResolution(error);
				
				if (action != null) {
					// With applyToAll true and a null name, a RENAME_RESOLUTION picks a unique
					// name through getSafeDesiredName.
					onContinue(action, null, true);
				} else {
					// A cancel during resolution breaks out with no error, and onFinish still
					// runs; finished is set only on the error path, so onFinish is skipped after
					// notifyError.
					if (!isCanceled()) {
						finished = true;
						notifyError(currentNode, error);				
					}
					break;
				}
			}
		}
		
		if (!finished) {		
			onFinish();
		}
	}
	
	/**
	 * Hook for subclasses; skippedNode is true only for SKIP_RESOLUTION.
	 */
	protected void onNodeRemoved(NodeOperationData nodeData, boolean skippedNode) {
	}
	
	@Override
	protected void onContinue(int userAction, String desiredName, boolean applyToAll) {	
		switch(userAction) {
			case RENAME_RESOLUTION: {
				NodeOperationData nodeData = remainingNodes.get(0);
				 
				if (desiredName == null && applyToAll) {
					nodeData.setDesiredName(nodeData.getSafeDesiredName());
				} else if (desiredName != null) {
					nodeData.setDesiredName(desiredName);					
				} 
				
				break;
			}
			case REPLACE_RESOLUTION:
			{
				NodeOperationData currentDirectory = remainingNodes.get(0);
				// Deletes the existing destination and leaves the head queued, so the next pass
				// retries that node into the freed name.
				currentDirectory.getDestinationNode().delete();
				break;
			}
			case MERGE_RESOLUTION: {
				// The directory itself leaves the queue; its children are queued with the existing
				// destination as their target, so the two folders' contents merge.
				NodeOperationData currentDirectory = remainingNodes.remove(0);
				addSubNodesToWorkQueue(currentDirectory.getSourceNode(), currentDirectory.getDestinationNode());
				onNodeRemoved(currentDirectory, false);
				break;
			}
			case SKIP_RESOLUTION: {
				NodeOperationData currentNode = remainingNodes.remove(0);
				onNodeRemoved(currentNode, true);
				break;
			}
			default: {
				break;
			}
		}
	}
			
	protected abstract Integer doWork(NodeOperationData nodeData);
	protected abstract void onFinish();
	
	/**
	 * Children come from nodePathMap as built in onPrepare, not from a fresh listing; a file or an
	 * unlisted directory adds nothing.
	 */
	protected void addSubNodesToWorkQueue(File fromDirectory, File toDirectory) {
		if (fromDirectory.isDirectory()) {
			if (nodePathMap.containsKey(fromDirectory.getUriString())) {
				for(File node : nodePathMap.get(fromDirectory.getUriString())) {
					NodeOperationData data = new NodeOperationData(node, toDirectory);					
					remainingNodes.add(data);
				}
			}
		}
	}
	
	/**
	 * Counts the direct children recorded at prepare time; 0 for a file or for an empty or
	 * unlisted directory.
	 */
	protected int getSubDirectoryNodeCount(File parentNode) {
		if (parentNode.isDirectory()) {
			if (nodePathMap.containsKey(parentNode.getUriString())) {
				return nodePathMap.get(parentNode.getUriString()).size();
			}
		}
		
		return 0;
	}
	
	protected Map<String, List<File>> getNodePathMap(List<String> nodePaths) {
		Map<String, List<File>> result = new HashMap<String, List<File>>();
		
		for(String nodeURI : nodePaths) {
			File node = File.createNodeFromUri(nodeURI);
			// URIs that do not resolve, or whose node no longer exists, are dropped without an
			// error.
			if (node == null || !node.exists())
				continue;
			
			addNodeToUrlMap(result, "base", node);
			List<File> dirs = new ArrayList<File>();
			if (node.isDirectory()) 
				dirs.add(node);
			File currentDirectory;
			
			while(!dirs.isEmpty()) {
				// Taking from the front makes the walk breadth-first; each directory's children
				// are stored under that directory's URI.
				currentDirectory = dirs.remove(0);
				List<File> currentNodes = currentDirectory.getFiles();
				
				if (currentNodes != null && !currentNodes.isEmpty()) {
					for(File currentNode : currentNodes) {				
						if (currentNode.isDirectory()) {
							dirs.add(currentNode);
						}
						
						addNodeToUrlMap(result, currentDirectory.getUriString(), currentNode);
					}
				}
			}
		}
		
		return result;
	}
	
	private void addNodeToUrlMap(Map<String, List<File>> nodeUrlMap, String key, File node) {
		if (!nodeUrlMap.containsKey(key)) {
			nodeUrlMap.put(key, new ArrayList<File>());
		}

		List<File> nodeSet = nodeUrlMap.get(key);
		// Duplicates are detected with List.contains, which means File.equals.
		if (!nodeSet.contains(node))
			nodeSet.add(node);
	}
	
	protected ProgressMonitor getProgressMonitor() {
		if (progressMonitor == null) {
			progressMonitor = new ProgressMonitor() {
				@Override
				public void onProgress(long bytesProcessed) {
					// Each report is a delta, so the bytes are added to the running total.
					processedBytes += bytesProcessed;
					currentSpeedTimer.bytesProcessed(bytesProcessed);
					WorkQueueFileOperation.this.notifyProgress(
							currentNode, 
							getKiloBytesFromBytes(processedBytes), 
							totalKiloBytes,
							Float.valueOf(currentSpeedTimer.getCurrentSpeed()));
				}

				@Override
				public boolean isCanceled() {
					return WorkQueueFileOperation.this.isCanceled();
				}
			};
		}
		
		return progressMonitor;
	}
}
