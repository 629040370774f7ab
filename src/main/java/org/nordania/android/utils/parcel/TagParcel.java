/*
 * Wraps a Tag so it can travel in a Parcel. Only the tag's name is written, and the reading side
 * builds a fresh Tag from that string.
 */
package org.nordania.android.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import org.nordania.model.Tag;

public class TagParcel implements Parcelable {

	public static final Parcelable.Creator<TagParcel> CREATOR = new Parcelable.Creator<TagParcel>() {
		public TagParcel createFromParcel(final Parcel source) {
			return new TagParcel(source);
		}

		public TagParcel[] newArray(final int size) {
			return new TagParcel[size];
		}
	};
	private final Tag tag;

	private TagParcel(final Parcel in) {
		// Reads the one name string written by writeToParcel.
		this.tag = new Tag(in.readString());
	}

	public TagParcel(final Tag tag) {
		this.tag = tag;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.tag.getName());
	}

	public Tag getTag() {
		return this.tag;
	}
}
