/*
 * Moves a BibTex publication through a Parcel. The superclass handles the shared resource part
 * first. Then the author and editor lists are each packed into one string by PersonNameUtils, and
 * every other publication field follows as a plain string. The parcel constructor reads the same
 * sequence back. Each field therefore has a fixed position, and adding or moving a field means
 * changing both the write list and the read list in step.
 */
package org.nordania.android.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import org.nordania.model.BibTex;
import org.nordania.model.util.PersonNameUtils;

public class PublicationParcel extends ResourceParcel<BibTex> {
	public static final Parcelable.Creator<PublicationParcel> CREATOR = new Parcelable.Creator<PublicationParcel>() {
		public PublicationParcel createFromParcel(final Parcel in) {
			return new PublicationParcel(in);
		}

		public PublicationParcel[] newArray(final int size) {
			return new PublicationParcel[size];
		}
	};

	public PublicationParcel(final BibTex publication) {
		super(publication);
	}

	/**
	 * Reads in exactly the order of writeToParcel: superclass data, authors, editors, then the
	 * string fields starting with the BibTeX key and ending with the private note.
	 */
	private PublicationParcel(final Parcel in) {
		super(new BibTex(), in);
		// The name strings written by serializePersonNames are turned back into person lists here.
		this.resource.setAuthor(PersonNameUtils.discoverPersonNamesIgnoreExceptions(in.readString()));
		this.resource.setEditor(PersonNameUtils.discoverPersonNamesIgnoreExceptions(in.readString()));
		this.resource.setBibtexKey(in.readString());
		// setKey and setBibtexKey are separate fields, and each keeps its own slot in the
		// sequence.
		this.resource.setKey(in.readString());
		this.resource.setMisc(in.readString());
		this.resource.setAbstract(in.readString());
		this.resource.setEntrytype(in.readString());
		this.resource.setAddress(in.readString());
		this.resource.setAnnote(in.readString());
		this.resource.setBooktitle(in.readString());
		this.resource.setChapter(in.readString());
		this.resource.setCrossref(in.readString());
		this.resource.setEdition(in.readString());
		this.resource.setHowpublished(in.readString());
		this.resource.setInstitution(in.readString());
		this.resource.setOrganization(in.readString());
		this.resource.setJournal(in.readString());
		this.resource.setNote(in.readString());
		this.resource.setNumber(in.readString());
		this.resource.setPages(in.readString());
		this.resource.setPublisher(in.readString());
		this.resource.setSchool(in.readString());
		this.resource.setSeries(in.readString());
		this.resource.setVolume(in.readString());
		this.resource.setDay(in.readString());
		this.resource.setMonth(in.readString());
		this.resource.setYear(in.readString());
		this.resource.setType(in.readString());
		this.resource.setUrl(in.readString());
		this.resource.setPrivnote(in.readString());
	}

	/**
	 * Every write here must mirror a read at the same position in the parcel constructor;
	 * otherwise the values shift into the wrong setters.
	 */
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// Author and editor lists are each written as a single string and parsed back on read.
		dest.writeString(PersonNameUtils.serializePersonNames(this.resource.getAuthor()));
		dest.writeString(PersonNameUtils.serializePersonNames(this.resource.getEditor()));
		dest.writeString(this.resource.getBibtexKey());
		dest.writeString(this.resource.getKey());
		dest.writeString(this.resource.getMisc());
		dest.writeString(this.resource.getAbstract());
		dest.writeString(this.resource.getEntrytype());
		dest.writeString(this.resource.getAddress());
		dest.writeString(this.resource.getAnnote());
		dest.writeString(this.resource.getBooktitle());
		dest.writeString(this.resource.getChapter());
		dest.writeString(this.resource.getCrossref());
		dest.writeString(this.resource.getEdition());
		dest.writeString(this.resource.getHowpublished());
		dest.writeString(this.resource.getInstitution());
		dest.writeString(this.resource.getOrganization());
		dest.writeString(this.resource.getJournal());
		dest.writeString(this.resource.getNote());
		dest.writeString(this.resource.getNumber());
		dest.writeString(this.resource.getPages());
		dest.writeString(this.resource.getPublisher());
		dest.writeString(this.resource.getSchool());
		dest.writeString(this.resource.getSeries());
		dest.writeString(this.resource.getVolume());
		dest.writeString(this.resource.getDay());
		dest.writeString(this.resource.getMonth());
		dest.writeString(this.resource.getYear());
		dest.writeString(this.resource.getType());
		dest.writeString(this.resource.getUrl());
		dest.writeString(this.resource.getPrivnote());
	}
}
