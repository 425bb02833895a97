package com.garlevia.filewrangler.operation;

import android.os.Messenger;
import android.util.Log;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.util.Extractor;
import com.garlevia.filewrangler.util.FileUtils;
import com.garlevia.filewrangler.util.ProgressMonitor;

/**
 * Extracts an archive.
 * 
 */
public class ExtractArchiveOperation extends FileOperation {
	
	private static String TAG = "ExtractArchiveOperation";
	
	/**
	 * The full URI to the source archive to be extracted
	 */
	private final String archiveUri;
	
	/**
	 * This holds the node data for the extraction. The target node holds the directory where the archive will be
	 * unpacked in and the desired name is <code>archive-filename - file extension</code>. If a file with the
	 * desired name exists in the target parent, a unique name is used instead.
	 */
	private NodeOperationData nodeData;
	
	/**
	 * Only reports whether we have been canceled; progress updates are ignored so we do not chat with the client
	 * for no reason.
	 */
	ProgressMonitor progressMonitor = new ProgressMonitor() {
		@Override
		public boolean isCanceled() {
			// Cancelling the operation is the only signal the extractor gets to stop unpacking.
			return ExtractArchiveOperation.this.isCanceled();
		}
		
		@Override
		public void onProgress(long currentKiloBytes) {
			// we don't need and don't want that
		}
	};

	/**
	 * Constructor.
	 * @see com.garlevia.filewrangler.operation.FileOperation#FileOperation(int, Messenger, int)
	 * @param operationId
	 * @param resultMessenger
	 * @param archiveUri The URI of the archive that is to be decompressed
	 */
	public ExtractArchiveOperation(int operationId, Messenger resultMessenger,
			String archiveUri) {
		super(operationId, resultMessenger, EXTRACT_OPERATION_CODE);
		this.archiveUri = archiveUri;
	}

	/**
	 * Prepares the parameters for the operation.
	 * @see com.garlevia.filewrangler.operation.FileOperation#onPrepare()
	 */
	@Override
	public void onPrepare() {
		notifyPreparing();
		
		File archive = File.createNodeFromUri(archiveUri);
		// The archive is unpacked next to itself. If the archive or its parent is missing,
		// nodeData stays null and onStart then finishes without doing anything.
		File target = archive == null ? null : archive.getParent();
		
		if (archive != null && target != null) {
			nodeData = new NodeOperationData(archive, target);
			
			String desiredName = archive.getName();
			
			// The whole ".tar.gz" suffix is stripped so that "backup.tar.gz" becomes "backup"
			// rather than "backup.tar". "photos.zip" becomes "photos", and any other name is kept
			// unchanged.
			if (desiredName.endsWith(".tar.gz")) {
				desiredName = desiredName.substring(0, desiredName.lastIndexOf(".tar.gz"));
			} else if (desiredName.endsWith(".zip")) {
				desiredName = desiredName.substring(0, desiredName.lastIndexOf(".zip"));
			}
			
			// A unique name keeps extraction from reusing an existing folder in the target.
			nodeData.setDesiredName(FileUtils.getUniqueFileName(target.getUriString(), desiredName));
		}
	}

	/**
	 * Runs the operation, removing the target directory again if the operation was canceled
	 * @see com.garlevia.filewrangler.operation.FileOperation#onStart()
	 */
	@Override
	protected void onStart() {
		// Cancelled before starting, or preparation found no archive or parent; either way the
		// operation finishes with no destination.
		if (isCanceled() || nodeData == null) {
			notifyFinished();
			return;
		}
		
		notifyProgress(nodeData);
		
		try {
			File targetDir = nodeData.getTargetNode().createFolder(nodeData.getDesiredName());
			Extractor extractor = new Extractor(nodeData.getSourceNode());
			extractor.unPack(targetDir, progressMonitor);
			
			// A cancel during unpacking removes the partly filled folder, so the finished message
			// names no destination.
			if (isCanceled()) {
				targetDir.delete();
				targetDir = null;
			}
			
			notifyFinished(targetDir);
			
		} catch (Exception e) {
			// unknown error
			notifyError(nodeData, ERROR_UNSPECIFIED);
			// Any exception, including a failed createFolder, is reported as ERROR_UNSPECIFIED,
			// and no finished message follows.
			Log.e(TAG, "Extract failed", e);
		}
	}
	
	/**
	 * Extraction posts only ERROR_UNSPECIFIED, which offers nothing to resolve, so continuing has
	 * no effect.
	 */
	@Override
	protected void onContinue(int errorCode, String newDesiredName, boolean applyToAll) {
		// Do nothing
	}

}
