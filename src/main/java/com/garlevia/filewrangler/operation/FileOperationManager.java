/*
 * Retained fragment that connects the file browser UI to FileOperationService. User actions become
 * FileOperationMessage requests sent through a Messenger; these are queued while no service is
 * connected and flushed once the connection opens. Replies come back through a PausableHandler
 * into handleMessage, which drops messages for untracked operation ids. Preparing and progress
 * replies drive a progress dialog, errors open rename, new-folder, collision or error dialogs, and
 * a finished reply shows a toast. currentState is shared by all dialog code and stops a progress
 * dialog from displacing a dialog that is waiting for the user; binding and handler pausing follow
 * onResume and onPause.
 */
package com.garlevia.filewrangler.operation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.garlevia.filewrangler.FileBrowserActivity;
import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.fragment.dialog.FileOperationProgressDialog;
import com.garlevia.filewrangler.fragment.dialog.NewFolderDialog;
import com.garlevia.filewrangler.fragment.dialog.NodeCollisionDialog;
import com.garlevia.filewrangler.fragment.dialog.NodeErrorDialog;
import com.garlevia.filewrangler.fragment.dialog.NodeRenameDialog;
import com.garlevia.filewrangler.fragment.dialog.SelectOperationDialog;
import com.garlevia.filewrangler.util.FileUtils;
import com.garlevia.filewrangler.util.PausableHandler;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import roboguice.fragment.RoboFragment;

public class FileOperationManager extends RoboFragment implements FileOperationProtocol, PausableHandler.Callback {
	private final String PROGRESS_DIALOG_TAG = "progress_dialog_tag";
	private final String RENAME_DIALOG_TAG = "rename_dialog_tag";
	private final static String ERROR_DIALOG_TAG = "error_dialog_tag";
	private final String NEW_FOLDER_DIALOG_TAG = "new_folder_dialog_tag";
	private final static String COLLISION_DIALOG_TAG = "collision_dialog_tag";
	private final static String OPERATION_DIALOG_TAG = "operation_dialog_tag";
	private static String TAG = FileOperationManager.class.getSimpleName();
	/**
	 * Id of the operation whose reply arrived most recently, or -1 for none. handleMessage sets it
	 * on preparing, progress and error replies and resets it on finished, so restoreLastOperation
	 * has nothing to restore after a finish.
	 */
	private int lastOperationId = -1;
	/**
	 * UserInput marks a dialog waiting for an answer, Progress marks the progress dialog, and None
	 * means neither is recorded; showDialog and the clearState methods are the only writers.
	 */
	private enum DialogState {
		UserInput, Progress, None
	};

	/**
	 * Null until onServiceConnected and again after unbind or disconnect; while it is null,
	 * FileOperationMessage sends go to outgoingMessages instead.
	 */
	Messenger mService = null;
	private boolean isServiceBound = false;
	/**
	 * Requests made before the service connects, drained in FIFO order by onServiceConnected.
	 */
	private final Vector<FileOperationMessage> outgoingMessages = new Vector<FileOperationMessage>();
	/**
	 * Delivers service replies to handleMessage. It is paused in onPause and resumed in onResume,
	 * and onStoreMessage is its hook for messages that arrive while paused.
	 */
	private final PausableHandler messageHandler = new PausableHandler(this);
	/**
	 * Only messages for ids in this list reach the dialogs. An id is added by a
	 * MSG_OPERATION_PROGRESS_PREPARING message or by restoreOperation.
	 */
	private final List<Integer> operationsToHandle = new ArrayList<Integer>();
	/**
	 * Ids the user minimized or cancelled. Only showFinishedOperationToast reads it, to skip
	 * moving the pane for those operations.
	 */
	private final List<Integer> ignoredOperations = new ArrayList<Integer>();
	@Inject
	private Injector injector;

	private boolean shouldHandleOperation(int operationId) {
		return operationsToHandle.contains(operationId);
	}

