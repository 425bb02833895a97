package com.garlevia.filewrangler.operation;

import android.os.Messenger;

import com.garlevia.filewrangler.util.Compressor;
import com.garlevia.filewrangler.util.TarCompressor;

import java.util.List;

public class TarCompressOperation extends CompressOperation {
	public TarCompressOperation(int notificationId, 
			Messenger replyToMessenger, 
			List<String> fileURIs, 
			String targetURI, 
			String compressedFileName) {
		super(notificationId, 
				replyToMessenger, 
				TAR_COMPRESS_OPERATION_CODE, 
				fileURIs, 
				targetURI, 
				compressedFileName);
	}
	
	/**
	 * Each call builds a new compressor writing to the given URI. TAR_COMPRESS_OPERATION_CODE
	 * selects the compress notification titles.
	 */
	protected Compressor createCompressor(String compressedFileURI) {
		return new TarCompressor(compressedFileURI);
	}
}
