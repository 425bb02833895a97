/*
 * Wraps an Android FileObserver on one URI path, turns its raw event bits into NodeChange values
 * and passes them to a Listener with the watched URI and, when the event names a child entry, a
 * URI built for that child. Watching starts in the constructor and lasts until stop is called.
 * Events arrive on the FileObserver's own thread, not on the thread that created this object.
 */
package com.garlevia.filewrangler.file.observer;

import android.net.Uri;
import android.os.FileObserver;
import android.util.Log;

import com.garlevia.filewrangler.util.UriUtils;

class InternalFileObserver
{
	public interface Listener
	{
		public void onEvent(NodeChange nodeChange, Uri uri, Uri uri2);
	}

	private final int FILE_OBSERVER_MASK = 4034;
	private FileObserver observer;
	private final Listener listener;
	private final Uri uri;

	public InternalFileObserver(final Uri uri, final Listener listener)
	{
		super();
		this.uri = uri;
		this.listener = listener;
		// The FileObserver is kept in a field so that stop can reach it and so it stays referenced
		// while watching; a collected FileObserver stops sending events.
		observer = createAndroidFileObserver();

		observer.startWatching();
	}

	public void stop()
	{
		observer.stopWatching();
	}

	private FileObserver createAndroidFileObserver()
	{
		FileObserver observer = new FileObserver(uri.getPath(), FILE_OBSERVER_MASK)
		{

			@Override
			public void onEvent(int event, String path)
			{
				NodeChange nodeChange = getAction(event);

				if(nodeChange != null)
				{
					Log.d("InternalFileObserver", "Path:" + path + "  nodeChange: " + nodeChange.toString() + "  uri: " + uri.toString());

					// An event about the watched path itself carries no name, so listeners get
					// null as the second URI.
					if(path == null || path.isEmpty())
					{
						listener.onEvent(nodeChange, uri, null);
					}
					else
					{
						Uri subUri = UriUtils.createUri(uri, path);
						listener.onEvent(nodeChange, uri, subUri);
					}
				}
			}

		};
		return observer;
	}

	/**
	 * The checks run in a fixed order and the first match wins, so an event with both a removal
	 * bit and an add bit counts as Remove. Any other event returns null, and onEvent ignores it.
	 */
	private NodeChange getAction(int event)
	{
		// Drops any bits outside ALL_EVENTS so that only the event kinds tested below can match.
		event = event & FileObserver.ALL_EVENTS;
		NodeChange retVal = null;
		// A move out of the directory looks like a removal to this watcher, and a move into it
		// (MOVED_TO) looks like an add.
		if ((event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM)
		{
			retVal = NodeChange.Remove;
		}
		else if ((event & FileObserver.DELETE) == FileObserver.DELETE)
		{
			retVal = NodeChange.Remove;
		}
		else if ((event & FileObserver.DELETE_SELF) == FileObserver.DELETE_SELF)
		{
			retVal = NodeChange.Remove;
		}
		else if ((event & FileObserver.MOVE_SELF) == FileObserver.MOVE_SELF)
		{
			retVal = NodeChange.Remove;
		}
		else if ((event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO)
		{
			retVal = NodeChange.Add;
		}
		else if ((event & FileObserver.CREATE) == FileObserver.CREATE)
		{
			retVal = NodeChange.Add;
		}
		else if ((event & FileObserver.MODIFY) == FileObserver.MODIFY)
		{
			retVal = NodeChange.Update;
		}
		return retVal;
	}
}
