package com.garlevia.filewrangler.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Responsible for Copying files using {@link FileChannel}s.
 * 
 */
public class FileCopier {

	private static String TAG = "FileCopier";
	private static final int TRANSFER_BYTE_CHUNKS = 4096;

	/**
	 * Copies the given source file to a destination file. If the copy is cancelled, the destination file is deleted.
	 * 
	 * @param sourceFile
	 *            The file to copy.
	 * @param destFile
	 *            The file to copy to.
	 * @return True if the file was copied completely, false if the copy was cancelled.
	 * @throws IOException
	 *             If anything in the copying process.
	 */
	public static boolean copyFile(File sourceFile, File destFile, ProgressMonitor progressMonitor) throws IOException {

		boolean cancelled = false;

		// Opening the output creates or truncates destFile before any byte is copied.
		Input input = new Input(sourceFile);
		Output output;
		try {
			output = new Output(destFile);
		} catch (IOException e) {
			// The source is already open and is closed before the failure is passed on.
			input.dispose();
			throw e;
		}

		// The size inside the actual file (the one that the link points to)
		long totalBytes = input.fileChannel.size();
		long filePosition = 0;

		try {
			progressMonitor.start();
			while (filePosition < totalBytes) {

				// Checked before each chunk. After a cancel, end() is skipped and destFile is
				// deleted.
				if (progressMonitor.isCanceled()) {
					cancelled = true;
					break;
				}

				// Takes the smaller of the remaining bytes and 4096. Example: 10000 bytes are
				// copied as 4096, 4096 and 1808.
				long bytesToTransfer = totalBytes - filePosition < TRANSFER_BYTE_CHUNKS ? totalBytes - filePosition
						: TRANSFER_BYTE_CHUNKS;

				safeCopyBytes(input, output, filePosition, bytesToTransfer);
				filePosition += bytesToTransfer;
				progressMonitor.bytesCopied(bytesToTransfer);
			}
			// An empty source skips the loop but still calls end(), leaving an empty destination.
			if (!cancelled) {
				progressMonitor.end();
			}

		} finally {

			input.dispose();
			output.dispose();

			// Runs after both dispose calls, so the file is closed before it is deleted.
			if (cancelled && destFile.exists()) {
				destFile.delete();
			}
		}

		return !cancelled;
	}

	/**
	 * Transfers bytes from a given input to a given output.
	 */
	private static void safeCopyBytes(Input input, Output output, long position, long size) throws IOException {

		// Lock the region that we need for the transfer.
		FileLock destinationLock = output.fileChannel.lock(position, size, false);

		// Transfers bytes from the input channel to the given channel.
		output.fileChannel.transferFrom(input.fileChannel, position, size);

		// Release the lock.
		destinationLock.release();
	}

	/**
	 * Class that represents the source file that needs to be copied.
	 * 
	 */
	private static class Input {
		FileInputStream inputStream;
		FileChannel fileChannel;

		public Input(File source) throws FileNotFoundException {
			inputStream = new FileInputStream(source);
			fileChannel = inputStream.getChannel();
		}

		/**
		 * Disposes the resources.
		 */
		public void dispose() {
			try {
				if (fileChannel != null) {
					fileChannel.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}

			} catch (Exception ex) {
				Log.w(TAG, "unable to close input stream", ex);
			}
		}
	}

	/**
	 * Class that represents the destination file.
	 * 
	 */
	private static class Output {
		FileOutputStream outStream;
		FileChannel fileChannel;

		public Output(File source) throws FileNotFoundException {
			outStream = new FileOutputStream(source);
			fileChannel = outStream.getChannel();
		}

		/**
		 * Disposes the resources.
		 */
		public void dispose() {
			try {
				if (fileChannel != null && fileChannel.isOpen()) {
					fileChannel.close();
				}

				if (outStream != null) {
					outStream.close();
				}

			} catch (Exception ex) {
				Log.w(TAG, "unable to close output stream", ex);
			}
		}
	}

}
