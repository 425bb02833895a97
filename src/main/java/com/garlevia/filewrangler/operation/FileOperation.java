package com.garlevia.filewrangler.operation;

import android.os.Messenger;
import android.util.SparseArray;

import com.garlevia.filewrangler.file.File;

/**
 * This class describes an asynchronous file operation. It is not written to be used independently, instead it is used
 * as base class by the operation types. <br>
 * <br>
 * Each file operation holds an ID and an operation code and reports its state as messages to a parent messenger.
 * 
 */
public abstract class FileOperation implements Runnable, FileOperationProtocol {

	/**
	 * Caches results to the desired user resolution if the apply to all checkbox was clicked in the UI
	 */
	private final SparseArray<Integer> applyToAllMap = new SparseArray<Integer>();

	/**
	 * The error last occurred if any
	 */
	private Integer lastError = null;

	/**
	 * Used to keep track whether {@link #onPrepare()} still has to be called before starting.
	 */
	private boolean firstRun = true;

	/**
	 * Stores the last message that was sent.
	 */
	private FileOperationMessage lastMessage = null;

	/**
	 * Holds whether cancel was called on this operation
	 */
	private boolean isCanceled = false;

	/**
	 * The timestamp when this operation was created. We attach this to our messages.
	 */
	private long operationStart = 0;

	/**
	 * The unique id of this file operation
	 */
	private final int id;
	/**
	 * The code identifying the operation pseudo-type
	 */
	private final int operationCode;
	/**
	 * The messenger that we will use to communicate updates with the UI thread.
	 */
	private final Messenger parentMessenger;
	/**
	 * Used to keep track whether we are currently running.
	 */
	private boolean isRunning = false;

	/**
	 * Creates a new instance of this class, connected to the specified Messenger and holding the operation ID
	 * provided.
	 * @param operationId The unique ID for this operation
	 * @param resultMessenger Provides a way to post result messages
	 * @param code The code identifying the operation pseudo-type
	 */
	public FileOperation(final int operationId, final Messenger resultMessenger, final int code) {
		super();
		id = operationId;
		parentMessenger = resultMessenger;
		operationCode = code;
		// Set once at construction so every message of this operation carries the same start time.
		operationStart = System.currentTimeMillis();
	}

	/**
	 * Should be called from the UI thread to resolve errors previously posted.
	 * @param errorCode The resolution chosen for the last error
	 * @param desiredName The desired new name as chosen by the user
	 * @param applyToAll Whether this resultion should be applied to all errors of this kind
	 */
	public final void resolveConflict(Integer errorCode, String desiredName, boolean applyToAll) {
		// A resolution is cached only while an error is outstanding. It is keyed by that error
		// code, so later errors with the same code can be answered through getErrorResolution.
		// lastError is cleared so that a second apply-to-all cannot reuse the old code. onContinue
		// is called either way.
		if (applyToAll && lastError != null) {
			applyToAllMap.put(lastError, errorCode);
			lastError = null;
		}

		onContinue(errorCode, desiredName, applyToAll);

	}

	/**
	 * Marks the {@link #FileOperation} as canceled, it is executed asynchronously and does not stop immediately. Sets
	 * {@link #isCanceled} to true.
	 */
	public final void cancel() {
		// cancel and isCanceled lock on this so that a flag set from another thread is seen by the
		// running operation.
		synchronized (this) {
			isCanceled = true;
		}
	}

	/**
	 * @return the isCanceled
	 */
	public final boolean isCanceled() {
		synchronized (this) {
			return isCanceled;
		}
	}

	/**
	 * Runs the operation with whichever logic the concrete implementation requires.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// isRunning is true only while run is executing.
		isRunning = true;
		// onPrepare runs on the first call only. Later calls to run go straight to onStart.
		if (firstRun) {
			onPrepare();
			// The flag is cleared only after onPrepare returns. If onPrepare throws, the next run
			// prepares again.
			firstRun = false;
		}

		onStart();
		isRunning = false;
	}

	/**
	 * Called once on the first run, before {@link #onStart()}. Use this to do your operation initializing.
	 */
	protected abstract void onPrepare();

	/**
	 * Core operations for this file operation. This method is called from within {@link #run()}.
	 */
	protected abstract void onStart();

	/**
	 * Called from {@link #resolveConflict(Integer, String, boolean)} with the resolution for the last error, to
	 * continue the operation.
	 * @param resultCode
	 *          The chosen resolution
	 * @param newName
	 *          The new name that should be used to retry the failed operation
	 * @param applyToAll
	 *          true if this error should always be resolved the same using the resultCode provided
	 */
	protected abstract void onContinue(int resultCode, String newName, boolean applyToAll);

