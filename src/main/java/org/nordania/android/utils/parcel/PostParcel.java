/*
 * Flattens a Post into a Parcel and rebuilds it. writeToParcel writes the user, groups,
 * description, date, change date, tags and resource in a fixed order, and the private constructor
 * reads them back in the same order. Each collection element is wrapped in its own parcel class:
 * tags in TagParcel, groups in GroupParcel, the user in UserParcel, and the resource in the parcel
 * class that matches its runtime type. Changing the order on one side only would misread every
 * later field.
 */
package org.nordania.android.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.nordania.common.exceptions.UnsupportedResourceTypeException;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Group;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.Tag;
import org.nordania.util.ValidationUtils;

/**
 * parcelable post class
 * 
 * 
 * @param <R> type of bookmark or publication
 */
public class PostParcel<R extends Resource> implements Parcelable {
	
	/**
	 * The type argument is not known when unparcelling, so the result is built as
	 * PostParcel<Resource>.
	 */
	public static final Parcelable.Creator<PostParcel<?>> CREATOR = new Parcelable.Creator<PostParcel<?>>() {
		public PostParcel<?> createFromParcel(final Parcel in) {
			return new PostParcel<Resource>(in);
		}

		public PostParcel<?>[] newArray(final int size) {
			return new PostParcel[size];
		}
	};

	private static List<Parcelable> convertTags(final Set<Tag> tags) {
		final List<Parcelable> pTags = new LinkedList<Parcelable>();
		for (final Tag tag : tags) {
			pTags.add(new TagParcel(tag));
		}
		return pTags;
	}

	/**
	 * Collects into a HashSet, so tags that are equal by equals end up as one entry.
	 */
	private static Set<Tag> convertTags(final List<TagParcel> pTags) {
		final Set<Tag> tags = new HashSet<Tag>();
		for (final TagParcel pTag : pTags) {
			tags.add(pTag.getTag());
		}
		return tags;
	}

	/**
	 * Picks the parcel class from the resource's runtime type. Any type other than Bookmark or
	 * BibTex throws, which aborts writeToParcel.
	 */
	private static Parcelable convertResource(final Resource resource) {
		if (resource instanceof Bookmark)
			return new BookmarkParcel((Bookmark) resource);
		if (resource instanceof BibTex)
			return new PublicationParcel((BibTex) resource);
		throw new UnsupportedResourceTypeException();
	}

	/**
	 * Adds into the post's existing group set rather than replacing it. Entries that
	 * ValidationUtils.present rejects are skipped.
	 */
	private static void convertGroups(final Set<Group> groups,
			final List<GroupParcel> pGroups) {
		for (final GroupParcel groupParcel : pGroups) {
			if (ValidationUtils.present(groupParcel))
				groups.add(groupParcel.getGroup());
		}
	}

	private static List<Parcelable> convertGroups(final Set<Group> groups) {
		final List<Parcelable> pGroups = new LinkedList<Parcelable>();
		for (final Group group : groups) {
			pGroups.add(new GroupParcel(group));
		}
		return pGroups;
	}

	private final Post<R> post;

	private PostParcel(final Parcel in) {
		this.post = new Post<R>();
		// Uses this class's loader so the UserParcel that was written first can be instantiated
		// here.
		final UserParcel userParcelable = in.readParcelable(this.getClass()
				.getClassLoader());
		this.post.setUser(userParcelable.getUser());

		final List<GroupParcel> groups = new LinkedList<GroupParcel>();
		in.readTypedList(groups, GroupParcel.CREATOR);
		convertGroups(this.post.getGroups(), groups);

		this.post.setDescription(in.readString());
		// A date that was absent on the writing side arrives as 0 and becomes new Date(0), not
		// null; the same applies to the change date.
		this.post.setDate(new Date(in.readLong()));
		this.post.setChangeDate(new Date(in.readLong()));

		final LinkedList<TagParcel> tags = new LinkedList<TagParcel>();
		in.readTypedList(tags, TagParcel.CREATOR);
		this.post.setTags(convertTags(tags));

		// Read last because the resource is written last. Its concrete parcel class is resolved
		// from the parcel data.
		final ResourceParcel<R> resourceParcelable = in
				.readParcelable(this.getClass().getClassLoader());
		this.post.setResource(resourceParcelable.getResource());
	}

	public PostParcel(final Post<R> post) {
		this.post = post;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(new UserParcel(this.post.getUser()), flags);
		dest.writeTypedList(convertGroups(this.post.getGroups()));
		dest.writeString(this.post.getDescription());
		final Date date = this.post.getDate();
		// A missing date is written as 0 so that the reader always finds exactly one long in this
		// slot.
		if (ValidationUtils.present(date))
			dest.writeLong(date.getTime());
		else
			dest.writeLong(0);
		final Date changeDate = this.post.getChangeDate();
		if (ValidationUtils.present(changeDate))
			dest.writeLong(changeDate.getTime());
		else
			dest.writeLong(0);
		dest.writeTypedList(convertTags(this.post.getTags()));
		dest.writeParcelable(convertResource(this.post.getResource()), flags);
	}
	
	public Post<R> getPost() {
		return this.post;
	}
}
