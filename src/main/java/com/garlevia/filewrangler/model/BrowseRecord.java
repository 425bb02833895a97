/*
 * Parcelable record of a browse position: a tag, a file URI and an integer position. The node is
 * rebuilt from the URI on each getNode call rather than stored.
 */
package com.garlevia.filewrangler.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlevia.filewrangler.file.File;

public class BrowseRecord implements Parcelable
{
	private final String tag;
	private final String fileURI;
	private int position;
	
	public BrowseRecord(String tag, String fileURI, int position)
	{
		this.tag = tag;
		this.fileURI = fileURI;
		this.position = position;
	}
	
	public BrowseRecord(Parcel parcel) 
	{
		// Fields must be read in the same order writeToParcel writes them: tag, URI, then
		// position.
		tag = parcel.readString();
		fileURI = parcel.readString();
		position = parcel.readInt();
	}
	
	public String getTag()
	{
		return tag;
	}
	
	public File getNode()
	{
		return File.createNodeFromUri(fileURI);
	}		

	public int describeContents() 
	{
		return 0;
	}
	
	public static final Parcelable.Creator<BrowseRecord> CREATOR = new Parcelable.Creator<BrowseRecord>() 
	{
		public BrowseRecord createFromParcel(Parcel in) 
		{
			return new BrowseRecord(in);
		}

		public BrowseRecord[] newArray(int size) 
		{
			return new BrowseRecord[size];
		}
	};
	

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(tag);
		dest.writeString(fileURI);
		dest.writeInt(position);
	}
	
	public int getPosition()
	{
		return position;
	}
}
