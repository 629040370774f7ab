package org.nordania.android.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import org.nordania.model.Resource;

/**
 * Base of the resource parcels: parcels the fields that all resources share.
 *
 * @param <R> type of bookmark or publication
 */
public abstract class ResourceParcel<R extends Resource> implements Parcelable {

	protected final R resource;

	protected ResourceParcel(final R resource) {
		this.resource = resource;
	}

	/**
	 * Reads the shared fields in the order writeToParcel writes them.
	 */
	protected ResourceParcel(final R resource, final Parcel in) {
		this.resource = resource;
		this.resource.setTitle(in.readString());
		this.resource.setIntraHash(in.readString());
		this.resource.setInterHash(in.readString());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.resource.getTitle());
		dest.writeString(this.resource.getIntraHash());
		dest.writeString(this.resource.getInterHash());
	}

	public R getResource() {
		return this.resource;
	}
}
