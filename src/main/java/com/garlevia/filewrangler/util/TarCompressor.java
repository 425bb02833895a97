/*
 * Writes a gzip-compressed tar archive to the file named by a URI. openStreams chains file,
 * buffer, gzip and tar streams; createEntry builds an entry per node and getOutputStream returns
 * the tar end of the chain. The stream fields stay null until openStreams runs, so it must come
 * before the other overrides.
 */
package com.garlevia.filewrangler.util;

import com.garlevia.filewrangler.file.LocalFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class TarCompressor extends Compressor {
    private String archiveUri;

    public TarCompressor(String archiveUri){
        this.archiveUri = archiveUri;
    }
    private FileOutputStream fOut = null;
    private BufferedOutputStream bOut = null;
    private GzipCompressorOutputStream gzOut = null;
    private TarArchiveOutputStream tOut = null;

    @Override
    protected void closeStreams() throws Exception {
        // finish writes the tar end-of-archive records before the chain is closed from the
        // outermost stream inward.
        tOut.finish();
        tOut.close();

        gzOut.close();
        bOut.close();
        fOut.close();
    }

    @Override
    protected void openStreams() throws Exception {
        fOut = new FileOutputStream(new File(URI.create(archiveUri)));
        bOut = new BufferedOutputStream(fOut);
        gzOut = new GzipCompressorOutputStream(bOut);
        tOut = new TarArchiveOutputStream(gzOut);

        // GNU mode stores entry paths longer than the 100-character tar header field instead of
        // failing on them.
        tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
    }

    @Override
    protected ArchiveEntry createEntry(com.garlevia.filewrangler.file.File node, String path) {
        // The node must be a LocalFile, or the cast throws; the entry size comes from the node
        // rather than from the java.io.File.
        TarArchiveEntry archive = new TarArchiveEntry(((LocalFile)node).getFile(), path);
        archive.setSize(node.getSizeInBytes());
        return archive;
    }

    @Override
    protected ArchiveOutputStream getOutputStream() {
        return tOut;
    }
}
