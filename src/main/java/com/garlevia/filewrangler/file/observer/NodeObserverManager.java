/*
 * Singleton hub that shares one InternalFileObserver per URI string among any number of Observer
 * clients, and keeps the watcher alive while its holder's client list is non-empty. Watcher
 * threads only enqueue events. A worker thread started in the constructor wakes every 400 ms,
 * takes a snapshot of the queue, drops consecutive duplicates, groups the resulting
 * NodeChangeEvents by Observer and sends each Observer one batch. addObserver, removeObserver and
 * process synchronize on the manager around the shared map.
 */
package com.garlevia.filewrangler.file.observer;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NodeObserverManager implements InternalFileObserver.Listener
{
	private static NodeObserverManager instance;

	/**
	 * Set as arg1 on each batch Message so that receivers can recognise it.
	 */
	public final static int NODE_CHANGE = 12321;
	/**
	 * The Bundle key under which Observer stores the list of events.
	 */
	public static final String NODE_CHANGE_EVENTS = "nodeChangeEvent";

	/**
	 * Keyed by the normalized URI string that Observer passes in. An entry is removed when its
	 * last client leaves.
	 */
	private final Map<String, ObserverHolder> currentObserver;

	class ObserverHolder
	{
		public InternalFileObserver observer;
		public List<Observer> currentObservers;

		public ObserverHolder(InternalFileObserver observer)
		{
			currentObservers = new ArrayList<Observer>();
			this.observer = observer;
		}
	}

	private final Thread workerThread;
	private final Queue<EventItem> events;

	private NodeObserverManager()
	{
		currentObserver = new HashMap<String, ObserverHolder>();

		events = new ConcurrentLinkedQueue<EventItem>();

		workerThread = new Thread(workThreadRunnable);
		workerThread.start();

	}

	Runnable workThreadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop has no exit condition; an interrupt during the sleep is only logged, and
			// polling goes on.
			while(true)
			{
				if(!events.isEmpty())
				{
					List<EventItem> copy = new ArrayList<EventItem>();

					// Snapshot first, then remove exactly those items. EventItem does not override
					// equals, so removeAll matches by identity, and events added after the copy
					// stay queued for the next pass.
					copy.addAll(events);

					events.removeAll(copy);

					squishEvents(copy);

					Map<Observer,ArrayList<NodeChangeEvent> > observers = new HashMap<Observer,ArrayList<NodeChangeEvent>>();

					for(EventItem eventItem : copy)
					{
						process(eventItem, observers);
					}

					// Each Observer gets at most one Message per pass, holding its events in queue
					// order.
					Set<Observer> observerKeys = observers.keySet();
					for (Observer observer : observerKeys)
					{
						observer.notifyMessenger(observers.get(observer));
					}
				}
				try
				{
					Thread.sleep(400);
				}
				catch (InterruptedException e)
				{
					Log.i("FileObserverManager", "unable to sleep thread", e);
				}
			}
		}
	};

	/**
	 * Created on the first call; the constructor also starts the worker thread.
	 */
	public static NodeObserverManager instance()
	{
		if (instance == null)
		{
			instance = new NodeObserverManager();
		}
		return instance;
	}

	/**
	 * Only the first registration of a URI creates and starts a watcher; later ones just add the
	 * client to the holder's list.
	 */
	synchronized void addObserver(String uri, Observer observer)
	{
		if (!currentObserver.containsKey(uri))
		{
			Log.d("NodeObserverManager", "starting observer " + uri);

			Uri actualUri = Uri.parse(uri);
			InternalFileObserver internalObserver = new InternalFileObserver(actualUri, this);
			currentObserver.put(uri, new ObserverHolder(internalObserver));
		}

		currentObserver.get(uri).currentObservers.add(observer);
	}

	/**
	 * Removes one occurrence of the client and stops the watcher once no clients remain. A URI
	 * with no holder is ignored.
	 */
	synchronized void removeObserver(String uri, Observer observer)
	{
		if (currentObserver.containsKey(uri))
		{
			ObserverHolder observerHolder = currentObserver.get(uri);
			observerHolder.currentObservers.remove(observer);

			if (observerHolder.currentObservers.isEmpty())
			{
				Log.d("NodeObserverManager", "stopping observer " + uri);
				observerHolder.observer.stop();
				currentObserver.remove(uri);
			}
		}
	}

	/**
	 * Drops an item when the next one has the same change type, URI and subUri, so only the last of a
	 * consecutive run survives. Example: [Add a, Add a, Remove a] becomes [Add a, Remove a].
	 */
	private void squishEvents(List<EventItem> events)
	{
		List<EventItem> itemsToRemove = new ArrayList<EventItem>();
		// Items are only collected here and removed after the loop, so each comparison sees the
		// original neighbours. For example, three identical Add events leave only the third.
		for (int i=0; i<events.size(); i++)
		{
			if (i + 1 < events.size())
			{
				EventItem item = events.get(i);
				EventItem nextItem = events.get(i+1);

				if (item.matches(nextItem))
					itemsToRemove.add(item);
			}
		}
		events.removeAll(itemsToRemove);
	}

	/**
	 * Events for a URI with no registered holder are discarded. Synchronized like addObserver and
	 * removeObserver, which change the map and lists it reads.
	 */
	private synchronized void process(EventItem eventItem, Map<Observer,ArrayList<NodeChangeEvent> > observers)
	{
		if (currentObserver.containsKey(eventItem.uri))
		{
			for (Observer observer : currentObserver.get(eventItem.uri).currentObservers)
			{
				if (observer.isWatching(eventItem.uri))
				{
					if (!observers.containsKey(observer))
					{
						observers.put(observer, new ArrayList<NodeChangeEvent>());
					}
					observers.get(observer).add(new NodeChangeEvent(eventItem.nodeChange, eventItem.uri, eventItem.subUri));
				}
			}
		}
		return;
	}

	@Override
	public void onEvent(NodeChange nodeChange, Uri uri, Uri subUri)
	{
		// Runs on a watcher thread, so it only enqueues; the worker does all the matching and
		// sending.
		events.add(new EventItem(uri, subUri, nodeChange));
	}

	class EventItem
	{
		String uri;
		String subUri;
		NodeChange nodeChange;

		public EventItem(Uri uri, Uri subUri, NodeChange nodeChange)
		{
			this.nodeChange = nodeChange;
			this.uri = uri.toString();
			// A missing child URI stays null, and matches treats two nulls as equal.
			this.subUri = subUri == null ? null : subUri.toString();
		}

		/**
		 * Matches on change type, URI and subUri, so only true repeats are collapsed.
		 */
		public boolean matches(EventItem item)
		{
			return  nodeChange == item.nodeChange &&
					uri.equals(item.uri) &&
					(subUri == null ? item.subUri == null : subUri.equals(item.subUri));
		}

		@Override
		public String toString()
		{
			return nodeChange.toString() + " " + uri + " " + subUri;
		}
	}

}
