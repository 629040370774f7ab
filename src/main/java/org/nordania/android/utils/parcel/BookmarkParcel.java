/*
 * Moves a Bookmark through an Android Parcel. The superclass writes and reads its shared part
 * first, and the bookmark's url comes after it, so both directions must keep that order.
 */
package org.nordania.android.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import org.nordania.model.Bookmark;

public class BookmarkParcel extends ResourceParcel<Bookmark> {

	public static final Parcelable.Creator<BookmarkParcel> CREATOR = new Parcelable.Creator<BookmarkParcel>() {
		public BookmarkParcel createFromParcel(final Parcel in) {
			return new BookmarkParcel(in);
		}

		public BookmarkParcel[] newArray(final int size) {
			return new BookmarkParcel[size];
		}
	};
	
	public BookmarkParcel(final Bookmark resource) {
		super(resource);
	}
	
	private BookmarkParcel(final Parcel in) {
		super(new Bookmark(), in);
		// Read after the superclass constructor has read its part, so it lines up with the url
		// string that writeToParcel writes last.
		resource.setUrl(in.readString());
	}
	

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(resource.getUrl());
	}
}
