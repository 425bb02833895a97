/*
 * A FileModel with no node; its overrides return an empty name and a null description and skip
 * refresh, so none of them touch the node.
 */
package com.garlevia.filewrangler.model;

import android.content.Context;

public class EmptyFileModel extends FileModel 
{
	public EmptyFileModel()
	{
		super(null);
	}

	@Override
	public String getNodeName(Context context) 
	{
		return "";
	}

	@Override
	public String getDescription(Context context) 
	{
		return null;
	}

	@Override
	public void refresh()
	{
	}
}
