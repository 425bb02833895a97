/*
 * Node backed by a java.io.File, used for regular files and as the base of LocalDirectory.
 * Identity comes from the file's URI, and metadata and existence are read from disk on each call.
 * Copy and move build the target from the parent's URI plus the new name, throw
 * NameCollisionException if that target exists, and return a new node for the result or null on
 * failure. It has no children: getFiles returns null and the callback form only calls onFinish.
 */
package com.garlevia.filewrangler.file;

import android.net.Uri;

import com.garlevia.filewrangler.operation.NameCollisionException;
import com.garlevia.filewrangler.util.FileCopier;
import com.garlevia.filewrangler.util.MimeTypeUtils;
import com.garlevia.filewrangler.util.ProgressMonitor;
import com.garlevia.filewrangler.util.UriUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

public class LocalFile extends File{

	protected java.io.File file;
	
	public LocalFile(String path) {
		this.file = new java.io.File(path);
	}
	
	public LocalFile(java.io.File file) {
		this.file = file;
	}
	
	@Override
	public long getSizeInBytes(){
		// A null file reports size 0.
		return file == null ? 0 : file.length();
	}

	@Override
	public String getExtension(){
		// Text after the last dot, lower-cased: Photo.Backup.JPG gives jpg, .bashrc gives bashrc,
		// and a name with no dot gives an empty string.
		return file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase() : "";
	}

	@Override
	public String getUriString(){
		return file.toURI().toString();
	}
	
	@Override
	public Uri getUri(){
		return Uri.fromFile(file);
	}

	@Override
	public String getPath(){
		return file.getAbsolutePath();
	}

	@Override
	public String getMimeType() {
		// The MIME type is looked up from the extension alone; the file's content is not read.
		return MimeTypeUtils.getSingleton().getMimeTypeFromExtension(getExtension());
	}

	@Override
	public File copyTo(File parent, String name, ProgressMonitor operationCallback) throws NameCollisionException, IOException {
		java.io.File destFile = getTargetFile(parent,name);
		if(destFile.exists()){
			throw new NameCollisionException();
		}
		// Returns null when FileCopier reports the copy failed.
		return FileCopier.copyFile(file, destFile, operationCallback) ? new LocalFile(getTargetFile(parent,name)) : null;
	}
	
	private java.io.File getTargetFile(File parent, String name){
		return new java.io.File(URI.create(UriUtils.create(parent.getUriString(), name)));
	}
	
	public boolean delete(){
		return file.delete();
	}
	
	public boolean isDirectory(){
		return false;
	}

	@Override
	public String getPermissionsString(){
		String permissions = "---------";
		Process p = null;
		try {
			// Without -d, since this node is not a folder.
			p = Runtime.getRuntime().exec(new String[] { "ls", "-l", file.getAbsolutePath() });
			InputStreamReader streamReader = new InputStreamReader(p.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(streamReader);
			String line = bufferedReader.readLine();
			streamReader.close();
			bufferedReader.close();
			// Characters 1 to 9 of the first line are the rwx triplets; any failure keeps the
			// all-dash default.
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
	public String getName(){
		String name =  file.getName();
		// The filesystem root has an empty name and no parent, so it is shown as /.
		if(name.isEmpty() && file.getParent() == null){
			name = "/";
		}
		return name;
	}

	@Override
	public File moveTo(File parent, String name) throws NameCollisionException {
		File node = null;
		// If file is null or parent is not a directory, the result is null and nothing on disk is
		// touched.
		if(file != null && parent.isDirectory()){
			String destPath = UriUtils.create(parent.getUriString(), name);
			java.io.File destFile = new java.io.File(URI.create(destPath));
			if(destFile.exists()){
				throw new NameCollisionException();
			}
			else{
				// When renameTo returns false, node stays null and that is returned.
				if(file.renameTo(destFile)){
					// A moved folder stays a LocalDirectory, so it can still be listed.
					node = isDirectory() ? new LocalDirectory(destFile) : new LocalFile(destFile);
				}
			}
		}
		return node;
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public List<File> getFiles() {
		return null;
	}
	
	@Override
	public void getFiles(final OnNodeResultsCallback callback) {
		// There are no children, so the callback gets onFinish without any onNodesAdded call.
		callback.onFinish();
	}

	@Override
	public File getParent() {
		// The parent is always wrapped as a LocalDirectory; the root has none and gives null.
		return file.getParentFile() != null ? new LocalDirectory(file.getParentFile()) : null;
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	@Override
	public void forceRefresh() {
	}
	@Override
	public boolean isHidden()
	{
		return file.isHidden();
	}
	
	public java.io.File getFile()
	{
		return file;
	}
	
	@Override
	public InputStream getInputStream() {
		// Returns null if the file cannot be opened; the caller must close the stream.
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
		}
		catch(Exception e){}
		return input;
	}
}
