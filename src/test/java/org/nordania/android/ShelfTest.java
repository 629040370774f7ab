/*
 * Tests PostShelfActivity against a provider seeded in storePosts with two bookmarks and one
 * publication, all stored through ProviderTest.store. grid idles the main looper before it fetches
 * the ShelfView, so that loads and content changes have reached the adapter; the second button of
 * the radio switcher selects publications. The tests cover listing and live updates, the
 * remembered type choice, item clicks and the three-item long-press menu. They also cover the tag
 * filter kept in the filtered_tags preference, and search through ACTION_SEARCH intents, ending
 * with the managed-cursor check after a stop and restart.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.ChooseTagsActivity;
import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.details.ShowBookmarkDetailsActivity;
import org.nordania.android.activity.details.ShowPublicationDetailsActivity;
import org.nordania.android.activity.edit.EditBookmarkActivity;
import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.service.NordaniaService;
import org.nordania.android.view.ShelfView;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Post;
import org.nordania.model.Tag;
import org.nordania.model.util.PersonNameUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the shelf: browse and switch, open an item, context menu, tag filter, search.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	/**
	 * Kept so that tests can compare the intrahash the shelf passes on with the post that was
	 * stored.
	 */
	private Post<Bookmark> cooking;
	private Post<Bookmark> java;
	private Post<BibTex> companion;

	@Before
	public void storePosts() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("username", "alice").putString("api_key", "alice-key").commit();
		this.java = ProviderTest.store(ProviderTest.bookmark("Java news", "http://news.example.org/"), "java web");
		this.cooking = ProviderTest.store(ProviderTest.bookmark("Cooking", "http://food.example.org/"), "food");
		this.companion = ProviderTest.store(ProviderTest.publication("{The} {LaTeX} Companion", "Mittelbach, Frank and Goossens, Michel"), "latex java");
	}

	private static ActivityController<PostShelfActivity> start() {
		return Robolectric.buildActivity(PostShelfActivity.class).setup();
	}

	private static ShelfView grid(final PostShelfActivity shelf) {
		// Idling first lets pending loads and change notifications reach the adapter; without it,
		// counts would lag behind posts stored just before.
		ShadowLooper.idleMainLooper();
		return (ShelfView) shelf.findViewById(R.id.grid_shelfview);
	}

	private static String text(final View cell, final int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	private static void showPublications(final PostShelfActivity shelf) {
		((RadioButton) ((RadioGroup) shelf.findViewById(R.id.resourceswitcher)).getChildAt(1)).setChecked(true);
	}

	@Test
	public void browseSwitchAndShowTheChoiceAtNextStart() {
		final PostShelfActivity shelf = start().get();
		ShelfView grid = grid(shelf);
		assertEquals(2, grid.getAdapter().getCount());
		// Cooking is at position 0 although it was stored second, so the list is not in insertion
		// order.
		assertEquals("Cooking", text(grid.getAdapter().getView(0, null, grid), R.id.title));
		// a post stored meanwhile shows up
		ProviderTest.store(ProviderTest.bookmark("Algorithms", "http://algo.example.org/"), "");
		// Three, because the store goes through the provider and the shelf picks up the change
		// without a manual refresh.
		assertEquals(3, grid(shelf).getAdapter().getCount());

		showPublications(shelf);
		grid = grid(shelf);
		assertEquals(1, grid.getAdapter().getCount());
		final View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("The LaTeX Companion", text(cell, R.id.title));
		assertEquals("Mittelbach, Frank and Goossens, Michel", text(cell, R.id.author));
		// the cell recycled for a publication with editors only shows no author
		final BibTex handbook = ProviderTest.publication("Handbook", "");
		handbook.setEditor(PersonNameUtils.discoverPersonNames("Knuth, Donald"));
		ProviderTest.store(handbook, "");
		grid = grid(shelf);
		// Passing the earlier cell as convertView makes the adapter reuse it, so the author text
		// must be cleared rather than left over from the previous publication.
		assertEquals("Handbook", text(grid.getAdapter().getView(0, cell, grid), R.id.title));
		// An empty author list with editors only gives an empty author text, not the editor names.
		assertEquals("", text(cell, R.id.author));

		// A second activity that starts fresh must restore publications as the selected type and
		// list the two publications now stored.
		final PostShelfActivity next = start().get();
		assertTrue(((RadioButton) ((RadioGroup) next.findViewById(R.id.resourceswitcher)).getChildAt(1)).isChecked());
		assertEquals(2, grid(next).getAdapter().getCount());
	}

	@Test
	public void openBookmarkUrlAndPublicationDetails() {
		final PostShelfActivity shelf = start().get();
		ShelfView grid = grid(shelf);
		// Position 1 is the Java news bookmark; clicking a bookmark opens its URL with ACTION_VIEW
		// rather than a details screen.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://news.example.org/", intent.getDataString());

		showPublications(shelf);
		grid = grid(shelf);
		// Clicking a publication instead opens the details activity with the intrahash extra.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ShowPublicationDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(this.companion.getResource().getIntraHash(), intent.getStringExtra("org.nordania.android.INTRAHASH"));
	}

	/** long-presses the first cell and picks the item of the context menu */
	private static void contextMenu(final PostShelfActivity shelf, final int item) {
		grid(shelf).getChildAt(0).performLongClick();
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Exactly three items, show, edit and delete, in the order the test below relies on.
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(item);
	}

	@Test
	public void contextMenuShowsEditsAndDeletes() {
		final PostShelfActivity shelf = start().get();
		// The first cell is the Cooking bookmark, so every menu action must carry its hash.
		final String hash = this.cooking.getResource().getIntraHash();
		contextMenu(shelf, 0);
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ShowBookmarkDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(hash, intent.getStringExtra("org.nordania.android.INTRAHASH"));

		contextMenu(shelf, 1);
		intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(EditBookmarkActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("org.nordania.android.ACTION_EDIT", intent.getAction());
		assertEquals(hash, intent.getStringExtra("org.nordania.android.INTRAHASH"));

		contextMenu(shelf, 2);
		// Delete is sent to the service, so its intent is read from the application's started
		// services.
		intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NordaniaService.class.getName(), intent.getComponent().getClassName());
		assertEquals("org.nordania.android.DELETE_POST", intent.getAction());
		assertEquals(hash, intent.getStringExtra("org.nordania.android.INTRAHASH"));
	}

	private static int tagButtonImage(final PostShelfActivity shelf) {
		// Compares the resource id the button's drawable was created from, which tells the plain
		// icon apart from the icon for an active filter.
		return shadowOf(((ImageButton) shelf.findViewById(R.id.tagSelector)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void filterByTags() {
		final Tag food = new Tag("food");
		// A tag row is inserted into the tags table so the chooser's suggestions have an entry to
		// offer; the lookup ignores case, since Fo finds food.
		food.setUsercount(3);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ItemProvider.getTagsContentUri(null), DatabaseUtils.contentValuesForTag(food));
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		final PostShelfActivity shelf = start().get();
		assertEquals(R.drawable.ab_tags, tagButtonImage(shelf));
		shelf.findViewById(R.id.tagSelector).performClick();
		final ChooseTagsActivity chooser = Robolectric.buildActivity(ChooseTagsActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		final AutoCompleteTextView field = (AutoCompleteTextView) chooser.findViewById(R.id.tagAutocomplete);
		// suggestions come from the stored tags
		final Cursor suggestions = ((CursorAdapter) field.getAdapter()).runQueryOnBackgroundThread("Fo");
		assertEquals(1, suggestions.getCount());
		suggestions.close();

		field.setText("web");
		chooser.findViewById(R.id.select_tags).performClick();
		assertEquals("web", prefs.getString("filtered_tags", null));
		// Only Java news carries web, so the count drops to one and the button switches to the
		// selected icon.
		assertEquals(1, grid(shelf).getAdapter().getCount());
		assertEquals(R.drawable.ab_tags_selected, tagButtonImage(shelf));

		// a filter that matches nothing
		field.setText("food");
		chooser.findViewById(R.id.select_tags).performClick();
		// A new tag is appended to the space-separated preference; web and food share no post, so
		// the grid is empty.
		assertEquals("web food", prefs.getString("filtered_tags", null));
		assertEquals(0, grid(shelf).getAdapter().getCount());

		final View webRow = ((android.view.ViewGroup) chooser.findViewById(R.id.tagFilterContainer)).getChildAt(0);
		assertEquals("web", text(webRow, R.id.tagNameTextView));
		// Removing the first row drops web from the preference and leaves food, which matches only
		// the Cooking bookmark.
		webRow.findViewById(R.id.removeButton).performClick();
		assertEquals("food", prefs.getString("filtered_tags", null));
		assertEquals(1, grid(shelf).getAdapter().getCount());

		chooser.findViewById(R.id.clear_tags).performClick();
		// Clearing removes the preference entirely rather than storing an empty string, and the
		// grid returns to both bookmarks.
		assertNull(prefs.getString("filtered_tags", null));
		assertEquals(2, grid(shelf).getAdapter().getCount());
		assertEquals(R.drawable.ab_tags, tagButtonImage(shelf));
	}

	private static int search(final ActivityController<PostShelfActivity> controller, final String query) {
		// newIntent delivers the search to the running activity, as happens when the shelf is
		// already on top.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		return grid(controller.get()).getAdapter().getCount();
	}

	/** Android requeries the cursors an activity manages when it comes back, and a closed one ends the app. */
	static void assertManagedCursorsOpen(final PostShelfActivity shelf) {
		for (final Cursor cursor : shadowOf(shelf).getManagedCursors()) {
			assertFalse(cursor.isClosed());
		}
	}

	@Test
	public void searchBothTypesAndComeBack() {
		final ActivityController<PostShelfActivity> controller = start();
		assertEquals(1, search(controller, "java"));
		// Search covers only the selected type: the publication's title is not found while
		// bookmarks are shown.
		assertEquals(0, search(controller, "Companion"));
		showPublications(controller.get());
		// Author names are searched too, since this term appears only in the publication's author
		// field.
		assertEquals(1, search(controller, "Goossens"));
		assertEquals(1, search(controller, "LaTeX"));
		assertEquals(0, search(controller, "Cooking"));
		// Stopping and restarting after several searches checks that swapping the grid's cursor
		// never closed one the activity still manages.
		controller.pause().stop().restart().start().resume();
		assertManagedCursorsOpen(controller.get());
	}
}
