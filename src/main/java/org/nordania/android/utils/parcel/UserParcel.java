package org.nordania.android.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import org.nordania.model.User;

public class UserParcel implements Parcelable {
	public static final Parcelable.Creator<UserParcel> CREATOR = new Parcelable.Creator<UserParcel>() {
		public UserParcel createFromParcel(final Parcel source) {
			return new UserParcel(source);
		}

		public UserParcel[] newArray(final int size) {
			return new UserParcel[size];
		}
	};

	/** null for a post without user, e.g. a shared or scraped one */
	private final User user;

	private UserParcel(final Parcel in) {
		// Only the name crosses the parcel; a null name stands for no user.
		final String name = in.readString();
		this.user = name == null ? null : new User(name);
	}

	public UserParcel(final User user) {
		this.user = user;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.user == null ? null : this.user.getName());
	}

	public User getUser() {
		return this.user;
	}
}
