package com.garlevia.filewrangler.util;

import com.garlevia.filewrangler.file.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Responsible for extracting archive files to a given directory
 * 
 */
public class Extractor {

	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private File archive;

	/**
	 * Creates a new instance of {@link Extractor} to deal with archive files.
	 * 
	 * @param archive
	 *            The archive file to extract.
	 */
	public Extractor(File archive) {
		this.archive = archive;
	}

	public void unPack(File target, ProgressMonitor progressMonitor) throws Exception {

		ArchiveInputStream aIn = null;

		try {
			aIn = getArchiveInputStream();
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];
			ArchiveEntry currentEntry;

			while ((currentEntry = aIn.getNextEntry()) != null) {

				// Checked once per entry and once per chunk. Breaking here still closes the
				// archive stream.
				if (progressMonitor.isCanceled()) {
					break;
				}

				// Runs before anything is created. One entry that resolves outside the target
				// aborts the whole extraction with an IOException.
				checkEntryInsideTarget(target, currentEntry.getName());

				java.io.File entryFile = new java.io.File(target.getPath() + "/" + currentEntry.getName());

				if (currentEntry.isDirectory()) {

					// A folder that is there already, the target itself ("./") or one made for an
					// earlier entry's file, is kept as it is.
					if (!entryFile.isDirectory()) {
						target.createFolder(currentEntry.getName());
					}
				} else {

					FileOutputStream fout = null;

					try {
						// Archives need not list a file's folders before it, so they are made
						// here, then the file output stream with the whole path name.
						entryFile.getParentFile().mkdirs();
						fout = new FileOutputStream(entryFile);
						int count = 0;

						progressMonitor.start();
						while ((count = aIn.read(data)) > 0) {
							fout.write(data, 0, count);
							progressMonitor.bytesCopied(count);
							if (progressMonitor.isCanceled()) {
								// Cancelled: stop extracting without signalling the end.
								return;
							}
						}

						progressMonitor.end();

					} finally {
						if (fout != null) {
							fout.close();
						}
					}
				}
			}
		} finally {
			if (aIn != null) {
				aIn.close();
			}
		}
	}

	/**
	 * Ensures that the given entry name resolves to a location inside the target directory.
	 * 
	 * @throws IOException
	 *             If the entry would be placed outside of the target directory.
	 */
	private static void checkEntryInsideTarget(File target, String entryName) throws IOException {

		String basePath = new java.io.File(target.getPath() + "/").getCanonicalPath();
		String entryPath = new java.io.File(target.getPath() + "/" + entryName).getCanonicalPath();
		// The separator is appended so that a sibling such as "/out2" does not pass a prefix test
		// against "/out".
		String prefix = basePath.endsWith(java.io.File.separator) ? basePath : basePath + java.io.File.separator;

		// The target itself is accepted, for example for an entry named "./".
		if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
	}

	/**
	 * Gets the correct archive input stream for the archive type of the file under question.
	 * 
	 * @return The {@link ArchiveInputStream} of supported type.
	 * 
	 * @throws Exception
	 *             If the type is not supported.
	 */
	private ArchiveInputStream getArchiveInputStream() throws Exception {

		ArchiveInputStream inputStream = null;
		String mimeType = archive.getMimeType();

		// Matched exactly. Any "application/x-gzip" archive is read as a tar inside gzip.
		if (mimeType.equals("application/zip")) {

			inputStream = new ZipArchiveInputStream(archive.getInputStream());

		} else if (mimeType.equals("application/x-gzip")) {

			InputStream archiveStream = archive.getInputStream();
			try {
				GzipCompressorInputStream gzipStream = new GzipCompressorInputStream(archiveStream);
				inputStream = new TarArchiveInputStream(gzipStream);
			} catch (IOException e) {
				// Not gzip data: nothing is handed back to be closed, so the file is closed here.
				archiveStream.close();
				throw e;
			}

		} else {

			throw new Exception("Not a supported archive type");
		}

		return inputStream;
	}
}
