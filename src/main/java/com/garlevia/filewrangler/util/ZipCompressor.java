/*
 * Writes a zip archive to the file named by a URI. openStreams chains file, buffer and zip
 * streams; createEntry builds an entry per node and getOutputStream returns the zip stream. The
 * stream fields stay null until openStreams runs, so it must come before the other overrides, and
 * closeStreams needs all three opened.
 */
package com.garlevia.filewrangler.util;

import com.garlevia.filewrangler.file.LocalFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipEncoding;
import org.apache.commons.compress.archivers.zip.ZipEncodingHelper;

public class ZipCompressor extends Compressor {
    private String archiveUri;

    public ZipCompressor(String archiveUri){
        this.archiveUri = archiveUri;
    }

    ZipEncoding zipEncoding = ZipEncodingHelper.getZipEncoding("UTF8") ;

    private FileOutputStream fOut = null;
    private BufferedOutputStream bOut = null;
    private ZipArchiveOutputStream zOut = null;

    @Override
    protected void closeStreams() throws Exception {

        // finish writes the zip central directory, which must be in place before the streams close
        // or the archive cannot be read.
        zOut.finish();
        zOut.close();

        bOut.close();
        fOut.close();
    }

    @Override
    protected void openStreams() throws Exception {

        fOut = new FileOutputStream(new File(URI.create(archiveUri)));
        bOut = new BufferedOutputStream(fOut);
        zOut = new ZipArchiveOutputStream(bOut);

        // zip entries names encoding
        zOut.setEncoding("UTF-8");
        // The language encoding flag marks each entry name as UTF-8, so readers do not fall back
        // to their default code page for non-ASCII names.
        zOut.setUseLanguageEncodingFlag(true);
    }

    @Override
    protected ArchiveEntry createEntry(com.garlevia.filewrangler.file.File node, String path) {
        // The node must be a LocalFile, or the cast throws; the entry size comes from the node
        // rather than from the java.io.File.
        ZipArchiveEntry archive = new ZipArchiveEntry(((LocalFile)node).getFile(), path);
        archive.setSize(node.getSizeInBytes());
        return archive;
    }

    @Override
    protected ArchiveOutputStream getOutputStream() {
        return zOut;
    }
}
