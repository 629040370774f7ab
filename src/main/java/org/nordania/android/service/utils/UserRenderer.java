package org.nordania.android.service.utils;

import java.io.IOException;
import java.io.Reader;

import org.nordania.model.Group;
import org.nordania.model.User;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a list of {@link User} from a given
 * xml stream.
 *
 */
public class UserRenderer extends AbstractRenderer<User> {

	private static final String TAG_GROUP = "group";
	
	private static final String TAG_USERS = "users";

	private static final String TAG_USER = "user";

	private static final String ATTRIBUTE_USER_NAME = "name";
	/**
	 * Same attribute name as the user name, but read on a group element.
	 */
	private static final String ATTRIBUTE_GROUP_NAME = "name";
	
	@Override
	public void startSingleItem(final Reader reader) throws XmlPullParserException, IOException {
		this.initParser(reader);
		// Single-item responses are read from their user element, so parseUser runs with the
		// parser on that tag.
		this.consumeContentTill(TAG_USER);
	}
	
	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#startList(java.io.Reader)
	 */
	@Override
	public void startList(final Reader reader) throws XmlPullParserException, IOException {
		this.initParser(reader);
		this.consumeContentTill(TAG_USERS);
	}

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#hasNext()
	 */
	@Override
	public boolean hasNext() throws IOException, XmlPullParserException {
		return super.hasNext() && TAG_USER.equals(this.parser.getName());
	}

	/* (non-Javadoc)
	 * @see org.nordania.android.service.utils.AbstractRenderer#next()
	 */
	@Override
	public User next() throws IOException, XmlPullParserException {
		return parseUser(this.parser);
	}
	
	/**
	 * @param parser
	 * @return the parsed user with its groups
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 */
	protected static User parseUser(final XmlPullParser parser) throws XmlPullParserException, IOException {
		final User user = new User();
		user.setName(parser.getAttributeValue(null, ATTRIBUTE_USER_NAME));
		
		while (true) {
			final int tag = parser.next();
			final String name = parser.getName();
			
			// Loops until a user end tag; input with no user end tag runs to end of document and
			// throws.
			if (tag == XmlPullParser.END_TAG && TAG_USER.equals(name)) {
				break;
			}
			if (tag == XmlPullParser.START_TAG && TAG_GROUP.equals(name)) {
				final Group group = new Group();
				// Nested group elements are collected in document order; other children are
				// ignored.
				group.setName(parser.getAttributeValue(null, ATTRIBUTE_GROUP_NAME));
				user.addGroup(group);
			}
		}
		return user;
	}
}
