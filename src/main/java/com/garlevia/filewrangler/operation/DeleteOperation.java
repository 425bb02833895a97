package com.garlevia.filewrangler.operation;

import android.os.Messenger;

import java.util.List;

/**
 * Deletes the files specified in file list.
 */
public class DeleteOperation extends WorkQueueFileOperation {
	
	/**
	 * Creates a new instance of this class, connected to the specified Messenger, holding the operation ID
	 * provided, and working on the list of files provided.
	 * @param operationId The unique ID for this operation
	 * @param resultMessenger Provides a way to post result messages
	 * @param fileList The list of files that should be deleted.
	 */
	public DeleteOperation(int operationId, Messenger resultMessenger, List<String> fileList) {
		super(operationId, resultMessenger, DELETE_OPERATION_CODE, fileList, null);
	}

	/**
	 * Deletes the node specified as data.source
	 * @see com.garlevia.filewrangler.operation.WorkQueueFileOperation#doWork(com.garlevia.filewrangler.operation.NodeOperationData)
	 */
	@Override
	protected Integer doWork(NodeOperationData data) {
		Integer operationResult = null;
		
		try {
			// A false return from delete and a thrown exception are reported the same way.
			if (! data.getSourceNode().delete()) {
				// unknown error
				operationResult = ERROR_UNSPECIFIED;
			} 
		} catch (Exception e) {
			operationResult = ERROR_UNSPECIFIED;
		}
		
		// This is null only when the node was deleted, and ERROR_UNSPECIFIED otherwise.
		return operationResult;
	}

	/**
	 * Deleting does not need any specific finish handling, it only reports that it is finished.
	 * @see com.garlevia.filewrangler.operation.WorkQueueFileOperation#onFinish()
	 */
	@Override
	protected void onFinish() {
		notifyFinished();
	}

}
