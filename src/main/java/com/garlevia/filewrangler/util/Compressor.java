package com.garlevia.filewrangler.util;

import android.util.Log;

import com.garlevia.filewrangler.file.File;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;

/**
 * Responsible for compressing a {@link File} to a compressed type which is specified by the implementing classes.
 * 
 */
public abstract class Compressor {

	private static final String TAG = "Compressor";
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private boolean isOpen = false;

	/**
	 * Does nothing when either the entry or the output is null. Directories get an entry with no
	 * content.
	 */
	public final void addEntry(File node, String parentPath, ProgressMonitor progressMonitor) throws IOException {

		ArchiveEntry entry = createEntry(node, parentPath);
		ArchiveOutputStream output = getOutputStream();

		if (entry != null && output != null) {

			// The order matters: the entry is put, its data written, then the entry closed.
			output.putArchiveEntry(entry);
			writeNodeToOutput(node, output, progressMonitor);
			output.closeArchiveEntry();

		}

	}

	/**
	 * Keeps track of given if this instance is open.
	 * 
	 * @return True if streams opened, false otherwise.
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Opens the necessary streams for compressing a {@link File}.
	 * 
	 * @throws Exception
	 *             Anything from calling subclasses.
	 */
	public final void open() throws Exception {

		// Calling this again is a no-op once the streams are open.
		if (!isOpen) {
			try {
				openStreams();
				// Set only after openStreams succeeds, so a failed open can be retried. The
				// exception is logged and rethrown.
				isOpen = true;
			} catch (Exception ex) {
				Log.e(TAG, "Unable to open streams", ex);
				throw ex;
			}
		}
	}

	/**
	 * Opens the necessary io streams for compressing a {@link File}.
	 * 
	 * @throws Exception
	 *             Anything from calling subclasses.
	 */
	protected abstract void openStreams() throws Exception;

	/**
	 * Closes the io streams if opened.
	 */
	public final void close() {

		try {
			closeStreams();
		} catch (Exception e) {
			Log.e(TAG, "Unable to close streams", e);
		}
		// Cleared even when closing fails. Close errors are only logged.
		isOpen = false;
	}

	/**
	 * Closes the {@link InputStream} and {@link java.io.OutputStream}s responsible for compressing a {@link File}
	 * 
	 * @throws Exception
	 *             If anything in closing the streams.
	 */
	protected abstract void closeStreams() throws Exception;

	/**
	 * Creates a {@link ArchiveEntry} that represents a new entry to the compressed file.
	 * 
	 * @param node
	 *            The {@link File} where the metadata will be gathered.
	 * 
	 * @param parentPath
	 *            The parent of the file.
	 * 
	 * @return A new {@link ArchiveEntry} that will represent a new entry in the compressed file.
	 */
	protected abstract ArchiveEntry createEntry(File node, String parentPath);

	/**
	 * Gets the {@link java.io.OutputStream} that is responsible for compressing a file.
	 * 
	 * @return The stream for compressing a file.
	 */
	protected abstract ArchiveOutputStream getOutputStream();

	/**
	 * Writes the contents of a {@link File} to the {@link ArchiveOutputStream} used by the implementing classes. Also
	 * closes the input stream before returning.
	 * 
	 * @param node
	 *            The {@link File} to be written.
	 * @throws IOException
	 *             If anything in the writing process.
	 */
	private void writeNodeToOutput(File node, ArchiveOutputStream output, ProgressMonitor progressMonitor)
			throws IOException {

		if (node != null && !node.isDirectory()) {

			InputStream input = node.getInputStream();

			if (input != null) {

				try {

					byte[] data = new byte[DEFAULT_BUFFER_SIZE];

					int count = 0;
					// progressMonitor must be non-null for files. start and end run once per file.
					progressMonitor.start();

					while ((count = input.read(data)) > 0) {
						output.write(data, 0, count);
						progressMonitor.bytesCopied(count);
						// Returning normally still lets addEntry close the entry, which then holds
						// only the bytes written so far. end() is skipped.
						if (progressMonitor.isCanceled()) {
							// Cancelled: leave without signalling the end.
							return;
						}
					}

					progressMonitor.end();

				} finally {

					// Runs on every exit, including cancellation and exceptions.
					input.close();
				}
			}
		}
	}
}
