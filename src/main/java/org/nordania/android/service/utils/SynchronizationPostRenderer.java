/*
 * Reads a syncPosts XML list into SynchronizationPost objects and writes such a list back out.
 * startList puts the shared parser on the syncPosts start tag. Each hasNext call advances the
 * parser and each next call consumes one syncPost element, so the two must alternate.
 * serializeList wraps the entries in the nordania root and gives each only its hash and dates.
 */
package org.nordania.android.service.utils;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import org.nordania.android.utils.XMLSerializer;
import org.nordania.model.sync.SynchronizationAction;
import org.nordania.model.sync.SynchronizationPost;
import org.nordania.util.ValidationUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Parses a list of {@link SynchronizationPost}s and serializes
 * them into XML.
 *
 */
public class SynchronizationPostRenderer extends AbstractRenderer<SynchronizationPost> {
	
	private static final String TAG_SYNC_POSTS = "syncPosts";

	private static final String TAG_SYNC_POST = "syncPost";
	
	private static final String ATTRIBUTE_SYNC_HASH = "hash";
	private static final String ATTRIBUTE_CHANGE_DATE = "changeDate";
	private static final String ATTRIBUTE_CREATE_DATE = "createDate";
	private static final String ATTRIBUTE_ACTION = "action";
	
	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#startList(java.io.Reader)
	 */
	@Override
	public void startList(final Reader reader) throws XmlPullParserException, IOException {
		// Until this runs the inherited parser field is null, so hasNext or next called first
		// fails.
		this.initParser(reader);
		this.consumeContentTill(TAG_SYNC_POSTS);
	}
	
	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#hasNext()
	 */
	@Override
	public boolean hasNext() throws IOException, XmlPullParserException {
		// super.hasNext has already consumed the event, so on true the parser rests on the
		// syncPost start tag that next reads; the closing syncPosts tag ends the iteration.
		return super.hasNext() && TAG_SYNC_POST.equals(this.parser.getName());
	}

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#next()
	 */
	@Override
	public SynchronizationPost next() throws IOException, XmlPullParserException {
		final SynchronizationPost post = new SynchronizationPost();
		final String actionString = this.parser.getAttributeValue(null, ATTRIBUTE_ACTION);
		// A missing or empty action leaves it unset; any other value must exactly match a
		// SynchronizationAction constant name, or valueOf throws IllegalArgumentException.
		if (ValidationUtils.present(actionString)) {
			post.setAction(Enum.valueOf(SynchronizationAction.class, actionString));
		}
		
		// A missing date attribute gives null from parseDate rather than an error.
		post.setCreateDate(parseDate(this.parser.getAttributeValue(null, ATTRIBUTE_CREATE_DATE)));
		post.setChangeDate(parseDate(this.parser.getAttributeValue(null, ATTRIBUTE_CHANGE_DATE)));
		post.setIntraHash(this.parser.getAttributeValue(null, ATTRIBUTE_SYNC_HASH));
		// Reads up to this element's own end tag so the following hasNext starts after it; a post
		// child goes to PostRenderer and other children are skipped.
		while (true) {
			final int eventType = this.parser.next();
			final String name = this.parser.getName();
			if (eventType == XmlPullParser.END_TAG && TAG_SYNC_POST.equals(name)) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG && TAG_POST.equals(name)) {
				post.setPost(PostRenderer.parsePost(this.parser));
			}
		}
		return post;
	}
	
	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#serializeList(java.io.Writer, java.util.List)
	 */
	@Override
	public void serializeList(final Writer writer, final List<? extends SynchronizationPost> list) throws IOException {
		final XMLSerializer serializer = this.createXMLSerializer(writer);
		serializer.startTag(null, TAG_SYNC_POSTS);
		for (final SynchronizationPost post: list) {
			this.serializeSynchronizationPost(serializer, post);
		}
		serializer.endTag(null, TAG_SYNC_POSTS);
		this.flush(serializer);
	}
	
	/**
	 * @param serializer
	 * @param post 
	 * @throws IOException 
	 */
	private void serializeSynchronizationPost(final XmlSerializer serializer, final SynchronizationPost post) throws IOException {
		serializer.startTag(null, TAG_SYNC_POST).attribute(null, ATTRIBUTE_SYNC_HASH, post.getIntraHash());
		
		// Both dates must be non-null, as formatDate calls getTime on them; the elapsed
		// milliseconds are logged at debug level under the tag time.
		final long t = System.currentTimeMillis();
		serializer.attribute(null, ATTRIBUTE_CREATE_DATE, formatDate(post.getCreateDate()))
				  .attribute(null, ATTRIBUTE_CHANGE_DATE, formatDate(post.getChangeDate()));
		Log.d("time", System.currentTimeMillis() - t + " format");
		
		serializer.endTag(null, TAG_SYNC_POST);
	}

	
}
