/*
 * Carries one Box item's id, name, display path, folder flag, size and modification time between
 * Android components as a Parcelable; BoxNetServiceOperation.fill() sets the fields. The private
 * constructor reads them in exactly the order writeToParcel() writes them, so the two must change
 * together.
 */
package com.privenex.filemanager.webstorage.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfoParcel implements Parcelable {

	public String id;
	public String name;
	public String path;
	public boolean isFolder;
	public long size;
	/**
	 * Milliseconds since the epoch, from Date.getTime() in fill().
	 */
	public long modified;

	public FileInfoParcel() {
	}

	private FileInfoParcel(Parcel in) {
		id = in.readString();
		name = in.readString();
		path = in.readString();
		isFolder = in.readInt() != 0;
		size = in.readLong();
		modified = in.readLong();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeInt(isFolder ? 1 : 0);
		dest.writeLong(size);
		dest.writeLong(modified);
	}

	public static final Parcelable.Creator<FileInfoParcel> CREATOR = new Parcelable.Creator<FileInfoParcel>() {
		public FileInfoParcel createFromParcel(Parcel in) {
			return new FileInfoParcel(in);
		}

		public FileInfoParcel[] newArray(int size) {
			return new FileInfoParcel[size];
		}
	};
}
