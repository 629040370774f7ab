package org.nordania.android.service.utils;

import java.io.IOException;
import java.io.Reader;

import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// SKELETON: to be written (issue 5). Reads and writes <post> elements; startSingleItem + next read
// the one post of a <nordania><post .../></nordania> response.
public class PostRenderer extends AbstractRenderer<Post<? extends Resource>> {
	public static Post<? extends Resource> parsePost(final XmlPullParser parser) throws XmlPullParserException, IOException {
		return null;
	}

	@Override
	public void startList(final Reader reader) throws XmlPullParserException, IOException {
	}

	@Override
	public Post<? extends Resource> next() throws IOException, XmlPullParserException {
		return null;
	}
}