	/**
	 * @return the isRunning
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Posts a {@link FileOperationMessage} of type OPERATION_FINISHED to the parent messenger, holding the
	 * destination node if any
	 */
	protected void notifyFinished(File destination) {
		// 0: operation finished
		FileOperationMessage message = createMessage(MSG_OPERATION_FINISHED, null);

		if (destination != null) {
			message.setDestinationData(new ParcelableNodeData(destination));
		}

		// Every sent message is kept so the current state can be read again through
		// getLastMessage.
		lastMessage = message;
		message.sendMessageTo(parentMessenger);
	}

	/**
	 * Calls notifyFinished with a null parameter.
	 */
	protected void notifyFinished() {
		notifyFinished(null);
	}

	/**
	 * Posts a Message to the specified messenger, indicating that at the specified node an error occurred. Stores
	 * errorCode in lastError.
	 * @param nodeData
	 *          The node data that is being processed when the error occurred
	 * @param errorCode
	 *          The type of error
	 */
	protected void notifyError(NodeOperationData nodeData, int errorCode) {
		// 1: operation failed
		FileOperationMessage message = createMessage(MSG_OPERATION_ERROR, nodeData);
		message.setErrorCode(errorCode);

		// This is the code that resolveConflict uses as the key for an apply-to-all resolution.
		lastError = errorCode;
		lastMessage = message;

		message.sendMessageTo(parentMessenger);
	}

	/**
	 * Posts a Message to the specified messenger, holding progress information on this operation
	 * @param nodeData
	 *          The node data that is currently being operated on
	 * @param processedKiloBytes
	 *          The number of KB that has previously been processed
	 * @param maxKiloBytes
	 *          The overall number of KB that need to be processed
	 * @param currentSpeed
	 *          The current transfer speed, may be null
	 */
	protected void notifyProgress(NodeOperationData nodeData, int processedKiloBytes, int maxKiloBytes, Float currentSpeed) {
		// 2: operation progress
		FileOperationMessage message = createMessage(MSG_OPERATION_PROGRESS, nodeData);
		if (currentSpeed != null) {
			message.setCurrentTransferSpeed(currentSpeed);
		}
		message.setProcessedKiloBytes(processedKiloBytes);
		message.setMaxKiloBytes(maxKiloBytes);

		lastMessage = message;
		message.sendMessageTo(parentMessenger);
	}

	/**
	 * Posts progress with zero progress data.
	 */
	protected void notifyProgress(NodeOperationData nodeData) {
		// Used when only the current node changes; it sends 0 of 0 KB and no speed.
		notifyProgress(nodeData, 0, 0, null);
	}

	/**
	 * Posts a Message of type OPERATION_PREPARING to the specified messenger. Intended to let the UI know we are
	 * currently preparing this operation.
	 */
	protected void notifyPreparing() {
		FileOperationMessage message = createMessage(MSG_OPERATION_PROGRESS_PREPARING, null);
		lastMessage = message;

		message.sendMessageTo(parentMessenger);
	}

	/**
	 * Internal helper method, creates a new FileOperationMessage and sets all common parameters.
	 * @param messageType The message type for this message
	 * @param nodeData The node data to attach, may be null
	 * @return the message with all common parameters set
	 */
	private FileOperationMessage createMessage(int messageType, NodeOperationData nodeData) {
		// Every notify method builds its message here, so each message carries the id, type,
		// operation code and start time.
		FileOperationMessage message = new FileOperationMessage();
		message.setOperationId(id);
		message.setMessageType(messageType);
		message.setOperationCode(operationCode);
		message.setOperationStart(operationStart);

		// Each node is attached only when present. The desired name is copied even when it is
		// null.
		if (nodeData != null) {
			if (nodeData.getSourceNode() != null) {
				message.setSourceNodeData(new ParcelableNodeData(nodeData.getSourceNode()));
			}
			if (nodeData.getTargetNode() != null) {
				message.setTargetNodeData(new ParcelableNodeData(nodeData.getTargetNode()));
			}
			File destinationNode = nodeData.getDestinationNode();
			if (destinationNode != null) {
				message.setDestinationData(new ParcelableNodeData(destinationNode));
			}
			message.setDesiredName(nodeData.getDesiredName());
		}

		return message;
	}

	/**
	 * Returns any existing cached resolution for the passed error / conflict code.
	 * @param errorCode
	 * @return the cached resolution, or null if there is none
	 */
	protected Integer getErrorResolution(int errorCode) {
		return applyToAllMap.get(errorCode);
	}

	/**
	 * @return the lastMessage
	 */
	public FileOperationMessage getLastMessage() {
		return lastMessage;
	}

}
