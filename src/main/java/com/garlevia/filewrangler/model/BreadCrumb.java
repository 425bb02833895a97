/*
 * Immutable entry for a breadcrumb trail: a file node, its display title, and flags marking
 * whether it is the current directory or the home node.
 */
package com.garlevia.filewrangler.model;

import com.garlevia.filewrangler.file.File;

public class BreadCrumb 
{
	private final File node;
	private final boolean isCurrentDirectory;
	private final boolean isHomeNode;
	private final String title;
	
	public BreadCrumb(File node, boolean isCurrentDirectory, boolean isHomeNode, String title)
	{
		this.node = node;
		this.isCurrentDirectory = isCurrentDirectory;
		this.isHomeNode = isHomeNode;
		this.title = title;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public boolean isCurrentDirectory()
	{
		return this.isCurrentDirectory;
	}
	
	public boolean isHomeNode()
	{
		return this.isHomeNode;
	}
	
	public File getNode()
	{
		return node;
	}
}
