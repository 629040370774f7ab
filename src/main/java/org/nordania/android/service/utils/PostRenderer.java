/*
 * Converts posts between the service's XML and model objects, in both directions. Reading needs
 * startSingleItem first, which sets the inherited parser on the post element; next then hands it
 * to parsePost, which takes the post attributes and walks the child events up to the post end tag,
 * filling user, groups, tags and the resource, with publication fields read by parsePublication.
 * Writing runs serializeSingleItem, which builds a serializer over the writer, lets serializePost
 * write the element tree and flushes it. Reader and writer share the same tag and attribute
 * constants, so a post written here reads back under the same names, as the sync service needs
 * when it uploads stored posts.
 */
package org.nordania.android.service.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.nordania.android.utils.XMLSerializer;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Document;
import org.nordania.model.Group;
import org.nordania.model.PersonName;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.Tag;
import org.nordania.model.User;
import org.nordania.model.util.PersonNameUtils;
import org.nordania.util.ValidationUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Parses the post of a service response and serializes a post into XML:
 * <pre>&lt;post description postingdate changedate&gt;&lt;user/&gt;&lt;group/&gt;*&lt;tag/&gt;*
 * (&lt;bookmark/&gt; | &lt;bibtex&gt;&lt;document/&gt;*&lt;/bibtex&gt;)&lt;/post&gt;</pre>
 * Use {@link #startSingleItem(Reader)} and {@link #next()} to read the single post of a response.
 */
public class PostRenderer extends AbstractRenderer<Post<? extends Resource>> {

	/**
	 * Child element names; the post element's own name, TAG_POST, is not declared here but
	 * inherited, and both parsePost and serializePost rely on it.
	 */
	private static final String TAG_USER = "user";
	private static final String TAG_GROUP = "group";
	private static final String TAG_TAG = "tag";
	private static final String TAG_BOOKMARK = "bookmark";
	private static final String TAG_BIBTEX = "bibtex";
	private static final String TAG_DOCUMENT = "document";

	/**
	 * Attribute names used on both sides, so renaming one changes what is written and what is read
	 * back alike; name serves the user, group and tag elements.
	 */
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_POSTING_DATE = "postingdate";
	private static final String ATTRIBUTE_CHANGE_DATE = "changedate";
	private static final String ATTRIBUTE_TITLE = "title";
	private static final String ATTRIBUTE_URL = "url";
	private static final String ATTRIBUTE_INTRAHASH = "intrahash";
	private static final String ATTRIBUTE_INTERHASH = "interhash";
	private static final String ATTRIBUTE_FILE_NAME = "filename";
	private static final String ATTRIBUTE_MD5_HASH = "md5hash";
	private static final String ATTRIBUTE_AUTHOR = "author";
	private static final String ATTRIBUTE_EDITOR = "editor";

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#startSingleItem(java.io.Reader)
	 */
	@Override
	public void startSingleItem(final Reader reader) throws XmlPullParserException, IOException {
		// After this the parser sits on the post start tag, where next reads it.
		this.initParser(reader);
		this.consumeContentTill(TAG_POST);
	}

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#startList(java.io.Reader)
	 */
	@Override
	public void startList(final Reader reader) throws XmlPullParserException, IOException {
		// the service answers with single posts only
		throw new UnsupportedOperationException("lists of posts not supported");
	}

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#next()
	 */
	@Override
	public Post<? extends Resource> next() throws IOException, XmlPullParserException {
		// Relies on startSingleItem having set the inherited parser and left it on the post start
		// tag; parsePost reads its attributes from there.
		return parsePost(this.parser);
	}

	/**
	 * Reads the post the parser sits on, up to and including its end tag.
	 * @param parser the parser on a post start tag
	 * @return the post; absent attributes and elements are null or empty
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Post<? extends Resource> parsePost(final XmlPullParser parser) throws XmlPullParserException, IOException {
		// The post attributes must be read before the first parser.next call, while the parser is
		// still on the post start tag; once the loop advances they are no longer reachable.
		final Post<Resource> post = new Post<Resource>();
		post.setDescription(parser.getAttributeValue(null, ATTRIBUTE_DESCRIPTION));
		post.setDate(parseDate(parser.getAttributeValue(null, ATTRIBUTE_POSTING_DATE)));
		post.setChangeDate(parseDate(parser.getAttributeValue(null, ATTRIBUTE_CHANGE_DATE)));
		while (true) {
			final int eventType = parser.next();
			// getName is null for text and document events, so each comparison keeps the constant
			// first.
			final String name = parser.getName();
			if (eventType == XmlPullParser.END_TAG && TAG_POST.equals(name)) {
				break;
			}
			// A response cut off before the post end tag ends in an exception instead of a partly
			// filled post.
			if (eventType == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("post not closed");
			}
			// Only start tags matter: text and the end tags of the child elements are passed over,
			// so no child element needs its own closing logic.
			if (eventType != XmlPullParser.START_TAG) {
				continue;
			}
			// Read for every start tag but used only by user, group and tag; for the other
			// elements it is ignored.
			final String value = parser.getAttributeValue(null, ATTRIBUTE_NAME);
			if (TAG_USER.equals(name)) {
				// A second user element replaces the first one.
				post.setUser(new User(value));
			} else if (TAG_GROUP.equals(name)) {
				// Groups and tags are appended in document order; duplicates are kept as they
				// appear.
				post.getGroups().add(new Group(value));
			} else if (TAG_TAG.equals(name)) {
				post.getTags().add(new Tag(value));
			} else if (TAG_BOOKMARK.equals(name)) {
				final Bookmark bookmark = new Bookmark();
				// A bookmark takes the shared title and hashes from parseResource, then its url
				// from the same start tag.
				parseResource(parser, bookmark);
				bookmark.setUrl(parser.getAttributeValue(null, ATTRIBUTE_URL));
				post.setResource(bookmark);
			} else if (TAG_BIBTEX.equals(name)) {
				// A later resource element replaces an earlier one; document elements seen before
				// any bibtex fail the instanceof test below and are dropped.
				post.setResource(parsePublication(parser));
			} else if (TAG_DOCUMENT.equals(name) && post.getResource() instanceof BibTex) {
				// documents are the children of the bibtex element
				final Document document = new Document();
				// A missing filename or md5hash attribute leaves that field null.
				document.setFileName(parser.getAttributeValue(null, ATTRIBUTE_FILE_NAME));
				document.setMd5hash(parser.getAttributeValue(null, ATTRIBUTE_MD5_HASH));
				((BibTex) post.getResource()).getDocuments().add(document);
			}
		}
		return post;
	}

	/**
	 * Reads the attributes both resource kinds share, so it must run while the parser is still on
	 * the resource's start tag.
	 */
	private static void parseResource(final XmlPullParser parser, final Resource resource) {
		resource.setTitle(parser.getAttributeValue(null, ATTRIBUTE_TITLE));
		resource.setIntraHash(parser.getAttributeValue(null, ATTRIBUTE_INTRAHASH));
		resource.setInterHash(parser.getAttributeValue(null, ATTRIBUTE_INTERHASH));
	}

	/**
	 * Reads the attributes of the bibtex element, named as the fields of {@link BibTex}.
	 */
	private static BibTex parsePublication(final XmlPullParser parser) {
		final BibTex bibtex = new BibTex();
		parseResource(parser, bibtex);
		// a malformed person list is read as no persons
		bibtex.setAuthor(PersonNameUtils.discoverPersonNamesIgnoreExceptions(parser.getAttributeValue(null, ATTRIBUTE_AUTHOR)));
		bibtex.setEditor(PersonNameUtils.discoverPersonNamesIgnoreExceptions(parser.getAttributeValue(null, ATTRIBUTE_EDITOR)));
		// The remaining fields use literal attribute names that mirror serializePublication; a
		// field added on one side must be added on the other, or it is lost on the way back.
		// Values stay strings, so year="2010" becomes setYear("2010").
		bibtex.setBibtexKey(parser.getAttributeValue(null, "bibtexKey"));
		bibtex.setKey(parser.getAttributeValue(null, "key"));
		bibtex.setMisc(parser.getAttributeValue(null, "misc"));
		bibtex.setAbstract(parser.getAttributeValue(null, "abstract"));
		bibtex.setEntrytype(parser.getAttributeValue(null, "entrytype"));
		bibtex.setAddress(parser.getAttributeValue(null, "address"));
		bibtex.setAnnote(parser.getAttributeValue(null, "annote"));
		bibtex.setBooktitle(parser.getAttributeValue(null, "booktitle"));
		bibtex.setChapter(parser.getAttributeValue(null, "chapter"));
		bibtex.setCrossref(parser.getAttributeValue(null, "crossref"));
		bibtex.setEdition(parser.getAttributeValue(null, "edition"));
		bibtex.setHowpublished(parser.getAttributeValue(null, "howpublished"));
		bibtex.setInstitution(parser.getAttributeValue(null, "institution"));
		bibtex.setOrganization(parser.getAttributeValue(null, "organization"));
		bibtex.setJournal(parser.getAttributeValue(null, "journal"));
		bibtex.setNote(parser.getAttributeValue(null, "note"));
		bibtex.setNumber(parser.getAttributeValue(null, "number"));
		bibtex.setPages(parser.getAttributeValue(null, "pages"));
		bibtex.setPublisher(parser.getAttributeValue(null, "publisher"));
		bibtex.setSchool(parser.getAttributeValue(null, "school"));
		bibtex.setSeries(parser.getAttributeValue(null, "series"));
		bibtex.setVolume(parser.getAttributeValue(null, "volume"));
		bibtex.setDay(parser.getAttributeValue(null, "day"));
		bibtex.setMonth(parser.getAttributeValue(null, "month"));
		bibtex.setYear(parser.getAttributeValue(null, "year"));
		bibtex.setType(parser.getAttributeValue(null, "type"));
		bibtex.setUrl(parser.getAttributeValue(null, ATTRIBUTE_URL));
		bibtex.setPrivnote(parser.getAttributeValue(null, "privnote"));
		return bibtex;
	}

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#serializeSingleItem(java.io.Writer, java.lang.Object)
	 */
	@Override
	public void serializeSingleItem(final Writer writer, final Post<? extends Resource> post) throws IOException {
		// A new serializer is made per call, so the renderer keeps no writer state between posts.
		final XMLSerializer serializer = this.createXMLSerializer(writer);
		serializePost(serializer, post);
		// Flushed before returning because the caller reads the writer right after, as
		// serializeLocalPost does with its StringWriter.
		this.flush(serializer);
	}

	/**
	 * Writes the post element; null values are left out by the {@link XMLSerializer}.
	 */
	private static void serializePost(final XmlSerializer serializer, final Post<? extends Resource> post) throws IOException {
		// XmlSerializer takes attributes only right after startTag and before any child, so
		// description and dates must come before the user element.
		serializer.startTag(null, TAG_POST);
		serializer.attribute(null, ATTRIBUTE_DESCRIPTION, post.getDescription());
		serializer.attribute(null, ATTRIBUTE_POSTING_DATE, formatDateOrNull(post.getDate()));
		serializer.attribute(null, ATTRIBUTE_CHANGE_DATE, formatDateOrNull(post.getChangeDate()));
		// With no user the element is left out, and reading the XML back leaves the user null.
		if (post.getUser() != null) {
			serializer.startTag(null, TAG_USER).attribute(null, ATTRIBUTE_NAME, post.getUser().getName()).endTag(null, TAG_USER);
		}
		for (final Group group : post.getGroups()) {
			serializer.startTag(null, TAG_GROUP).attribute(null, ATTRIBUTE_NAME, group.getName()).endTag(null, TAG_GROUP);
		}
		for (final Tag tag : post.getTags()) {
			serializer.startTag(null, TAG_TAG).attribute(null, ATTRIBUTE_NAME, tag.getName()).endTag(null, TAG_TAG);
		}
		final Resource resource = post.getResource();
		// A resource of neither kind, or none, writes no resource element, and parsing that XML
		// gives a post without a resource.
		if (resource instanceof Bookmark) {
			serializer.startTag(null, TAG_BOOKMARK);
			serializeResource(serializer, resource);
			serializer.attribute(null, ATTRIBUTE_URL, ((Bookmark) resource).getUrl());
			serializer.endTag(null, TAG_BOOKMARK);
		} else if (resource instanceof BibTex) {
			// Writing bibtex before closing the post keeps its documents inside it, which
			// parsePost needs: it attaches a document only once a BibTex resource is set.
			serializePublication(serializer, (BibTex) resource);
		}
		serializer.endTag(null, TAG_POST);
	}

	private static void serializeResource(final XmlSerializer serializer, final Resource resource) throws IOException {
		serializer.attribute(null, ATTRIBUTE_TITLE, resource.getTitle());
		serializer.attribute(null, ATTRIBUTE_INTRAHASH, resource.getIntraHash());
		serializer.attribute(null, ATTRIBUTE_INTERHASH, resource.getInterHash());
	}

	private static void serializePublication(final XmlSerializer serializer, final BibTex bibtex) throws IOException {
		serializer.startTag(null, TAG_BIBTEX);
		serializeResource(serializer, bibtex);
		// Going through serializePersonNames turns an empty person list into a left-out attribute
		// instead of an empty one.
		serializer.attribute(null, ATTRIBUTE_AUTHOR, serializePersonNames(bibtex.getAuthor()));
		serializer.attribute(null, ATTRIBUTE_EDITOR, serializePersonNames(bibtex.getEditor()));
		serializer.attribute(null, "bibtexKey", bibtex.getBibtexKey());
		serializer.attribute(null, "key", bibtex.getKey());
		serializer.attribute(null, "misc", bibtex.getMisc());
		serializer.attribute(null, "abstract", bibtex.getAbstract());
		serializer.attribute(null, "entrytype", bibtex.getEntrytype());
		serializer.attribute(null, "address", bibtex.getAddress());
		serializer.attribute(null, "annote", bibtex.getAnnote());
		serializer.attribute(null, "booktitle", bibtex.getBooktitle());
		serializer.attribute(null, "chapter", bibtex.getChapter());
		serializer.attribute(null, "crossref", bibtex.getCrossref());
		serializer.attribute(null, "edition", bibtex.getEdition());
		serializer.attribute(null, "howpublished", bibtex.getHowpublished());
		serializer.attribute(null, "institution", bibtex.getInstitution());
		serializer.attribute(null, "organization", bibtex.getOrganization());
		serializer.attribute(null, "journal", bibtex.getJournal());
		serializer.attribute(null, "note", bibtex.getNote());
		serializer.attribute(null, "number", bibtex.getNumber());
		serializer.attribute(null, "pages", bibtex.getPages());
		serializer.attribute(null, "publisher", bibtex.getPublisher());
		serializer.attribute(null, "school", bibtex.getSchool());
		serializer.attribute(null, "series", bibtex.getSeries());
		serializer.attribute(null, "volume", bibtex.getVolume());
		serializer.attribute(null, "day", bibtex.getDay());
		serializer.attribute(null, "month", bibtex.getMonth());
		serializer.attribute(null, "year", bibtex.getYear());
		serializer.attribute(null, "type", bibtex.getType());
		serializer.attribute(null, ATTRIBUTE_URL, bibtex.getUrl());
		serializer.attribute(null, "privnote", bibtex.getPrivnote());
		// Documents follow all bibtex attributes, as XmlSerializer requires; two documents give
		// two document children in list order.
		for (final Document document : bibtex.getDocuments()) {
			serializer.startTag(null, TAG_DOCUMENT);
			serializer.attribute(null, ATTRIBUTE_FILE_NAME, document.getFileName());
			serializer.attribute(null, ATTRIBUTE_MD5_HASH, document.getMd5hash());
			serializer.endTag(null, TAG_DOCUMENT);
		}
		serializer.endTag(null, TAG_BIBTEX);
	}

	/**
	 * @return the serialized persons, null for none
	 */
	private static String serializePersonNames(final List<PersonName> persons) {
		// When present rejects the joined string, null is returned and the serializer leaves the
		// author or editor attribute out.
		final String names = PersonNameUtils.serializePersonNames(persons);
		return ValidationUtils.present(names) ? names : null;
	}

	/**
	 * @return the formatted date, null for none
	 */
	private static String formatDateOrNull(final Date date) {
		// A null date gives a null value, so the serializer leaves the date attribute out instead
		// of passing null to formatDate.
		return date == null ? null : formatDate(date);
	}
}
