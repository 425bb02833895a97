/*
 * Renames one node by moving it into its own parent folder under a new name. onPrepare resolves
 * the URI and records the parent as the target along with the desired name. onStart performs the
 * move and reports either the finished node or an error code. onContinue only takes a new name for
 * RENAME_RESOLUTION. If the URI does not resolve, nodeData stays null and onStart sends neither a
 * finish nor an error.
 */
package com.garlevia.filewrangler.operation;

import android.os.Messenger;
import android.util.Log;

import com.garlevia.filewrangler.file.File;

public class RenameOperation extends FileOperation {
	private NodeOperationData nodeData;
	private final String nodePath;
	private final String desiredName;
	
	private static String TAG = "RenameOperation";
	
	public RenameOperation(
			int notificationId,
			Messenger replyToMessenger,
			String nodeToRename, 
			String desiredName) {
		super(notificationId, replyToMessenger, RENAME_OPERATION_CODE);
		nodePath = nodeToRename;
		this.desiredName = desiredName;
	}

	public void onPrepare() {
		notifyPreparing();
		File node = File.createNodeFromUri(nodePath);
		if (node != null) {
			nodeData = new NodeOperationData(node, node.getParent());
			nodeData.setDesiredName(desiredName);
		}
	}
	
	protected void onStart() {
		// Cancelled before the move, so it reports finished with no error.
		if (isCanceled()) {
			notifyFinished();
			return;
		}
		
		if (nodeData != null) {
			notifyProgress(nodeData);
			
			try {
				// The target is the node's own parent, so moveTo changes only the name.
				File renamedNode = nodeData.getSourceNode().moveTo(nodeData.getTargetNode(), 
						nodeData.getDesiredName());
				
				if (renamedNode == null) {
					notifyError(nodeData, ERROR_UNSPECIFIED);
					Log.e(TAG, "Unable to rename node");
				} else {
					notifyFinished(renamedNode);
				}
			} catch(NameCollisionException ex) {
				// A name collision gives ERROR_DIRECTORY_NAME_CONFLICT for a directory and
				// ERROR_FILE_NAME_CONFLICT for a file. Every other failure, including a null result
				// from moveTo, gives ERROR_UNSPECIFIED.
				int errorCode = nodeData.getSourceNode().isDirectory() ? 
						ERROR_DIRECTORY_NAME_CONFLICT : ERROR_FILE_NAME_CONFLICT;
				notifyError(nodeData, errorCode);
			} catch(Exception ex) {
				notifyError(nodeData, ERROR_UNSPECIFIED);
				Log.e(TAG, "Rename failed", ex);
			}
		}
	}
	
	protected void onContinue(int userAction, String desiredName, boolean applyToAll) {
		switch(userAction) {
			case RENAME_RESOLUTION: {
				// A null name keeps the current desired name; any other value replaces the name
				// that moveTo will use.
				if (desiredName != null) {
					nodeData.setDesiredName(desiredName);			
				}			
				
				break;
			}
			default:
				break;
		}
	}
}
