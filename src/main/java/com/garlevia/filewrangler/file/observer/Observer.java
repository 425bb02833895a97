/*
 * Groups the URIs that one Messenger wants watched. Each normalized URI is registered once with
 * the NodeObserverManager singleton, which later hands back batches of NodeChangeEvents; the
 * Observer posts these to the Messenger in a Bundle under NODE_CHANGE_EVENTS, with NODE_CHANGE in
 * arg1. Search nodes are never registered. removeFromUri unregisters one URI and stop unregisters
 * all of them.
 */
package com.garlevia.filewrangler.file.observer;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.file.Search;

import java.util.ArrayList;
import java.util.List;

public class Observer
{
	private NodeObserverManager observerManager;
	private Messenger messenger;
	private List<String> nodes;
	public Observer(Messenger messenger)
	{
		super();
		observerManager = NodeObserverManager.instance();
		nodes = new ArrayList<String>();
		this.messenger = messenger;
	}

	public void addNode(File node)
	{
		if(!(node instanceof Search))
		{
			String stringNode = getNormalizedUri(node.getUriString());
			// Deduplicating here keeps the manager's client list to one entry for this Observer
			// per URI.
			if (!nodes.contains(stringNode))
			{
				nodes.add(stringNode);
				observerManager.addObserver(stringNode, this);
			}
		}
	}

	public void stop()
	{
		for(String node : nodes)
		{
			observerManager.removeObserver(node, this);
		}
	}

	/**
	 * Called from the manager's worker thread. A failed send is logged and the batch is dropped.
	 */
	void notifyMessenger(ArrayList<NodeChangeEvent> events)
	{

		Message msg = new Message();

		msg.arg1 = NodeObserverManager.NODE_CHANGE;

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(NodeObserverManager.NODE_CHANGE_EVENTS, events);
		msg.setData(bundle);
		try
		{
			messenger.send(msg);
		}
		catch (Exception ex)
		{
			Log.d("Observer","Error sending events", ex);
		}
	}

	/**
	 * The argument must be in normalized form to match, as the manager's keys are.
	 */
	public boolean isWatching(String uri)
	{
		return nodes.contains(uri);
	}

	public void addNodes(List<File> files)
	{
		for(File file : files)
		{
			addNode(file);
		}
	}

	public void removeFromUri(String uriString)
	{
		String uri = getNormalizedUri(uriString);
		if (nodes.contains(uri))
		{
			nodes.remove(uri);
			observerManager.removeObserver(uri, this);
		}
	}

	private String getNormalizedUri(String thisUri)
	{
		// The root keeps its slash ("file:/"): without it the URI has no path to watch.
		if (thisUri != null && thisUri.endsWith("/") && !thisUri.endsWith(":/"))
		{
			thisUri = thisUri.substring(0, thisUri.length() - 1);
		}
		return thisUri;
	}
}
