/*
 * Abstract node in the file tree; the local file, local directory and search nodes extend it.
 * Subclasses supply identity as a URI, metadata, listing and move or copy. This class turns those
 * into display strings, compares nodes by URI string, and rebuilds nodes from URI strings by
 * checking what each path currently is on disk. Listings come either as a returned list or through
 * OnNodeResultsCallback, which receives batches and then a finish call.
 */
package com.garlevia.filewrangler.file;

import android.net.Uri;

import com.garlevia.filewrangler.operation.NameCollisionException;
import com.garlevia.filewrangler.util.FileSizeUtil;
import com.garlevia.filewrangler.util.ProgressMonitor;
import com.garlevia.filewrangler.util.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class File{
	/**
	 * Date-only format in the device's default locale.
	 */
	private static SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
	public abstract void forceRefresh();
	
	public abstract String getUriString();
	public abstract Uri getUri();
	public abstract String getName();
	public abstract long getSizeInBytes();
	public abstract long getLastModified();
	public abstract String getPermissionsString();
	public abstract String getPath();
	public abstract boolean delete();
	public abstract String getExtension();
	public abstract String getMimeType();
	public abstract boolean exists();
	public abstract boolean isDirectory();
	public abstract boolean isHidden();
	public abstract File getParent();
	public abstract List<File> getFiles();
	public abstract void getFiles(OnNodeResultsCallback callback);
	public abstract File moveTo(File parent, String name) throws NameCollisionException;
	public abstract File copyTo(File parent, String name, ProgressMonitor callback) throws NameCollisionException, IOException;
	
	/**
	 * Default count of 0; LocalDirectory overrides it with its number of entries.
	 */
	public int getFileCount(){
		return 0;
	}
	
	public String getSizeString(){
		return FileSizeUtil.getFileSizeString(getSizeInBytes());
	}
	
	public String getLastModifiedString(){
		return dateFormat.format(new Date(getLastModified()));
	}

	public boolean isParentOf(File node){
		File parent = node.getParent();
		// Matches by exact URI string, so the same folder written two different ways does not
		// count as the parent.
		return parent != null && parent.getUriString().compareTo(getUriString()) == 0;
	}
	
	public int compareTo(File node){
		return getUriString().compareTo(node.getUriString());
	}

	/**
	 * Returns null for a null path, a URI that is malformed or not a file URI (the exception is
	 * swallowed), or a path that exists as neither a directory nor a regular file.
	 */
	public static File createNodeFromUri(String path){
		File file = null;
		if(path != null){
			try{
				URI uri = URI.create(path);
				java.io.File f = new java.io.File(uri);
				if(f.isDirectory()){
					file = new LocalDirectory(f);
				}
				else if(f.isFile()){
					file = new LocalFile(f);
				}
			}
			catch(Exception e){}
		}
		return file;
	}
	
	public static ArrayList<String> getNodeUris(List<File> files){
		ArrayList<String> paths = new ArrayList<String>();
		for (File node : files) {
			paths.add(node.getUriString());
		}
		return paths;
	}


	/**
	 * URIs that no longer resolve are dropped, so the result can be shorter than the input.
	 */
	public static List<File> getNodesFromUris(List<String> uris){
		ArrayList<File> nodes = new ArrayList<File>();
		for (String uri : uris) {
			File node = createNodeFromUri(uri);
			if(node != null){
				nodes.add(node);
			}
		}
		return nodes;
	}
	
	
	/**
	 * For a directory destination, returns the child with the copied name, which is null if it
	 * does not exist yet. A file destination is returned as it is.
	 */
	public static File getDestinationNode(File dest, String copiedNodeName){
		if(dest.isDirectory()){
			return createNodeFromUri(UriUtils.create(dest.getUriString(), copiedNodeName));
		}
		else{
			return dest;
		}
	}
	
	/**
	 * Implementations poll shouldCancel during long work, pass found nodes through onNodesAdded,
	 * and end with onFinish.
	 */
	public interface OnNodeResultsCallback{
		public boolean shouldCancel();
		public void onNodesAdded(List<File> nodes);
		public void onFinish();
	}
	
	public boolean isArchive() {
		String mimeType = getMimeType();
		// Only the gzip and zip MIME types count as archives.
		return mimeType != null && (mimeType.equals("application/x-gzip") || mimeType.equals("application/zip") );
	}

	/**
	 * Default for nodes that cannot hold folders; LocalDirectory overrides it.
	 */
	public File createFolder(String folderName) throws Exception{
		return null;
	}
	
    public InputStream getInputStream() {
		return null;
	}
}
