/*
 * Reads a tags XML list into Tag objects: startList moves the parser to the tags element, hasNext
 * advances to the next non-text event and accepts only a tag element, and next builds the Tag from
 * that element's attributes.
 */
package org.nordania.android.service.utils;

import java.io.IOException;
import java.io.Reader;

import org.nordania.model.Tag;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the tags of a service response.
 *
 */
public class TagRenderer extends AbstractRenderer<Tag> {

	private static final String TAG_TAGS = "tags";

	private static final String TAG_TAG = "tag";
	
	private static final String ATTRIBUTE_GLOBAL_COUNT = "globalcount";
	private static final String ATTRIBUTE_USER_COUNT = "usercount";
	private static final String ATTRIBUTE_TAG_NAME = "name";
	
	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#startList(java.io.Reader)
	 */
	@Override
	public void startList(final Reader reader) throws XmlPullParserException, IOException {
		this.initParser(reader);
		this.consumeContentTill(TAG_TAGS);
	}
	
	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#hasNext()
	 */
	@Override
	public boolean hasNext() throws IOException, XmlPullParserException {
		return super.hasNext() && TAG_TAG.equals(this.parser.getName());
	}

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#next()
	 */
	@Override
	public Tag next() throws IOException, XmlPullParserException {
		final Tag tag = new Tag();
		tag.setName(this.parser.getAttributeValue(null, ATTRIBUTE_TAG_NAME));
		// Both counts are required: a missing attribute yields null and a non-numeric one cannot
		// be parsed, so either makes parseInt throw NumberFormatException.
		tag.setUsercount(Integer.parseInt(this.parser.getAttributeValue(null, ATTRIBUTE_USER_COUNT)));
		tag.setGlobalcount(Integer.parseInt(this.parser.getAttributeValue(null, ATTRIBUTE_GLOBAL_COUNT)));
		int eventType;
		String name; 
		// Skips any nested content up to this tag's own end tag, leaving the parser there for the
		// following hasNext.
		do {
			eventType = this.parser.next();
			name = this.parser.getName();
		} while (eventType != XmlPullParser.END_TAG || !TAG_TAG.equals(name));
		return tag;
	}
}
