/*
 * Holds a File's URI, name, path, formatted size and date, directory flag and parent URI as plain
 * values, so they can be written to an Android Parcel and rebuilt from it. writeToParcel and the
 * Parcel constructor must read and write the fields in the same order, or every value after a
 * mismatch lands in the wrong field. CREATOR is what the platform calls to rebuild instances and
 * arrays.
 */
package com.garlevia.filewrangler.operation;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlevia.filewrangler.file.File;

public class ParcelableNodeData implements Parcelable {
	private final String nodeURI;
	private final String nodeName;
	private final String nodePath;
	private final String nodeSizeString;
	private final String lastModifiedString;
	private final boolean isDirectory;
	/**
	 * Not final because the File constructor sets it only when the file has a parent.
	 */
	private String parentURI = null;
	
	public ParcelableNodeData(Parcel in) {
		nodeURI = in.readString();
		nodeName = in.readString();
		nodePath = in.readString();
		nodeSizeString = in.readString();
		lastModifiedString = in.readString();
		// The directory flag travels as one byte, 1 for true and 0 for false.
		isDirectory = in.readByte() == 1;
		// May be null when the source File had no parent; writeString and readString carry the
		// null through unchanged.
		parentURI = in.readString();
	}
	
	public ParcelableNodeData(File file) {
		nodeURI = file.getUriString();
		nodeSizeString = file.getSizeString();
		nodeName = file.getName();
		isDirectory = file.isDirectory();
		lastModifiedString = file.getLastModifiedString();
		nodePath = file.getPath();
		File parent = file.getParent();
		
		if (parent != null)
			parentURI = parent.getUriString();
	}

	public String getNodeURI() {
		return nodeURI;
	}

	public String getNodeSizeString() {
		return nodeSizeString;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getLastModifiedString() {
		return lastModifiedString;
	}

	public boolean isDirectory() {
		return isDirectory;
	}
	
	public String getParentURI() {
		return parentURI;
	}
	
	public String getNodePath() {
		return nodePath;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor field for field.
		dest.writeString(nodeURI);
		dest.writeString(nodeName);
		dest.writeString(nodePath);
		dest.writeString(nodeSizeString);
		dest.writeString(lastModifiedString);
		dest.writeByte((byte) (isDirectory ? 1 : 0));
		dest.writeString(parentURI);
	}
	
    public static final Parcelable.Creator<ParcelableNodeData> CREATOR = new Parcelable.Creator<ParcelableNodeData>() {
        public ParcelableNodeData createFromParcel(Parcel in) {
            return new ParcelableNodeData(in);
        }

        public ParcelableNodeData[] newArray(int size) {
            return new ParcelableNodeData[size];
        }
    };
}
