/*
 * Holds one observed change as a Parcelable: its NodeChange kind, the watched URI and an optional
 * child URI, both as strings, so that batches can travel in a Bundle through a Messenger. The kind
 * crosses the parcel as an int code of 0, 1 or 3, converted each way by a pair of private
 * switches. The parcel constructor has to read the fields in the same order that writeToParcel
 * writes them.
 */
package com.garlevia.filewrangler.file.observer;

import android.os.Parcel;
import android.os.Parcelable;

public class NodeChangeEvent implements Parcelable
{
	private NodeChange changeType;
	private String uri;
	private String subUri;

	/**
	 * Parcelable needs this creator to rebuild events and arrays of events on the receiving side.
	 */
	public static final Parcelable.Creator<NodeChangeEvent> CREATOR = new Parcelable.Creator<NodeChangeEvent>()
	{
		@Override
		public NodeChangeEvent createFromParcel(Parcel in)
		{
			return new NodeChangeEvent(in);
		}

		@Override
		public NodeChangeEvent[] newArray(int size)
		{
			return new NodeChangeEvent[size];
		}
	};

	public NodeChangeEvent(NodeChange changeType, String uri, String subUri)
	{
		setChangeType(changeType);
		this.uri = uri;
		this.subUri = subUri;
	}

	public NodeChangeEvent(Parcel in)
	{
		int changeType = in.readInt();
		this.changeType = convertIntToNodeChange(changeType);
		this.uri = in.readString();
		this.subUri = in.readString();
	}

	/**
	 * Any code other than 0 or 1, including 2, maps to Update.
	 */
	private NodeChange convertIntToNodeChange(int changeType)
	{
		NodeChange change;
		switch (changeType)
		{
			case 0:
				change = NodeChange.Add;
				break;
			case 1:
				change = NodeChange.Remove;
				break;
			case 3:
				change = NodeChange.Update;
				break;
			default:
				change = NodeChange.Update;
				break;
		}
		return change;
	}

	private int convertNodeChangeToInt(NodeChange changeType)
	{
		int change;
		switch (changeType)
		{
			case Add:
				change = 0;
				break;
			case Remove:
				change = 1;
				break;
			case Update:
				change = 3;
				break;
			default:
				change = 3;
				break;
		}
		return change;
	}

	public NodeChange getChangeType()
	{
		return changeType;
	}

	private void setChangeType(NodeChange changeType)
	{
		this.changeType = changeType;
	}

	public String getURI()
	{
		return uri;
	}

	/**
	 * This is null when the change concerns the watched path itself rather than an entry inside
	 * it.
	 */
	public String getSubUri()
	{
		return subUri;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// same order as read in NodeChangeEvent(Parcel)
		dest.writeInt(convertNodeChangeToInt(changeType));
		dest.writeString(uri);
		dest.writeString(subUri);
	}
}
