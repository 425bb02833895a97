package com.garlevia.filewrangler.operation;

import android.os.Messenger;

import com.garlevia.filewrangler.file.File;

import java.util.List;

public class CopyOperation extends WorkQueueFileOperation {
	public CopyOperation(int operationId, Messenger resultMessenger,
			List<String> sourceUris, String targetUri) {
		super(operationId, resultMessenger, COPY_OPERATION_CODE, sourceUris, targetUri);
	}

	/**
	 * Copies the source of the specified data into the target specified in
	 * data.target, unless data.target is the direct parent of data.source, in
	 * which case a unique name is being generated.
	 * 
	 * @param data
	 * @see com.garlevia.filewrangler.operation.WorkQueueFileOperation#doWork(com.garlevia.filewrangler.operation.NodeOperationData)
	 */
	@Override
	protected Integer doWork(NodeOperationData data) {
		Integer operationResult = null;
		File target = data.getTargetNode();
		File source = data.getSourceNode();
		String desiredName = data.getDesiredName();
		
		// A copy into the source's own parent would collide with the source's name, so the safe
		// name is used instead.
		if (target.isParentOf(source)) {
			desiredName = data.getSafeDesiredName(); 
		}
		
		try {
			File copy = source.copyTo(target, desiredName, getProgressMonitor());
			// A null copy without an exception is also treated as an unknown error.
			if (copy == null) {
				// unknown error
				operationResult = ERROR_UNSPECIFIED;
			} else {
				// Sub nodes are queued with the new copy as their target, so children land inside
				// the copy rather than beside it.
				addSubNodesToWorkQueue(source, copy);
			}
		} catch (NameCollisionException e) {
			operationResult = source.isDirectory() ? ERROR_DIRECTORY_NAME_CONFLICT : ERROR_FILE_NAME_CONFLICT;
		} catch (Exception e) {
			// Any other failure maps to ERROR_UNSPECIFIED.
			operationResult = ERROR_UNSPECIFIED;
		}

		
		return operationResult;
	}

	@Override
	protected void onFinish() {
		notifyFinished();
	}

}
