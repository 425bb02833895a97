/*
 * Compress operation that writes a zip archive: ZIP_COMPRESS_OPERATION_CODE selects the compress
 * notification titles, and createCompressor returns a new ZipCompressor for the archive URI on
 * each call.
 */
package com.garlevia.filewrangler.operation;

import android.os.Messenger;

import com.garlevia.filewrangler.util.Compressor;
import com.garlevia.filewrangler.util.ZipCompressor;

import java.util.List;

public class ZipCompressOperation extends CompressOperation {

	public ZipCompressOperation(
			int notificationId,
			Messenger replyToMessenger,
			List<String> fileUris, 
			String targetUri,
			String compressedFileName) {
		super(
			notificationId, 
			replyToMessenger, 
			ZIP_COMPRESS_OPERATION_CODE, 
			fileUris, 
			targetUri, 
			compressedFileName);
	}

	protected Compressor createCompressor(String compressedFileURI) {
		return new ZipCompressor(compressedFileURI);
	}
}
