/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

import java.util.LinkedList;
import java.util.List;

import org.nordania.model.util.PersonNameUtils;

public class BibTex extends Resource {
	private List<PersonName> author = new LinkedList<PersonName>();
	private List<PersonName> editor = new LinkedList<PersonName>();
	private List<Document> documents = new LinkedList<Document>();
	private String bibtexKey;
	private String key;
	private String misc;
	private String bibtexAbstract;
	private String entrytype;
	private String address;
	private String annote;
	private String booktitle;
	private String chapter;
	private String crossref;
	private String edition;
	private String howpublished;
	private String institution;
	private String organization;
	private String journal;
	private String note;
	private String number;
	private String pages;
	private String publisher;
	private String school;
	private String series;
	private String volume;
	private String day;
	private String month;
	private String year;
	private String type;
	private String url;
	private String privnote;

	/**
	 * The interhash identifies the work (title, persons, year), the intrahash this entry of it
	 * (also its type and where it appeared).
	 */
	@Override
	public void recalculateHashes() {
		final String work = normalize(this.getTitle()) + "|" + normalize(PersonNameUtils.serializePersonNames(this.author))
				+ "|" + normalize(PersonNameUtils.serializePersonNames(this.editor)) + "|" + normalize(this.year);
		this.setInterHash(hash(work));
		this.setIntraHash(hash(work + "|" + normalize(this.entrytype) + "|" + normalize(this.journal) + "|" + normalize(this.booktitle)
				+ "|" + normalize(this.volume) + "|" + normalize(this.number) + "|" + normalize(this.pages)));
	}

	public List<PersonName> getAuthor() {
		return this.author;
	}

	public void setAuthor(final List<PersonName> author) {
		this.author = author;
	}

	public List<PersonName> getEditor() {
		return this.editor;
	}

	public void setEditor(final List<PersonName> editor) {
		this.editor = editor;
	}

	public List<Document> getDocuments() {
		return this.documents;
	}

	public void setDocuments(final List<Document> documents) {
		this.documents = documents;
	}

	public String getBibtexKey() {
		return this.bibtexKey;
	}

	public void setBibtexKey(final String bibtexKey) {
		this.bibtexKey = bibtexKey;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getMisc() {
		return this.misc;
	}

	public void setMisc(final String misc) {
		this.misc = misc;
	}

	public String getAbstract() {
		return this.bibtexAbstract;
	}

	public void setAbstract(final String bibtexAbstract) {
		this.bibtexAbstract = bibtexAbstract;
	}

	public String getEntrytype() {
		return this.entrytype;
	}

	public void setEntrytype(final String entrytype) {
		this.entrytype = entrytype;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public String getAnnote() {
		return this.annote;
	}

	public void setAnnote(final String annote) {
		this.annote = annote;
	}

	public String getBooktitle() {
		return this.booktitle;
	}

	public void setBooktitle(final String booktitle) {
		this.booktitle = booktitle;
	}

	public String getChapter() {
		return this.chapter;
	}

	public void setChapter(final String chapter) {
		this.chapter = chapter;
	}

	public String getCrossref() {
		return this.crossref;
	}

	public void setCrossref(final String crossref) {
		this.crossref = crossref;
	}

	public String getEdition() {
		return this.edition;
	}

	public void setEdition(final String edition) {
		this.edition = edition;
	}

	public String getHowpublished() {
		return this.howpublished;
	}

	public void setHowpublished(final String howpublished) {
		this.howpublished = howpublished;
	}

	public String getInstitution() {
		return this.institution;
	}

	public void setInstitution(final String institution) {
		this.institution = institution;
	}

	public String getOrganization() {
		return this.organization;
	}

	public void setOrganization(final String organization) {
		this.organization = organization;
	}

	public String getJournal() {
		return this.journal;
	}

	public void setJournal(final String journal) {
		this.journal = journal;
	}

	public String getNote() {
		return this.note;
	}

	public void setNote(final String note) {
		this.note = note;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(final String number) {
		this.number = number;
	}

	public String getPages() {
		return this.pages;
	}

	public void setPages(final String pages) {
		this.pages = pages;
	}

	public String getPublisher() {
		return this.publisher;
	}

	public void setPublisher(final String publisher) {
		this.publisher = publisher;
	}

	public String getSchool() {
		return this.school;
	}

	public void setSchool(final String school) {
		this.school = school;
	}

	public String getSeries() {
		return this.series;
	}

	public void setSeries(final String series) {
		this.series = series;
	}

	public String getVolume() {
		return this.volume;
	}

	public void setVolume(final String volume) {
		this.volume = volume;
	}

	public String getDay() {
		return this.day;
	}

	public void setDay(final String day) {
		this.day = day;
	}

	public String getMonth() {
		return this.month;
	}

	public void setMonth(final String month) {
		this.month = month;
	}

	public String getYear() {
		return this.year;
	}

	public void setYear(final String year) {
		this.year = year;
	}

	public String getType() {
		return this.type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getPrivnote() {
		return this.privnote;
	}

	public void setPrivnote(final String privnote) {
		this.privnote = privnote;
	}
}
