package com.garlevia.filewrangler.operation;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.util.FileUtils;

public class NodeOperationData {
	private final File node;
	private final File target;
	private String desiredName;
	private boolean moved = false;
	
	/**
	 * desiredName starts as the source node's name and stays null when node is null, which makes
	 * getDestinationNode return null.
	 */
	public NodeOperationData(File node, File target) {
		this.node = node;
		this.target = target;
		
		if (node != null) {
			desiredName = node.getName();
		}
	}
	
	public File getSourceNode() {
		return node;
	}
	
	public File getTargetNode() {
		return target;
	}
	
	public String getDesiredName() {
		return desiredName;
	}
	
	public void setDesiredName(String value) {
		desiredName = value;
	}
	
	public void setMoved(boolean value) {
		moved = value;
	}
	
	/**
	 * Delete the source only after a move, and only if it is a plain file or a directory that now
	 * holds no files. The listing is read afresh: the one cached while the operation was prepared
	 * still counts the children moved away since.
	 */
	public boolean shouldDelete() {
		node.forceRefresh();
		return moved && ( !(node.isDirectory()) || node.getFileCount() == 0);
	}
	
	public File getDestinationNode() {
		if (target == null || node == null || desiredName == null)
			return null;

		return File.getDestinationNode(target, desiredName);		
	}
	
	/**
	 * Returns a name not yet used in the target, based on the current desired name.
	 */
	public String getSafeDesiredName() {
		if (node == null || target == null)
			return null;
		
		return FileUtils.getUniqueFileName(target.getUriString(), getDesiredName());
	}
	
	public enum CollisionType {
		Replace,
		Merge,
		Mismatch,
		None
	}
}
