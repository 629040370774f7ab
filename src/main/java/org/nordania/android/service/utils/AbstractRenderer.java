package org.nordania.android.service.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.nordania.android.utils.XMLSerializer;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Abstract renderer to parse the XML API response and serializes
 * model objects into XML. To handle lists of objects see 
 * {@link #next()}, {@link #startList(Reader)}, {@link #hasNext()};
 * for single items {@link #startSingleItem(Reader)}. For XML serialization
 * use {@link #serializeList(Writer, List)} or {@link #serializeSingleItem(Writer, Object)}.
 * An absent model attribute or tag means null.
 * 
 * @param <T>
 */
public abstract class AbstractRenderer<T> {

	/** date format used by the API */
	private static final DateTimeFormatter DATE_FORMAT = new DateTimeFormatterBuilder().append(ISODateTimeFormat.dateHourMinuteSecondMillis()).appendTimeZoneOffset("Z", true, 2, 2).toFormatter();
	
	/**
	 * Converts the given String to a Date.
	 * @param date
	 * @return the parsed date or null, if the date was null
	 */
	protected static Date parseDate(final String date) {
		// A missing attribute yields null rather than an exception, so callers can pass
		// getAttributeValue results straight through.
		if (date == null) {
			return null;
		} else {
			// Expects millisecond precision and an offset like +01:00 or Z; a value without millis
			// or offset fails to parse with an IllegalArgumentException.
			return DATE_FORMAT.parseDateTime(date).toDate();
		}
	}

	/**
	 * Formats the given date.
	 * @param date
	 * @return the formatted date
	 */
	protected static String formatDate(final Date date) {
		// Throws NullPointerException on a null date; callers must make sure the date is set
		// before serializing.
		return DATE_FORMAT.print(date.getTime());
	}

	/**
	 * xml tag
	 */
	protected static final String TAG_SYSTEM = "nordania";
	
	/** xml tag  */
	protected static final String TAG_POST = "post";

	/** xml tag  parser specific */
	protected XmlPullParser parser;

	/**
	 * Initializes the parser for reading a single item.<br/>
	 * Call one of the following methods once to initialize
	 * the parser:
	 * - {@link #startList(Reader)}
	 * - {@link #startSingleItem(Reader)} 
	 * 
	 * @param reader
	 * @throws XmlPullParserException
	 */
	public void startSingleItem(final Reader reader) throws XmlPullParserException, IOException {
		// Renderers that read a single item override this; the default refuses.
		throw new UnsupportedOperationException("single element not supported");
	}

	/**
	 * Initializes the parser for iterating over a list.<br/>
	 * Call one of the following methods once to initialize
	 * the parser:
	 * - {@link #startList(Reader)}
	 * - {@link #startSingleItem(Reader)} 
	 * 
	 * @param reader
	 * @throws XmlPullParserException
	 */
	public abstract void startList(final Reader reader) throws XmlPullParserException, IOException;

	/**
	 * @return the next element of the list
	 * @throws IOException
	 * @throws XmlPullParserException 
	 */
	public abstract T next() throws IOException, XmlPullParserException;

	/**
	 * Checks if the list has a next post.
	 * @return true if the current reader has a next post.
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	public boolean hasNext() throws IOException, XmlPullParserException {
		// Whitespace between elements arrives as TEXT events and is skipped so the check lands on
		// the next tag.
		int tag = -1;
		do {
			tag = parser.next();
		} while (tag == XmlPullParser.TEXT);
		// After this the parser sits on the event that stopped the loop, which subclasses inspect
		// by name.
		return tag != XmlPullParser.END_DOCUMENT;
	}

	/**
	 * @param reader
	 * @throws XmlPullParserException 
	 */
	protected void initParser(final Reader reader) throws XmlPullParserException {
		parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(reader);
	}

	/**
	 * Consumes the xml till the given <code>tagName</code> is reached exclusively.
	 * @param tagName
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void consumeContentTill(final String tagName) throws XmlPullParserException, IOException {
		int tag;
		String name;
		do {
			// Stops on the start tag itself, so the parser is positioned there for attribute
			// reads; if the tag never appears, this ends in an exception at end of document.
			tag = parser.next();
			if (tag == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no " + tagName + " tag in the document", parser, null);
			}
			name = parser.getName();
		} while (tag != XmlPullParser.START_TAG || !tagName.equals(name));
	}

	/**
	 * Serializes the list into xml.
	 * @param writer 
	 * @param list 
	 * @throws IOException 
	 */
	public void serializeList(final Writer writer, final List<? extends T> list) throws IOException {
		throw new UnsupportedOperationException();		
	}
	
	/**
	 * Serializes the single item into xml.
	 * @param writer 
	 * @param item 
	 * @throws IOException 
	 */
	public void serializeSingleItem(final Writer writer, final T item) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Ends the nordania tag. Must be called after 
	 * the data has been written.
	 * @param serializer
	 * @throws IOException 
	 */
	protected void flush(final XmlSerializer serializer) throws IOException {
		// Closes only the root tag opened by createXMLSerializer; any inner tags must be ended
		// before this call.
		serializer.endTag(null, TAG_SYSTEM).flush();
	}

	/**
	 * @param writer
	 * @return a new {@link XmlSerializer} ready for use.
	 * @throws IOException 
	 */
	protected XMLSerializer createXMLSerializer(final Writer writer) throws IOException {
		final XMLSerializer serializer = new XMLSerializer(Xml.newSerializer()); 
		serializer.setOutput(writer);
		// The root element is opened here, so every caller must finish with flush to close it.
		serializer.startDocument(null, true);
		serializer.startTag(null, TAG_SYSTEM);
		return serializer;
	}
}
