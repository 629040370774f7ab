/*
 * Writes a post into an Android Parcel wrapped in PostParcel, rewinds the parcel and reads the
 * post back, then checks that nothing was lost on the way. The bookmark post is compared through
 * DatabaseUtils.contentValuesForPost, so every column the provider would store must survive the
 * trip. The publication post is filled by reflection through its String setters and then compared
 * getter by getter, along with its author and editor lists and its missing user.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.utils.parcel.PostParcel;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.PersonName;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.util.PersonNameUtils;
import org.robolectric.RobolectricTestRunner;

/**
 * Posts handed to the editors cross a real Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	/**
	 * Writing and reading share one parcel, so the read has to start again at position 0; recycle
	 * hands the parcel back to its pool once the PostParcel has been read out of it.
	 */
	private static <R extends Resource> Post<R> roundTrip(final Post<R> post) {
		final Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new PostParcel<R>(post), 0);
		parcel.setDataPosition(0);
		final PostParcel<R> read = parcel.readParcelable(PostParcel.class.getClassLoader());
		parcel.recycle();
		return read.getPost();
	}

	@Test
	public void postsOfEachTypeRoundTrip() throws Exception {
		final Bookmark bookmark = new Bookmark();
		bookmark.setUrl("http://example.org/");
		bookmark.setTitle("Example");
		bookmark.recalculateHashes();
		final Post<Bookmark> bookmarkPost = new Post<Bookmark>();
		bookmarkPost.setResource(bookmark);
		bookmarkPost.setUser(new org.nordania.model.User("alice"));
		bookmarkPost.getGroups().add(new org.nordania.model.Group("friends"));
		bookmarkPost.getTags().add(new org.nordania.model.Tag("web"));
		bookmarkPost.setDescription("a page");
		bookmarkPost.setDate(new Date(5000L));
		bookmarkPost.setChangeDate(new Date(6000L));
		// user, group, tags, description, dates and resource
		assertEquals(DatabaseUtils.contentValuesForPost(bookmarkPost), DatabaseUtils.contentValuesForPost(roundTrip(bookmarkPost)));

		// every field of a publication, and no user (as a scraped post)
		final BibTex bibtex = new BibTex();
		// Each public setter that takes a String gets its own name without the set prefix as its
		// value, so setJournal receives Journal; a field the parcel drops then shows up as a
		// mismatch under that field's getter.
		for (final Method setter : BibTex.class.getMethods()) {
			if (setter.getName().startsWith("set") && setter.getParameterTypes()[0] == String.class) {
				setter.invoke(bibtex, setter.getName().substring(3));
			}
		}
		// Two authors check that both order and separator survive: serialized again, the names
		// must read last name, first name, joined by and.
		bibtex.setAuthor(Arrays.asList(new PersonName("Ada", "Lovelace"), new PersonName("Charles", "Babbage")));
		bibtex.setEditor(Arrays.asList(new PersonName("Luigi", "Menabrea")));
		final Post<BibTex> publicationPost = new Post<BibTex>();
		publicationPost.setResource(bibtex);
		final Post<BibTex> readPublication = roundTrip(publicationPost);
		assertNull(readPublication.getUser());
		final BibTex read = readPublication.getResource();
		for (final Method getter : BibTex.class.getMethods()) {
			if (getter.getName().startsWith("get") && getter.getReturnType() == String.class) {
				// The getter's name is the assertion message, so a failure names the field that
				// differed.
				assertEquals(getter.getName(), getter.invoke(bibtex), getter.invoke(read));
			}
		}
		assertEquals("Lovelace, Ada and Babbage, Charles", PersonNameUtils.serializePersonNames(read.getAuthor()));
		assertEquals("Menabrea, Luigi", PersonNameUtils.serializePersonNames(read.getEditor()));
	}
}
