/*
 * Local folder node that lists its children from disk and caches the raw java.io.File array after
 * the first read. getFiles, getFileCount and delete read that cache, while the callback form of
 * getFiles and forceRefresh read the folder again. Copying creates an empty folder under the new
 * name rather than copying its contents. delete removes the children depth-first before the folder
 * itself.
 */
package com.garlevia.filewrangler.file;

import com.garlevia.filewrangler.operation.NameCollisionException;
import com.garlevia.filewrangler.util.ProgressMonitor;
import com.garlevia.filewrangler.util.UriUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LocalDirectory extends LocalFile{

	/**
	 * Cached result of file.listFiles(); null until the first read, or when the folder cannot be
	 * listed.
	 */
	protected java.io.File[] localFiles;
	public LocalDirectory(java.io.File file) {
		super(file);
	}
	public LocalDirectory(String path) {
		super(path);
	}


	@Override
	public long getSizeInBytes() {
		// Folders report a size of 0.
		return 0;
	}

	@Override
	public List<File> getFiles() {
		List<File> nodes = new ArrayList<File>();
		java.io.File[] files = getLocalFiles();
		
		if(files != null){
			for (java.io.File f : files) {
				// Subfolders become LocalDirectory so they can be listed in turn; every other
				// entry becomes LocalFile.
				if(f.isDirectory()){
					nodes.add(new LocalDirectory(f));
				}
				else{
					nodes.add(new LocalFile(f));
				}
			}
		}
		else{
			return nodes;
		}
		
		return nodes;
	}
	
	@Override
	public void getFiles(final OnNodeResultsCallback callback) {
		// Clearing the cache makes a callback listing always reflect the disk.
		localFiles = null;
		callback.onNodesAdded(getFiles());
		callback.onFinish();
	}

	

	@Override
	public int getFileCount() {
		java.io.File[] files = getLocalFiles();
		return files == null ? 0 : files.length; 
	}

	@Override
	public File copyTo(File parent, String name, ProgressMonitor fileCopyHandler) throws NameCollisionException {
		// Creates only the target folder, and any missing parents through mkdirs; the source's
		// children are not copied.
		java.io.File newDir = new java.io.File(URI.create(UriUtils.create(parent.getUriString(), name)));
		if(newDir.exists()){
			throw new NameCollisionException();
		}
		newDir.mkdirs();
		return File.createNodeFromUri(UriUtils.create(parent.getUriString(), name));
	}
	
	@Override
	public File createFolder(String folderName) throws Exception {
		// Joined with the platform separator, so folder /sdcard with name New gives /sdcard/New.
		java.io.File newDir = new java.io.File(file.getAbsolutePath() + java.io.File.separator + folderName);
		if(newDir.exists()){
			throw new NameCollisionException();
		}
		newDir.mkdir();
		// mkdir's return value is not used; success is judged by the folder existing afterwards,
		// and failure throws a plain Exception.
		if(!newDir.exists()){
			throw new Exception();
		}
		return new LocalDirectory(newDir);
	}

	public boolean delete(){
		// Stops at the first child that fails to delete. The cached listing is used, so entries
		// added after it was read are not seen.
		for (File node : getFiles()) { if(!node.delete()){ return false; } }
		return file.delete();
	}
	
	private java.io.File[] getLocalFiles(){
		if(localFiles == null){
			localFiles = file.listFiles();
		}
		return localFiles;
	}
	

	public boolean isDirectory(){
		return true;
	}
	
	public String getPermissionsString(){
		String permissions = "---------";
		Process p = null;
		try {
			// -d makes ls describe the folder itself instead of listing its contents.
			p = Runtime.getRuntime().exec(
					new String[] { "ls", "-ld", file.getAbsolutePath() });
			InputStreamReader streamReader = new InputStreamReader(p.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(streamReader);
			String line = bufferedReader.readLine();
			streamReader.close();
			bufferedReader.close();
			// Characters 1 to 9 of the first output line are the three rwx triplets after the type
			// letter; any failure keeps the all-dash default.
			permissions = line.substring(1, 10);
		}
		catch (Exception e) {}
		finally {
			// Ends the ls process, if still running, and closes its remaining streams.
			if (p != null) {
				p.destroy();
			}
		}
		return permissions;
	}
	
	@Override
	public void forceRefresh() {
		// Re-reads the listing at once, replacing the cache.
		file = file.getAbsoluteFile();
		localFiles = file.listFiles();
	}


}