	/**
	 * Moves an id from the tracked list to the ignored list without creating duplicates; a null id
	 * is a no-op. Because the parameter is an Integer, List.remove(Object) removes the value
	 * rather than treating it as an index.
	 */
	private void ignoreOperation(Integer operationId) {
		if (operationId == null) {
			return;
		}
		if (shouldHandleOperation(operationId)) {
			operationsToHandle.remove(operationId);
		}
		if (!ignoredOperations.contains(operationId)) {
			ignoredOperations.add(operationId);
		}
	}

	/**
	 * Adds the id once. It does not remove the id from ignoredOperations, so a restored operation
	 * stays ignored for pane snapping.
	 */
	private void handleOperation(Integer operationId) {
		if (operationId == null) {
			return;
		}
		if (!shouldHandleOperation(operationId)) {
			operationsToHandle.add(operationId);
		}
	}

	public void restoreLastOperation() {
		if (lastOperationId != -1) {
			restoreOperation(lastOperationId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler resumes before binding so that stored replies and new ones are handled in
		// order.
		messageHandler.resume();
		bindService();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The handler is paused before unbinding so that replies arriving during teardown are held
		// rather than touching dialogs.
		messageHandler.pause();
		unbindService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so the tracked ids, the queue and
		// lastOperationId are kept across rotation.
		setRetainInstance(true);
	}

	/**
	 * Asks the service to report this operation again. clearState() resets the dialog state
	 * unconditionally so the next progress reply can open a dialog, and the id is tracked again so
	 * handleMessage lets its replies through.
	 */
	public void restoreOperation(int operationId) {
		Log.i(TAG, "Restoring operation " + operationId);
		final FileOperationMessage message = new FileOperationMessage();
		message.setOperationId(operationId);
		message.setMessageType(MSG_RESTORE_OPERATION);
		sendMessage(message);
		clearState();
		handleOperation(operationId);
	};

	public void minimizeOperation(int operationId) {
		// Removes this id's pending handler messages so a queued progress reply cannot reopen the
		// dialog right after it is cleared.
		messageHandler.removeMessages(operationId);
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setOperationId(operationId);
		msg.setMessageType(MSG_MINIMIZE_OPERATION);
		sendMessage(msg);
		clearProgressDialog();
		// Once the id is ignored, handleMessage drops its later replies, including the finish, so
		// no dialog or toast appears unless restoreOperation tracks it again.
		ignoreOperation(operationId);
	}

	public void cancelOperation(int operationId) {
		messageHandler.removeMessages(operationId);
		// Local cleanup happens before the cancel request, so replies still in flight for this id
		// are already filtered out.
		clearProgressDialog();
		ignoreOperation(operationId);
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setOperationId(operationId);
		msg.setMessageType(MSG_CANCEL_OPERATION);
		sendMessage(msg);

	}

	/**
	 * A null id means a fresh rename dialog was dismissed and the service has nothing to cancel.
	 */
	public void cancelRenameOperation(Integer operationId) {
		clearState(DialogState.UserInput);
		if (operationId != null) {
			cancelOperation(operationId);
		}
	}

	/**
	 * With a null operationId this starts a fresh rename. Otherwise it answers a pending collision
	 * with RENAME_RESOLUTION and the new name.
	 */
	public void rename(Integer operationId, String sourcePath, String newName) {
		// The rename dialog has been answered, so a recorded UserInput state is released; a
		// Progress state is left as it is.
		clearState(DialogState.UserInput);
		if (operationId == null) {
			final FileOperationMessage msg = new FileOperationMessage();
			msg.setFilePaths(sourcePath);
			msg.setDesiredName(newName);
			msg.setMessageType(MSG_START_OPERATION);
			msg.setOperationCode(RENAME_OPERATION_CODE);
			sendMessage(msg);
		} else {
			sendResolveCollisionMessage(operationId, RENAME_RESOLUTION, newName, false /*Apply to all is not an option here.*/);
		}
	}

	public void resolveCollision(int operationId, int resolutionCode, ParcelableNodeData sourceNode,
			ParcelableNodeData destinationFolder, boolean applyToAll) {
		// Releases UserInput because the collision dialog has been answered; a follow-up rename
		// dialog will set it again.
		clearState(DialogState.UserInput);
		// RENAME_RESOLUTION without apply-to-all needs a name, so the rename dialog opens first.
		// Any other resolution is sent straight away with no name.
		if (resolutionCode == RENAME_RESOLUTION && !applyToAll) {
			// The rename dialog is pre-filled with FileUtils.getUniqueFileName for the destination
			// folder's parent URI and the source node's name.
			final String initialInput = FileUtils.getUniqueFileName(destinationFolder.getParentURI(), sourceNode.getNodeName());
			startRename(operationId, sourceNode, initialInput);
		} else {
			sendResolveCollisionMessage(operationId, resolutionCode, null, applyToAll);
		}
	}

	private void sendResolveCollisionMessage(int operationId, int resolutionCode, String name, boolean applyToAll) {
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setResolutionCode(resolutionCode);
		msg.setMessageType(MSG_OPERATION_RESOLVE);
		msg.setDesiredName(name);
		msg.setOperationId(operationId);
		msg.setApplyToAll(applyToAll);
		sendMessage(msg);
	}

	/**
	 * Mirrors rename: a null id creates a folder, and a non-null id answers a name
	 * collision for that operation.
	 */
	public void createFolder(Integer operationId, String targetPath, String name) {
		clearState(DialogState.UserInput);
		if (operationId == null) {
			final FileOperationMessage msg = new FileOperationMessage();
			msg.setFilePaths(targetPath);
			msg.setDesiredName(name);
			msg.setMessageType(MSG_START_OPERATION);
			msg.setOperationCode(NEW_FOLDER_OPERATION_CODE);
			sendMessage(msg);
		} else {
			// A name clash for a new folder is answered with RENAME_RESOLUTION and the name the
			// user typed, with apply-to-all off.
			sendResolveCollisionMessage(operationId, RENAME_RESOLUTION, name, false);
		}
	}

	public void cancelNewFolderOperation(Integer operationId) {
		clearState(DialogState.UserInput);
		if (operationId != null) {
			cancelOperation(operationId);
		}
	}

	/**
	 * The service assigns the operation id. Tracking only starts when its
	 * MSG_OPERATION_PROGRESS_PREPARING reply comes back through handleMessage.
	 */
	public void copy(ArrayList<String> nodeUris, String targetUri) {
		clearState(DialogState.UserInput);
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setFilePaths(nodeUris);
		msg.setTargetNodePath(targetUri);
		msg.setMessageType(MSG_START_OPERATION);
		msg.setOperationCode(COPY_OPERATION_CODE);
		sendMessage(msg);
	}

	public void move(ArrayList<String> nodeUris, String targetUri) {
		clearState(DialogState.UserInput);
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setFilePaths(nodeUris);
		msg.setTargetNodePath(targetUri);
		msg.setMessageType(MSG_START_OPERATION);
		msg.setOperationCode(MOVE_OPERATION_CODE);
		sendMessage(msg);
	}

	/**
	 * Only opens the new-folder dialog with a null operation id; no message is sent here. A
	 * missing or nonexistent parent makes it do nothing.
	 */
	public void createFolder(File parent) {
		if (parent == null || !parent.exists()) {
			return;
		}
		final String initialInput = FileUtils.getUniqueFileName(parent.getUriString(), getString(R.string.new_folder_default_name));
		final NewFolderDialog newFolderDialog = NewFolderDialog.newInstance(null, parent.getUriString(), initialInput, null);
		showDialog(newFolderDialog, NEW_FOLDER_DIALOG_TAG, DialogState.UserInput);
	}

	public void delete(ArrayList<String> filesUris) {
		clearState(DialogState.UserInput);
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setFilePaths(filesUris);
		msg.setMessageType(MSG_START_OPERATION);
		msg.setOperationCode(DELETE_OPERATION_CODE);
		sendMessage(msg);
	}

	/**
	 * Opens SelectOperationDialog for the chosen nodes and destination, passing widgetId along;
	 * nothing is sent to the service here.
	 */
	public void startFileOperation(List<File> nodes, File destination, int widgetId) {
		if (destination == null || !destination.exists()) {
			return;
		}
		final SelectOperationDialog dialog = SelectOperationDialog.newInstance(File.getNodeUris(nodes), destination.getUriString(), widgetId);
		showDialog(dialog, OPERATION_DIALOG_TAG, DialogState.UserInput);
	}

	
	/**
	 * starts a rename operation for a certain node. this will invoke a rename dialog
	 * @param node
	 */
	public void startRename(File node) {
		if(node == null || !node.exists()){
			return;
		}
		final File parent = node.getParent();
		String initialInput;
		// A node with no parent keeps its own name as the suggestion instead of a name from
		// FileUtils.getUniqueFileName.
		if (parent == null) {
			initialInput = node.getName();
		} else {
			initialInput = FileUtils.getUniqueFileName(parent.getUriString(), node.getName());
		}
		startRename(null /* none operationId */, new ParcelableNodeData(node), initialInput);
	}

	private void startRename(Integer operationId, ParcelableNodeData node, String initialInput) {
		final NodeRenameDialog nodeRenameDialog = NodeRenameDialog.newInstance(operationId, node ,initialInput);
		showDialog(nodeRenameDialog, RENAME_DIALOG_TAG, DialogState.UserInput);
	}

	/**
	 * Uses the target node's own URI, not its parent, as the folder for
	 * FileUtils.getUniqueFileName, and passes the operation id so the dialog's answer resolves
	 * this collision.
	 */
	private void showRenameDialogFromErrorMessage(final FileOperationMessage msg) {
		final ParcelableNodeData source = msg.getSourceNodeData();
		final ParcelableNodeData target = msg.getTargetNodeData();
		final String desiredName = FileUtils.getUniqueFileName(target.getNodeURI(), msg.getDesiredName());
		startRename(msg.getOperationId(), source, desiredName);

	}

	/**
	 * Resets only when the recorded state matches. For example, closing a rename dialog with
	 * Progress recorded leaves Progress in place.
	 */
	private void clearState(DialogState state) {
		synchronized (this) {
			if (currentState == state) {
				currentState = DialogState.None;
			}
		}
	}

	private void showProgressDialog(FileOperationMessage msg) {
		final int operationId = msg.getOperationId();
		final int operationCode = msg.getOperationCode();
		// Null on the first reply of an operation, or after the dialog has been dismissed.
		FileOperationProgressDialog dialog = (FileOperationProgressDialog) getDialog(PROGRESS_DIALOG_TAG);
		if (dialog == null) {
			dialog = FileOperationProgressDialog.newInstance(operationId, operationCode);
			showDialog(dialog, PROGRESS_DIALOG_TAG, DialogState.Progress);
			// Runs the show transaction now so the getDialog lookup on the next reply finds this
			// dialog.
			getFragmentManager().executePendingTransactions();
		} else {
			// A reply for a different operation replaces the dialog; a reply for the same id
			// reuses it.
			if (dialog.getOperationId() != operationId) {
				dialog.dismiss();
				// The old dialog is gone, so the new one may take the Progress state.
				clearState(DialogState.Progress);
				dialog = FileOperationProgressDialog.newInstance(operationId, operationCode);
				showDialog(dialog, PROGRESS_DIALOG_TAG, DialogState.Progress);
				getFragmentManager().executePendingTransactions();
			}
		}
		// A preparing reply only makes sure the dialog exists; only MSG_OPERATION_PROGRESS updates
		// its content.
		int messageType = msg.getMessageType();
		if (messageType == MSG_OPERATION_PROGRESS) {
			String currentName;
			// Extraction reports the source node's name, while other operations report the
			// desired name.
			if (msg.getOperationCode() == EXTRACT_OPERATION_CODE) {
				currentName = msg.getSourceNodeData().getNodeName();
			} else {
				currentName = msg.getDesiredName();
			}
			
			boolean showDetailedProgress;
			// Copy, move and both compress codes report kilobytes and speed; every other code only
			// shows a name.
			showDetailedProgress = operationCode == COPY_OPERATION_CODE
					|| operationCode == MOVE_OPERATION_CODE 
					|| operationCode == ZIP_COMPRESS_OPERATION_CODE 
					|| operationCode == TAR_COMPRESS_OPERATION_CODE;
			
			if (showDetailedProgress) {
				final int max = msg.getMaxKiloBytes();
				int progress = msg.getProcessedKiloBytes();
				Float currentSpeed = msg.getCurrentTransferSpeed();
				// The detailed view always shows the source node name, whatever currentName holds.
				dialog.updateProgress(msg.getSourceNodeData().getNodeName(), progress, max,currentSpeed);
			} else {
				dialog.updateProgress(currentName);
			}
		}
	}

	/**
	 * Unconditional reset, used by restoreOperation whatever dialog state was recorded.
	 */
	private void clearState() {
		synchronized (this) {
			currentState = DialogState.None;
		}
	}

	/**
	 * Does nothing unless Progress is recorded. If the tag lookup misses, it runs pending
	 * transactions and looks again, because a shown dialog is committed asynchronously.
	 */
	private void clearProgressDialog() {
		synchronized (this) {
			if (currentState != DialogState.Progress) {
				return;
			}
		}
		FileOperationProgressDialog dialog = (FileOperationProgressDialog) getDialog(PROGRESS_DIALOG_TAG);
		if (dialog == null) {
			getFragmentManager().executePendingTransactions();
			dialog = (FileOperationProgressDialog) getDialog(PROGRESS_DIALOG_TAG);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		clearState(DialogState.Progress);
	}

	private DialogFragment getDialog(String tag) {
		return (DialogFragment) getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Read and written only inside synchronized(this) blocks.
	 */
	private DialogState currentState = DialogState.None;

	/**
	 * Non-progress dialogs first dismiss any progress dialog. UserInput always replaces the
	 * recorded state, but Progress is accepted only from None. For example, if a collision dialog
	 * is open and a progress reply arrives, this returns without showing anything. The nested lock
	 * is the same monitor, so entering it again does not block.
	 */
	private void showDialog(DialogFragment dialog, String tag, DialogState newState) {
		synchronized (this) {
			if (newState != DialogState.Progress) {
				clearProgressDialog();
			}
			synchronized (FileOperationManager.this) {
				if (currentState == DialogState.None || newState != DialogState.Progress) {
					currentState = newState;
				} else {
					return;
				}
			}
			Log.i(TAG, "Showing dialog " + tag);
			dialog.show(getFragmentManager(), tag);
		}
	}

	/**
	 * startService comes before bindService so the service is a started service and does not
	 * depend on this binding to stay alive.
	 */
	private void bindService() {
		if (isServiceBound) {
			return;
		}
		Activity activity = getActivity();
		activity.startService(new Intent(activity, FileOperationService.class));
		activity.bindService(new Intent(activity, FileOperationService.class), mConnection, Context.BIND_AUTO_CREATE);
		isServiceBound = true;
	}

	private void unbindService() {
		if (isServiceBound) {
			// Counts as finished when there is no activity or it is not changing configuration.
			// During a rotation the service is sent MSG_ACTIVITY_DESTROYED instead.
			final boolean isFinished = getActivity() == null || !getActivity().isChangingConfigurations();
			// The raw Message overload does not queue. If mService is null, send throws and the
			// exception is caught and printed.
			Message msg = new Message();
			msg.arg1 = isFinished ? MSG_ACTIVITY_FINISHED : MSG_ACTIVITY_DESTROYED;
			sendMessage(msg);
			getActivity().unbindService(mConnection);
			Log.i(TAG, "Unbinding service");
			mService = null;
		}
		// Reset even when nothing was bound, so the next onResume binds again.
		isServiceBound = false;
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Announces the client first and gives the service messenger as replyTo, so replies
			// reach messageHandler.
			Message msg = Message.obtain(null, -1);
			msg.arg1 = MSG_ACTIVITY_STARTED;
			msg.replyTo = messenger;
			sendMessage(msg);
			Log.i(TAG, "bound to service");
			// mService is already set, so each drained message goes straight to the service in the
			// order it was queued.
			while (outgoingMessages.size() > 0) {
				final FileOperationMessage fmsg = outgoingMessages.remove(0);
				sendMessage(fmsg);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "connection to service lost");
			// Later requests queue until a new connection opens. isServiceBound stays true, so
			// bindService will not rebind before onPause resets it.
			mService = null;

		}

	};

	private void showNewFolderDialogFromErrorMessage(final FileOperationMessage msg) {
		final String desiredName = msg.getDesiredName();
		final ParcelableNodeData targetData = msg.getTargetNodeData();
		final String targetPath = targetData.getNodeURI();
		final String initialInput = FileUtils.getUniqueFileName(targetPath, desiredName);
		final int operationId = msg.getOperationId();
		// The dialog explains the clash with the quoted desired name, and its input is pre-filled
		// from FileUtils.getUniqueFileName for the target URI.
		final String message = "\"" + desiredName + "\" already exists";
		final NewFolderDialog newFolderDialog = NewFolderDialog.newInstance(operationId, targetPath, initialInput, message);
		showDialog(newFolderDialog, NEW_FOLDER_DIALOG_TAG, DialogState.UserInput);
	}

	private void showCollisionDialogFromErrorMessage(FileOperationMessage errorMessage) {
		// The whole error message and the injector go to the collision dialog builder, which takes
		// the source and destination details from them.
		final NodeCollisionDialog nodeCollisionDialog = NodeCollisionDialog.Builder.newInstance(errorMessage, injector);
		showDialog(nodeCollisionDialog, COLLISION_DIALOG_TAG, DialogState.UserInput);
	}

	private void showFinishedOperationToast(final FileOperationMessage msg) {
		final int operationCode = msg.getOperationCode();
		String toastMessage = null;
		// Destination data is used both for the archive or extract toast text and for moving the
		// pane.
		final ParcelableNodeData nodeData = msg.getDestinationData();
		// Rename and new-folder finishes match no case, so they get no toast but may still move
		// the pane.
		switch (operationCode) {
		case COPY_OPERATION_CODE:
			toastMessage = getString(R.string.finished_copying);
			break;
		case MOVE_OPERATION_CODE:
			toastMessage = getString(R.string.finished_moving);
			break;
		case DELETE_OPERATION_CODE:
			toastMessage = getString(R.string.finished_deleting);		
			break;
		case TAR_COMPRESS_OPERATION_CODE:
		case ZIP_COMPRESS_OPERATION_CODE:
			if (nodeData != null) {
				toastMessage = getString(R.string.finished_archiving, nodeData.getNodeName());	
			}
			break;
		case EXTRACT_OPERATION_CODE:
			if (nodeData != null) {
				toastMessage = getString(R.string.finished_extracting, nodeData.getNodeName());
			}
			break;
		}

		if (toastMessage != null) {
			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
		}

		// For example, an operation minimized and then restored is tracked again, so its finish
		// shows a toast, but it stays in ignoredOperations and the pane does not move.
		if (!ignoredOperations.contains(msg.getOperationId())) {
			if (nodeData != null) {
				final FileBrowserActivity activity = (FileBrowserActivity) getActivity();
				// The cast requires the host activity to be FileBrowserActivity.
				activity.snapFocusedPaneToUri(nodeData.getNodeURI());
			}
		}
	}

	/**
	 * Make sure to use this method and not {@link FileOperationMessage#sendMessageTo(Messenger)} directly.
	 */
	private void sendMessage(FileOperationMessage message) {
		// While no service is connected the request is queued, so calls made before binding
		// completes are delivered later.
		if (mService == null) {
			outgoingMessages.add(message);
		} else {
			message.sendMessageTo(mService);
		}
	}

	private void sendMessage(Message message) {
		try {
			mService.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passed as replyTo in the MSG_ACTIVITY_STARTED handshake, so replies enter messageHandler.
	 */
	private final Messenger messenger = new Messenger(messageHandler);

	public void onPreparingMessageReceived(FileOperationMessage preparingMessage) {
		showProgressDialog(preparingMessage);
	}

	public void onProgressMessageReceived(FileOperationMessage progressMessage) {
		showProgressDialog(progressMessage);
	}

	public void onErrorMessageReceived(final FileOperationMessage errorMessage) {
		// The progress dialog is removed before any follow-up dialog asks the user for input.
		clearProgressDialog();
		int errorCode = errorMessage.getErrorCode();
		int operationCode = errorMessage.getOperationCode();

		// ERROR_UNSPECIFIED gets a plain error dialog. Every other error is handled as a name
		// conflict, routed by operation code.
		if (errorCode == ERROR_UNSPECIFIED) {
			showErrorDialog(errorMessage);
		} else {
			if (operationCode == NEW_FOLDER_OPERATION_CODE) {
				showNewFolderDialogFromErrorMessage(errorMessage);
			} else if (operationCode == RENAME_OPERATION_CODE) {
				showRenameDialogFromErrorMessage(errorMessage);
			} else {
				showCollisionDialogFromErrorMessage(errorMessage);
			}
		}
	}

	private void showErrorDialog(final FileOperationMessage msg) {
		final NodeErrorDialog nodeErrorDialog = NodeErrorDialog.Builder.newInstance(msg);
		showDialog(nodeErrorDialog, ERROR_DIALOG_TAG, DialogState.UserInput);
	}

	private void onFinishedMessageReceived(FileOperationMessage finishedMessage) {
		clearProgressDialog();
		showFinishedOperationToast(finishedMessage);
	}

	@Override
	public void handleMessage(Message msg) {
		// The operation id is read before filtering because every branch below depends on it.
		final FileOperationMessage fileOperationMessage = new FileOperationMessage(msg);
		final int operationId = fileOperationMessage.getOperationId();
		// Only a MSG_OPERATION_PROGRESS_PREPARING message can start tracking an operation. All
		// other types for untracked ids are dropped.
		if (fileOperationMessage.getMessageType() == MSG_OPERATION_PROGRESS_PREPARING) {
			handleOperation(operationId);
		} else {
			if (!shouldHandleOperation(operationId)) {
				Log.i(TAG, "Ignoring message for operation " + operationId);
				return;
			}
		}
		switch (fileOperationMessage.getMessageType()) {
		case MSG_OPERATION_FINISHED:
			onFinishedMessageReceived(fileOperationMessage);
			// A finished operation cannot be restored, so the id is cleared.
			lastOperationId = -1;
			break;
		case MSG_OPERATION_ERROR:
			onErrorMessageReceived(fileOperationMessage);
			// An error still awaits an answer, so restoreLastOperation may reopen it.
			lastOperationId = operationId;
			break;
		case MSG_OPERATION_PROGRESS:
			onProgressMessageReceived(fileOperationMessage);
			lastOperationId = operationId;
			break;
		case MSG_OPERATION_PROGRESS_PREPARING:
			onPreparingMessageReceived(fileOperationMessage);
			lastOperationId = operationId;
			break;
		}
	}

	@Override
	public boolean onStoreMessage(Message message) {
		return true;
	}

	/**
	 * Zip and tar.gz differ only in the operation code passed to startCompressOperation.
	 */
	public void startZipCompressOperation(ArrayList<String> selectedNodeUris, String currentNodeIdentifier, String archiveName) {		
		startCompressOperation(selectedNodeUris, currentNodeIdentifier, archiveName, ZIP_COMPRESS_OPERATION_CODE);
	}
	
	public void startTarGzCompressOperation(ArrayList<String> selectedNodeUris, String currentNodeIdentifier, String archiveName) {		
		startCompressOperation(selectedNodeUris, currentNodeIdentifier, archiveName, TAR_COMPRESS_OPERATION_CODE);
	}
	
	/**
	 * The archive name travels as the desired name, and currentNodeIdentifier is the target path.
	 */
	private void startCompressOperation(ArrayList<String> selectedNodeUris, String currentNodeIdentifier, String archiveName, int operationCode) {
		clearState(DialogState.UserInput);
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setFilePaths(selectedNodeUris);
		msg.setTargetNodePath(currentNodeIdentifier);
		msg.setMessageType(MSG_START_OPERATION);
		msg.setOperationCode(operationCode);
		msg.setDesiredName(archiveName);
		sendMessage(msg);
	}

	/**
	 * Only the archive URI is sent; no target path is set here.
	 */
	public void startExtractOperation(String uri) {
		clearState(DialogState.UserInput);
		final FileOperationMessage msg = new FileOperationMessage();
		msg.setFilePaths(uri);
		msg.setMessageType(MSG_START_OPERATION);
		msg.setOperationCode(EXTRACT_OPERATION_CODE);
		sendMessage(msg);		
	}
}
