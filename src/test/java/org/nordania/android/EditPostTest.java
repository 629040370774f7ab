/*
 * Robolectric tests of the shelf and the two editors: posts are added, edited or refused through
 * the screens' views, and the stored result is read back from the posts content provider. The
 * static helpers store, stored and publication are also used by DetailsTest; posts are found by
 * intrahash, so a model whose fields change must recalculate its hashes before a lookup. signIn
 * runs before each test and sets the username, API key and the groups the visibility spinner
 * offers.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.edit.EditBookmarkActivity;
import org.nordania.android.activity.edit.EditPublicationActivity;
import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.FileManager;
import org.nordania.android.utils.parcel.PostParcel;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Document;
import org.nordania.model.Group;
import org.nordania.model.PersonName;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.Tag;
import org.nordania.model.User;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding posts from the shelf, editing stored ones, and the editors' refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPostTest {
	/**
	 * Set anew in signIn before each test.
	 */
	private Context context;

	@Before
	public void signIn() {
		this.context = RuntimeEnvironment.getApplication();
		// The visibility spinner offers these groups in this order: index 0 is public and index 3
		// is kde, which the tests below check.
		PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("username", "alice").putString("api_key", "alice-key")
				.putString("groups", "public private friends kde").commit();
	}

	/**
	 * Looks a post up by appending the intrahash to the posts URI; a post that is not stored gives
	 * null, as the edit test checks after the hash changes.
	 */
	static <R extends Resource> Post<R> stored(final Context context, final String intrahash) {
		final Cursor cursor = context.getContentResolver().query(ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(context), intrahash), null, null, null, null);
		final Post<R> post = DatabaseUtils.convertPost(cursor);
		cursor.close();
		return post;
	}

	/**
	 * Hashes are recalculated before the insert, because the row is found by intrahash and that
	 * must match the post's current fields.
	 */
	static void store(final Context context, final Post<?> post) {
		post.getResource().recalculateHashes();
		context.getContentResolver().insert(ItemProvider.getPostsContentUri(context), DatabaseUtils.contentValuesForPost(post));
	}

	/**
	 * Dates are fixed at 1000000 and 2000000 ms so later checks can tell a kept date (exactly
	 * 1000000) from a new one (above 2000000). Hashes are not computed here; store or the caller
	 * does that.
	 */
	static Post<BibTex> publication(final String title, final String year) {
		final BibTex bibtex = new BibTex();
		bibtex.setEntrytype("article");
		bibtex.setTitle(title);
		bibtex.setYear(year);
		bibtex.setAuthor(Arrays.asList(new PersonName("Ada", "Lovelace")));
		bibtex.setJournal("Notes");
		bibtex.setEdition("2nd");
		bibtex.setMisc("isbn = {9780000000002}");
		final Post<BibTex> post = new Post<BibTex>();
		post.setResource(bibtex);
		post.setUser(new User("alice"));
		post.getGroups().add(new Group("kde"));
		post.getTags().add(new Tag("math"));
		post.setDate(new Date(1000000L));
		post.setChangeDate(new Date(2000000L));
		return post;
	}

	private static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Idles the main looper first, so the shelf's pending reload has reached the grid's adapter
	 * before counting.
	 */
	private static int shelfCount(final PostShelfActivity shelf) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((GridView) shelf.findViewById(R.id.grid_shelfview)).getAdapter().getCount();
	}

	@Test
	public void addBookmarkAndPublicationFromShelf() {
		final PostShelfActivity shelf = Robolectric.buildActivity(PostShelfActivity.class).setup().get();
		shelf.findViewById(R.id.add_post_button).performClick();
		final Intent editIntent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(EditBookmarkActivity.class.getName(), editIntent.getComponent().getClassName());
		final EditBookmarkActivity bookmarkEditor = Robolectric.buildActivity(EditBookmarkActivity.class, editIntent).setup().get();

		// refused: no title, no valid url
		type(bookmarkEditor, R.id.url_edit, "not a url");
		// Both faults are reported at once and the editor stays open.
		bookmarkEditor.findViewById(R.id.save).performClick();
		assertTrue(ShadowToast.showedToast(this.context.getString(R.string.not_valid_url)));
		assertTrue(ShadowToast.showedToast(this.context.getString(R.string.not_valid_title)));
		assertFalse(bookmarkEditor.isFinishing());

		type(bookmarkEditor, R.id.url_edit, " http://example.org/page ");
		type(bookmarkEditor, R.id.title_edit, "Example");
		// Runs of spaces separate tags: "web  sample " gives exactly two.
		type(bookmarkEditor, R.id.tagsAutocomplete, "web  sample ");
		((Spinner) bookmarkEditor.findViewById(R.id.visibility_spinner)).setSelection(3);
		// Visibility index 3 was chosen just above, which stores the post in group kde.
		bookmarkEditor.findViewById(R.id.save).performClick();
		assertTrue(bookmarkEditor.isFinishing());

		final Bookmark expected = new Bookmark();
		expected.setUrl("http://example.org/page");
		expected.recalculateHashes();
		final Post<Bookmark> bookmarkPost = stored(this.context, expected.getIntraHash());
		assertEquals("alice", bookmarkPost.getUser().getName());
		assertEquals("kde", bookmarkPost.getGroups().iterator().next().getName());
		assertEquals(2, bookmarkPost.getTags().size());
		// A new post gets the same posting and change date.
		assertEquals(bookmarkPost.getDate(), bookmarkPost.getChangeDate());
		assertEquals(1, shelfCount(shelf));
		final GridView grid = (GridView) shelf.findViewById(R.id.grid_shelfview);
		// Clicking a bookmark on the shelf starts an activity whose data is its url.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("http://example.org/page", shadowOf(shelf).getNextStartedActivity().getDataString());

		// the publications' add button opens the publication editor
		((RadioButton) ((RadioGroup) shelf.findViewById(R.id.resourceswitcher)).getChildAt(1)).setChecked(true);
		// Switching to the publications list shows none, as only the bookmark is stored.
		assertEquals(0, shelfCount(shelf));
		shelf.findViewById(R.id.add_post_button).performClick();
		final EditPublicationActivity publicationEditor = Robolectric.buildActivity(EditPublicationActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		type(publicationEditor, R.id.entry_type, "book");
		type(publicationEditor, R.id.title, "Analytical Engine");
		// "Charles Babbage" is stored as "Babbage, Charles", the form the query below looks for.
		type(publicationEditor, R.id.authorEditText, "Lovelace, Ada and Charles Babbage");
		type(publicationEditor, R.id.year, "1843");
		type(publicationEditor, R.id.tagsAutocomplete, "history");
		publicationEditor.findViewById(R.id.save).performClick();
		assertTrue(publicationEditor.isFinishing());
		assertEquals(1, shelfCount(shelf));
		final Cursor cursor = this.context.getContentResolver().query(ItemProvider.getPostsContentUri(this.context), null, "author = ?", new String[] { "Lovelace, Ada and Babbage, Charles" }, null);
		final Post<BibTex> publicationPost = DatabaseUtils.convertPost(cursor);
		cursor.close();
		assertEquals("book", publicationPost.getResource().getEntrytype());
		// No visibility was chosen, so the first choice, public, is stored.
		assertEquals("public", publicationPost.getGroups().iterator().next().getName());
	}

	@Test
	public void addHandedInPublicationKeepsItsFields() {
		// A post with no user and no tags; its edition and misc must survive the editor unchanged.
		final Post<BibTex> scraped = publication("Sketch", "1842");
		scraped.setUser(null);
		scraped.getTags().clear();
		final Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new PostParcel<BibTex>(scraped), 0);
		// The parcel is rewound to its start before reading, so readParcelable sees the written
		// post; the round trip makes the editor get what PostParcel restores.
		parcel.setDataPosition(0);
		final Intent intent = new Intent(this.context, EditPublicationActivity.class).setAction("org.nordania.android.ACTION_ADD")
				.putExtra("org.nordania.android.POST", (PostParcel<?>) parcel.readParcelable(PostParcel.class.getClassLoader()));
		final EditPublicationActivity editor = Robolectric.buildActivity(EditPublicationActivity.class, intent).setup().get();
		// Visibility is preselected from the post's kde group, index 3.
		assertEquals(3, ((Spinner) editor.findViewById(R.id.visibility_spinner)).getSelectedItemPosition());
		type(editor, R.id.tagsAutocomplete, "engine");
		editor.findViewById(R.id.save).performClick();
		assertTrue(editor.isFinishing());

		// The hashes are computed here so the stored post can be found; the editor is expected to
		// store it under this intrahash.
		scraped.getResource().recalculateHashes();
		final Post<BibTex> post = stored(this.context, scraped.getResource().getIntraHash());
		assertEquals("2nd", post.getResource().getEdition());
		assertEquals("isbn = {9780000000002}", post.getResource().getMisc());
		// On add, the posting date is new rather than the handed-in 1000000.
		assertTrue(post.getDate().getTime() > 2000000L);
	}

	@Test
	public void editKeepsDateAndFilesWhenTheHashChanges() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Post<BibTex> original = publication("Notes on the Engine", "1843");
		store(this.context, original);
		final String oldHash = original.getResource().getIntraHash();
		final Document document = new Document();
		document.setFileName("notes.pdf");
		// Creates an empty file at the old hash's document path, which the edit must move.
		final File oldFile = new File(new URI(FileManager.getPathToDocument(this.context, oldHash, document)));
		assertTrue(oldFile.createNewFile());
		// A 3 x 5 cover saved under the old hash.
		FileManager.saveCover(this.context, oldHash, new BitmapDrawable(this.context.getResources(), Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888)));

		// the shelf's context menu on the first publication
		PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("selected_resource", "bibtex").commit();
		final PostShelfActivity shelf = Robolectric.buildActivity(PostShelfActivity.class).setup().get();
		// A menu item whose info points at position 0, so the edit action opens the first
		// publication.
		shelf.onContextItemSelected(new RoboMenuItem(R.id.context_item_edit) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		final EditPublicationActivity editor = Robolectric.buildActivity(EditPublicationActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		// The editor is filled from the stored post; its one tag shows as "math".
		assertEquals("math", ((EditText) editor.findViewById(R.id.tagsAutocomplete)).getText().toString());
		type(editor, R.id.year, "1844");
		editor.findViewById(R.id.save).performClick();
		assertTrue(editor.isFinishing());

		// After the year change nothing is stored under the old hash.
		assertNull(stored(this.context, oldHash));
		final BibTex changed = original.getResource();
		changed.setYear("1844");
		changed.recalculateHashes();
		final String newHash = changed.getIntraHash();
		// Changing only the year changes the intrahash, so the edit moves the post to a new key.
		assertNotEquals(oldHash, newHash);
		final Post<BibTex> post = stored(this.context, newHash);
		// The posting date is kept across the move while the change date is renewed.
		assertEquals(1000000L, post.getDate().getTime());
		assertTrue(post.getChangeDate().getTime() > 2000000L);
		// The document file is moved, not copied, to the new hash's path.
		assertFalse(oldFile.exists());
		assertTrue(new File(new URI(FileManager.getPathToDocument(this.context, newHash, document))).exists());
		// the shelf shows the moved cover, not the placeholder
		shadowOf(Looper.getMainLooper()).idle();
		final GridView grid = (GridView) shelf.findViewById(R.id.grid_shelfview);
		final ImageView cover = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.image);
		// assertSame: the shelf shows the very drawable FileManager returns for the new hash.
		assertSame(FileManager.getCover(this.context, this.context.getResources(), newHash), cover.getDrawable());
	}

	@Test
	public void editorsRefuseInvalidAndDuplicatePosts() {
		final EditPublicationActivity editor = Robolectric.buildActivity(EditPublicationActivity.class).setup().get();
		type(editor, R.id.title, "Engine");
		type(editor, R.id.year, "18x3");
		editor.findViewById(R.id.save).performClick();
		// no author or editor, bad year
		assertTrue(ShadowToast.showedToast(this.context.getString(R.string.not_valid_person)));
		assertTrue(ShadowToast.showedToast(this.context.getString(R.string.not_valid_year)));
		assertFalse(editor.isFinishing());

		// Clears the earlier toasts so the count below covers this attempt only.
		ShadowToast.reset();
		type(editor, R.id.title, " ");
		type(editor, R.id.year, "1843");
		// This author text is refused as a person and a title of one space as a title; the year
		// 1843 is accepted, so exactly two toasts appear.
		type(editor, R.id.authorEditText, "Lovelace, Ada, Countess");
		editor.findViewById(R.id.save).performClick();
		assertTrue(ShadowToast.showedToast(this.context.getString(R.string.not_valid_person)));
		assertTrue(ShadowToast.showedToast(this.context.getString(R.string.not_valid_title)));
		assertEquals(2, ShadowToast.shownToastCount());

		// the same publication is stored already
		final Post<BibTex> existing = publication("Engine", "1843");
		// The stored copy has no journal, like the form, where none is typed.
		existing.getResource().setJournal(null);
		store(this.context, existing);
		ShadowToast.reset();
		type(editor, R.id.title, "Engine");
		// The year field still holds 1843 from the previous attempt.
		type(editor, R.id.entry_type, "article");
		type(editor, R.id.authorEditText, "Ada Lovelace");
		editor.findViewById(R.id.save).performClick();
		// Only the duplicate toast is shown and the editor stays open.
		assertEquals(this.context.getString(R.string.duplicate_publication), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(editor.isFinishing());
	}
}
