/*
 * Wraps a File with display state for a list: a lazily computed and cached name and description, a
 * selection flag, and up-node and home markers. refresh drops the cached text and bumps
 * refreshToken, so holders can tell that the model changed since they last read it.
 */
package com.garlevia.filewrangler.model;

import android.content.Context;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.file.Search;

public class FileModel 
{
	private int refreshToken = 0;
	private String description = null;
	private String name = null;
	private boolean isSelected = false;
	private boolean isUpNode = false;
	private SpecialType specialType = SpecialType.None;

	private File node;
	
	public enum SpecialType
	{
		None,
		Home
	}

	public FileModel(File fileNode)
	{
		this.node = fileNode;
	}	
	
	public FileModel(File fileNode, boolean isUpNode)
	{
		this.node = fileNode;
		this.isUpNode = isUpNode;
	}
	
	public boolean isUpNode()
	{
		return isUpNode;
	}
	
	public boolean isDirectory()
	{
		return node != null && node.isDirectory();
	}
	
	public boolean isSearch()
	{
		return node != null && node instanceof Search; 
	}
	
	public boolean isSelected()
	{
		return isSelected;
	}
	
	public void setSelected(boolean selected)
	{
		isSelected = selected;
	}
	
	public int getRefreshToken()
	{
		return refreshToken;
	}
	
	public String getNodeName(Context context)
	{
		// Cached until refresh, so a later setSpecialType does not change a name that was already
		// computed.
		if (name == null)
		{
			if (isUpNode)
				name = "";
			else if (specialType == SpecialType.Home)
				name = context.getString(R.string.home_link_name);
			else
				name = node.getName();
		}
		
		return name;
	}

	public String getDescription(Context context)
	{
		if (description == null)
		{
			// Unlike isDirectory, this reads node directly and so needs a non-null node.
			if (node.isDirectory())
			{
				description = getDirectoryNodeDescription(context);
			}
			else
			{
				description = getFileNodeDescription(context);
			}
		}
		
		return description;
	}		

	public void refresh()
	{
		node.forceRefresh();
		description = null;
		name = null;
		refreshToken++;
	}	
	
	public File getNode()
	{
		return node;
	}
	
	private String getDirectoryNodeDescription(Context context)
	{
		// Up nodes get null, which is not cached, so this check reruns on every getDescription
		// call.
		return isUpNode ? null : context.getString(R.string.directory_description, node.getFileCount());
	}

	private String getFileNodeDescription(Context context)
	{
		String mimetype = node.getMimeType();
		// A missing MIME type falls back to a localized unknown label before being formatted
		// together with the size.
		if (mimetype == null)
			mimetype = context.getString(R.string.unkown_mimetype);
			
		return context.getString(R.string.file_description, mimetype, node.getSizeString());
	}

	public void setSpecialType(SpecialType specialType)
	{
		this.specialType = specialType;
	}

	public SpecialType getSpecialType()
	{
		return specialType;
	}		
}
