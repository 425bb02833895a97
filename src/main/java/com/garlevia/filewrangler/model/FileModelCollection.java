/*
 * Holds the models of one listing: insertion order in fileModels, a lookup by URI with a trailing
 * slash removed that also rejects duplicates, and filteredModels, the visible subset. Any change
 * to the filter, hidden-file display or contents clears filteredModels, and the next getFiles
 * rebuilds it, sorts it and returns a copy. Most public methods lock on the collection;
 * getSelected and selectAll work on the returned copy.
 */
package com.garlevia.filewrangler.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileModelCollection
{
	public enum SortType
	{
		None,
		Name,
		Date,
		Size,
		Type
	}

	private SortType sortType = SortType.Name;
	/**
	 * Null means no MIME filtering; otherwise a lowercase type and subtype pair such as image and
	 * *.
	 */
	String[] mimetypeFilter = null;
	private boolean showHiddenFiles = false;
	
	// This maps the URI of the fileModel => FileModel, keyed on the normalized URI string.
	private Map<String, FileModel> uriToModelMap = new HashMap<String, FileModel>();
	
	// stores all the files that have been added to the collection in the order they where added
	private List<FileModel> fileModels = new ArrayList<FileModel>();
	// stores only the results which are currently visible to the user based on the current filters
	private List<FileModel> filteredModels = new ArrayList<FileModel>();

	public synchronized List<FileModel> getFiles()
	{
		// If the filteredModels is empty it indicates that a filter has been applied and
		// cleared this list. Lets regenerate it...
		if (filteredModels.isEmpty())
		{
			// Rebuilt only when the list is empty; if every model is filtered out it stays empty
			// and this loop reruns on each call.
			for (FileModel model : fileModels)
			{		
				if (shouldFilterModel(model, mimetypeFilter))
				{
					// Filtered-out models are deselected so a selection cannot include files the
					// user cannot see.
					model.setSelected(false);
					continue;
				}
				
				filteredModels.add(model);
			}		
		}
		
		// Sorting on every call lets setSortType take effect without clearing the filtered list.
		sort(filteredModels);
		
		return new ArrayList<FileModel>(filteredModels);
	}	
	
	public synchronized void setFilter(String mimeTypeFilter)
	{
		if ("*/*".equals(mimeTypeFilter))
		{
			mimetypeFilter = null;
		}
		else
		{
			// Null, or input that does not split into exactly two parts, also yields null and so
			// disables filtering.
			mimetypeFilter = splitMimeType(mimeTypeFilter);	
		}
		
		filteredModels.clear();
	}
	
	public synchronized void setShowHiddenFiles(boolean enable)
	{
		showHiddenFiles = enable;
		filteredModels.clear();
	}
	
	// clears all selected flags from all items in this list.
	public synchronized void clearSelected()
	{
		for (FileModel model : fileModels)
			model.setSelected(false);
	}
	
	public List<FileModel> getSelected()
	{
		List<FileModel> selected = new ArrayList<FileModel>();
		
		List<FileModel> models = getFiles();
		for (FileModel model : models)
		{
			if (model.isSelected())
				selected.add(model);
		}

		return selected;
	}
			
	public synchronized FileModel remove(String uri)
	{
		FileModel model = null;
		uri = getNormalizedUri(uri);
		
		if (uriToModelMap.containsKey(uri))
		{
			model = uriToModelMap.get(uri);	
			fileModels.remove(model);
			uriToModelMap.remove(uri);
			filteredModels.remove(model);
		}
		
		return model;
	}

	/**
	 * Index within the current sorted visible list; -1 when the URI is unknown or its model is
	 * filtered out.
	 */
	public synchronized int getPositionFromUri(String uri)
	{
		int index = -1;
		uri = getNormalizedUri(uri);	
		
		if (uriToModelMap.containsKey(uri))
		{
			FileModel model = uriToModelMap.get(uri);
			
			if (model != null)
			{
				List<FileModel> list = getFiles();
				index = list.indexOf(model);
			}
		}
		
		return index;
	}

	public synchronized void setSortType(SortType sortType)
	{
		this.sortType = sortType;
	}
	
	public void selectAll()
	{
		List<FileModel> models = getFiles();
		
		for (FileModel model : models)
		{		
			if (!model.isUpNode())
				model.setSelected(true);
		}
	}
	
	public synchronized void addFile(FileModel model)
	{
		// The model must have a node; a URI already present keeps its first model and the new one
		// is ignored.
		String uri = getNormalizedUri(model.getNode().getUriString());
		
		if (!uriToModelMap.containsKey(uri))
		{
			uriToModelMap.put(uri, model);
			fileModels.add(model);
			filteredModels.clear();
		}	
	}
	
	public synchronized void clear()
	{
		uriToModelMap.clear();
		fileModels.clear();
		filteredModels.clear();
	}
	
	public synchronized FileModel getFromUri(String uri)
	{
		FileModel fileModel = null;
		
		if (uri == null)
			fileModel = null;
		else
		{
			uri = getNormalizedUri(uri);		
			
			if (uriToModelMap.containsKey(uri))
				fileModel = uriToModelMap.get(uri);	
		}
		
		return fileModel;
	}
	
	private void sort(List<FileModel> nodeList)
	{
		Comparator<FileModel> sortComparator = null;
		
		switch (sortType)
		{
			case Name:
				sortComparator = FileModelComparators.getNodeNameComparator();
				break;
			case Date:
				sortComparator = FileModelComparators.getNodeDateComparator();
				break;
			case Size:
				sortComparator = FileModelComparators.getNodeSizeComparator();
				break;
			case Type:
				sortComparator = FileModelComparators.getNodeTypeComparator();
				break;
		}

		// SortType.None has no case, so the list keeps insertion order.
		if (sortComparator != null)
			Collections.sort(nodeList, sortComparator);
	}
	
	private boolean isMimeTypeMatching(String mimetype, String[] filter)
	{
		String[] mimetypeData = splitMimeType(mimetype);

		if (filter == null)
			return true;
		
		if (mimetypeData == null)
			return false;

		final int type = 0; // index of type
		final int subType = 1; // index of sub type

		return  	(filter[type].equals("*") || filter[type].equals(mimetypeData[type])) 
						&& (filter[subType].equals("*") || filter[subType].equals(mimetypeData[subType]));
	}

	private String[] splitMimeType(String mimetype)
	{
		String[] splitMimetype = null;
		if (mimetype != null)
			splitMimetype = mimetype.toLowerCase().split("/");
		
		return (splitMimetype != null && splitMimetype.length != 2) ? null : splitMimetype;  
	}
	
	private String getNormalizedUri(String uri)
	{
		// This method will make sure that our uris don't
		// contain any trailing slashes
		if (uri != null && uri.endsWith("/"))
			uri = uri.substring(0, uri.length() -1);
		
		// Only one slash is removed, so a/b// becomes a/b/ and stays distinct from a/b.
		return uri;
	}

	private boolean shouldFilterModel(FileModel model, String[] mimetypeFilter)
	{
		// && binds tighter than ||: hidden files are dropped unless shown, and the MIME filter
		// applies to files only, never to directories.
		return  
			model.getNode().isHidden() && !showHiddenFiles
			||
			(!model.isDirectory() && !isMimeTypeMatching(model.getNode().getMimeType(), mimetypeFilter));
	}		
}
