/*
 * Wraps a Group so it can travel in a Parcel. Only the group's name is written. The receiving side
 * builds a new Group from that one string, so nothing else from the original group survives the
 * trip.
 */
package org.nordania.android.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import org.nordania.model.Group;

public class GroupParcel implements Parcelable {
	public static final Parcelable.Creator<GroupParcel> CREATOR = new Parcelable.Creator<GroupParcel>() {
		public GroupParcel createFromParcel(final Parcel source) {
			return new GroupParcel(source);
		}
		public GroupParcel[] newArray(final int size) {
			return new GroupParcel[size];
		}
	};
	private final Group group;
	
	private GroupParcel(final Parcel in) {
		// Reads the single name string that writeToParcel writes.
		this.group = new Group(in.readString());
	}

	public GroupParcel(final Group group) {
		this.group = group;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.group.getName());
	}
	
	public Group getGroup() {
		return group;
	}
}
