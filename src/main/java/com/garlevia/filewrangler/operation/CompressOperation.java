package com.garlevia.filewrangler.operation;

import android.net.Uri;
import android.os.Messenger;
import android.util.Log;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.util.Compressor;
import com.garlevia.filewrangler.util.UriUtils;

import java.util.List;

/**
 * Compresses the files specified through {@link #CompressOperation}
 * 
 */
public abstract class CompressOperation extends WorkQueueFileOperation {

	private static final String TAG = "CompressOperation";
	/**
	 * Handles the compression
	 */
	private Compressor compressor = null;
	/**
	 * The node we are compressing into.
	 */
	private File targetParent = null;
	/**
	 * We need this persisted so we can use it in our last message.
	 */
	private String archiveUri = null;

	/**
	 * Creates a new instance of this class, connected to the specified Messenger,
	 * holding the operation ID provided, and running with the specified
	 * operation code.
	 * 
	 * @param operationId
	 *          The unique ID for this operation
	 * @param resultMessenger
	 *          Provides a way to post result messages
	 * @param operationCode
	 *          The code identifying this operation
	 * @param sourceUris
	 *          The list of URIs for the compression sources
	 * @param targetUri
	 *          the URI of the directory the archive is created in
	 * @param desiredName
	 *          the desired name for the target archive
	 */
	public CompressOperation(int operationId, Messenger resultMessenger, int operationCode, List<String> sourceUris,
	    String targetUri, String desiredName) {
		super(operationId, resultMessenger, operationCode, sourceUris, targetUri);

		// The archive URI is kept because both the compressor and the final finished message need
		// it. It must be built before createCompressor is called.
		archiveUri = UriUtils.create(targetUri, desiredName);
		// createCompressor runs from this constructor, before any subclass constructor body or
		// field initializer. An override can therefore rely only on its argument.
		compressor = createCompressor(archiveUri);
		targetParent = File.createNodeFromUri(targetUri);
	}

	/**
	 * Adds the source of the specified data to the archive, opening the
	 * compressor if needed, and queues its sub nodes.
	 * 
	 * @param data
	 * @see com.garlevia.filewrangler.operation.WorkQueueFileOperation#doWork(com.garlevia.filewrangler.operation.NodeOperationData)
	 */
	@Override
	protected Integer doWork(NodeOperationData data) {
		Integer result = null;
		File source = data.getSourceNode();
		String relativePath = getRelativePath(source.getUriString());
		try {
			// The compressor is opened on the first node only. Every later doWork call adds to the
			// same open archive.
			if (!compressor.isOpen()) {
				compressor.open();
			}
			compressor.addEntry(source, relativePath, getProgressMonitor());
			// The target is null because sub nodes are written into this archive rather than
			// copied to a node.
			addSubNodesToWorkQueue(source, null);
		} catch (Exception e) {
			Log.e(TAG, "Failed to compress from unknown exception", e);
			// unknown error
			result = ERROR_UNSPECIFIED;
		}

		// Null means the entry was added, and ERROR_UNSPECIFIED means any exception was caught.
		return result;
	}

	/**
	 * Generates the relative path for the specified node URI in the zip file
	 * relative to the target directory
	 * 
	 * @param nodeUri
	 * @return the relative path, or an empty string if there is none
	 */
	protected String getRelativePath(final String nodeUri) {
		String result = null;

		if (targetParent == null) {
			result = "";
		} else {
			String targetUri = Uri.decode(targetParent.getUriString());
			String decodedNodeUri = Uri.decode(nodeUri);
			if (decodedNodeUri.startsWith(targetUri)) {
				result = decodedNodeUri.substring(targetUri.length());
				if ("/".equals(result)) {
					result = "";
				}
			} else {
				// Return empty string, the node is not inside the target directory.
				result = "";
			}
		}

		return result;
	}

	/**
	 * Provides the archive node to {@link #notifyFinished(File)} as destination
	 * 
	 * @see com.garlevia.filewrangler.operation.WorkQueueFileOperation#onFinish()
	 */
	@Override
	protected void onFinish() {
		// The archive is closed before the finished message names it as the destination.
		compressor.close();
		notifyFinished(File.createNodeFromUri(archiveUri));
	}

	/**
	 * Factory method returning an initialized compressor
	 * 
	 * @param archiveUri
	 *          the full URI for the target archive
	 * @return the compressor
	 */
	protected abstract Compressor createCompressor(String archiveUri);
}
