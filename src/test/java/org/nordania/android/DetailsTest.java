/*
 * Robolectric tests that store a post through EditPostTest's helpers, open the matching details
 * activity with that post's intrahash, and check the views it fills. The bookmark test also checks
 * that only a left-to-right swipe finishes the screen; the publication test checks the document
 * list and the viewer intent that a click on a document starts.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.details.ShowBookmarkDetailsActivity;
import org.nordania.android.activity.details.ShowPublicationDetailsActivity;
import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.utils.FileManager;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Document;
import org.nordania.model.Post;
import org.nordania.model.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The details screens of a stored bookmark and publication.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Passes the intrahash as the intent extra the details screens read, and setup drives the
	 * activity through create, start and resume so its views are filled.
	 */
	private <A extends Activity> A show(final Class<A> activity, final String intrahash) {
		return Robolectric.buildActivity(activity, new Intent(this.context, activity).putExtra("org.nordania.android.INTRAHASH", intrahash)).setup().get();
	}

	/**
	 * Sends down, move and up events at 0, 40 and 80 ms along y = 100; the move lies at the
	 * midpoint, e.g. from 400 to 10 it passes 205.
	 */
	private static void swipe(final Activity activity, final float fromX, final float toX) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void showBookmarkAndSwipeBack() {
		final Bookmark bookmark = new Bookmark();
		bookmark.setUrl("http://example.org/");
		bookmark.setTitle("Example");
		final Post<Bookmark> post = new Post<Bookmark>();
		post.setResource(bookmark);
		post.setUser(new org.nordania.model.User("alice"));
		post.setDescription("a page");
		post.getTags().add(new Tag("web"));
		post.getTags().add(new Tag("sample"));
		// A fixed date, used as change date too, so the expected posting date can be computed from
		// it.
		post.setDate(new Date(1700000000000L));
		post.setChangeDate(post.getDate());
		// store recalculates the hashes first, so bookmark.getIntraHash() below is the key the
		// post was inserted under.
		EditPostTest.store(this.context, post);

		final ShowBookmarkDetailsActivity details = this.show(ShowBookmarkDetailsActivity.class, bookmark.getIntraHash());
		assertEquals("Example", text(details, R.id.title));
		assertEquals("http://example.org/", text(details, R.id.url));
		assertEquals("a page", text(details, R.id.description));
		// The post has no groups, and the screen is expected to show it as public.
		assertEquals("public", text(details, R.id.visibility));
		// Formatted with the activity's date format, the same call the screen is expected to use.
		assertEquals(android.text.format.DateFormat.getDateFormat(details).format(post.getDate()), text(details, R.id.posting_date));
		final ViewGroup tags = (ViewGroup) details.findViewById(R.id.tags_container);
		// One child view per tag, in the order the tags were added.
		assertEquals(2, tags.getChildCount());
		assertEquals("web", ((TextView) tags.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());

		// right to left does not go back, left to right does
		swipe(details, 400, 10);
		assertFalse(details.isFinishing());
		swipe(details, 10, 400);
		assertTrue(details.isFinishing());
	}

	@Test
	public void showPublicationWithItsDocuments() {
		// Reports external storage as mounted before the document row and its path are built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The helper's author is Ada Lovelace; the screen shows it as last name, comma, first
		// name.
		final Post<BibTex> post = EditPostTest.publication("Notes", "1843");
		post.getResource().setAbstract("On the engine.");
		EditPostTest.store(this.context, post);
		final String intrahash = post.getResource().getIntraHash();
		final ContentValues values = new ContentValues();
		values.put("filename", "notes.pdf");
		values.put("intrahash", intrahash);
		// The document row is tied to the post only by its intrahash.
		this.context.getContentResolver().insert(ItemProvider.getDocumentsContentUri(this.context), values);

		final ShowPublicationDetailsActivity details = this.show(ShowPublicationDetailsActivity.class, intrahash);
		assertEquals("Lovelace, Ada", text(details, R.id.authors));
		assertEquals("On the engine.", text(details, R.id.abstract_text));
		final ViewGroup documents = (ViewGroup) details.findViewById(R.id.documents_container);
		assertEquals(1, documents.getChildCount());
		assertEquals("notes.pdf", ((TextView) documents.getChildAt(0).findViewById(R.id.document_name)).getText().toString());

		documents.getChildAt(0).performClick();
		final Intent viewer = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		final Document document = new Document();
		document.setFileName("notes.pdf");
		// The viewer's data must equal the FileManager path for the same intrahash and file name.
		assertEquals(FileManager.getPathToDocument(this.context, intrahash, document), viewer.getData().toString());
	}
}
