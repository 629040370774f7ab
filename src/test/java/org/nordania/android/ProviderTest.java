/*
 * Exercises ItemProvider through the application's ContentResolver. store builds a post for a
 * fixed user with the given tags, recomputes the resource hashes and inserts the post; count
 * queries the posts URI with a resourcetype parameter, an optional tags parameter and a SQL
 * selection, and returns the number of rows. The test stores two bookmarks and one publication. It
 * then checks filtering by type, by all tags regardless of case, and by a LIKE search, a single
 * read by intrahash with its derived columns, and that a delete also drops the post's tag
 * relations.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.ModelUtils;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.User;
import org.nordania.model.util.PersonNameUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of ItemProvider the shelf rests on: type, tag filter, search, one post by intrahash,
 * cleaned title.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	/** Stores a post of alice through the provider, with the given space separated tags. */
	static <R extends Resource> Post<R> store(final R resource, final String tags) {
		// The post carries the current date and change date, and an empty tag string gives it no
		// tags.
		final Post<R> post = new Post<R>();
		post.setUser(new User("alice"));
		post.setDate(new Date());
		post.setChangeDate(new Date());
		post.setTags(ModelUtils.convertToTags(tags));
		// Hashes are recalculated before the insert because the intrahash is what single-post URIs
		// are later built from.
		resource.recalculateHashes();
		post.setResource(resource);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ItemProvider.getPostsContentUri(null), DatabaseUtils.contentValuesForPost(post));
		return post;
	}

	static Bookmark bookmark(final String title, final String url) {
		final Bookmark bookmark = new Bookmark();
		bookmark.setTitle(title);
		bookmark.setUrl(url);
		return bookmark;
	}

	static BibTex publication(final String title, final String authors) {
		final BibTex bibTex = new BibTex();
		bibTex.setTitle(title);
		bibTex.setAuthor(PersonNameUtils.discoverPersonNames(authors));
		bibTex.setYear("2004");
		bibTex.setEntrytype("book");
		return bibTex;
	}

	private static int count(final String type, final String tags, final String selection, final String... args) {
		// Tags go in as one space-separated parameter; a null tags value adds no parameter and so
		// applies no tag filter, as the type-only counts show.
		Uri uri = ContentUrisUtils.withAppendedParam(ItemProvider.getPostsContentUri(null), "resourcetype", type);
		if (tags != null) {
			uri = ContentUrisUtils.withAppendedParam(uri, "tags", tags);
		}
		final Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
		final int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void queriesByTypeTagsSearchAndIntrahash() {
		store(bookmark("Java news", "http://news.example.org/"), "java web");
		store(bookmark("Cooking", "http://food.example.org/"), "food");
		// The title has outer spaces and braces on purpose: the stored title must keep them, while
		// the cleaned_title column must come out as the bare words.
		final Post<BibTex> companion = store(publication("  {The} {LaTeX} Companion ", "Mittelbach, Frank and Goossens, Michel"), "latex Java");

		// type
		assertEquals(2, count("bookmark", null, null));
		assertEquals(1, count("bibtex", null, null));
		// tags: all must match, in any case
		assertEquals(1, count("bookmark", "JAVA", null));
		// The tags java and web both sit on the one bookmark, while java and food are spread over
		// two posts and match nothing, so listed tags combine as AND.
		assertEquals(1, count("bookmark", "java web", null));
		assertEquals(0, count("bookmark", "java food", null));
		assertEquals(1, count("bibtex", "java latex", null));
		// search as the shelf does it
		assertEquals(1, count("bibtex", null, "title LIKE ? OR author LIKE ?", "%Goossens%", "%Goossens%"));
		assertEquals(0, count("bibtex", null, "title LIKE ? OR author LIKE ?", "%Cooking%", "%Cooking%"));

		// one post by intrahash, with cleaned title and clipboard 0
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Appending the intrahash as the last path segment turns the posts URI into a URI for one
		// post; the same URI is used for the delete below.
		final Uri uri = ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(null), companion.getResource().getIntraHash());
		final Cursor cursor = resolver.query(uri, null, null, null, null);
		assertEquals(1, cursor.getCount());
		final Post<BibTex> read = DatabaseUtils.convertPost(cursor);
		assertEquals("The LaTeX Companion", cursor.getString(cursor.getColumnIndex("cleaned_title")));
		assertEquals(0, cursor.getInt(cursor.getColumnIndex("clipboard")));
		cursor.close();
		assertEquals("  {The} {LaTeX} Companion ", read.getResource().getTitle());
		assertEquals("Goossens", read.getResource().getAuthor().get(1).getLastName());
		assertEquals(companion.getTags(), read.getTags());

		// deleting it removes its tag relations too
		assertEquals(1, resolver.delete(uri, null, null));
		assertEquals(0, count("bibtex", "java", null));
	}
}
