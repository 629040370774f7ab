/*
 * Drives the shelf's scan flow from end to end: the More dialog, the scanner app started for a
 * result, and what the shelf does with each scanned text. Each test starts StubWebService, stores
 * a user name and key in the preferences and sets up a fresh PostShelfActivity. A scanned link to
 * a stored post offers show, edit and delete, and a link to an unknown post offers only add, which
 * scrapes. An ISBN is scraped directly, and any other URL opens the bookmark editor. A scrape
 * without a result and a missing network each end in a message dialog.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.details.ShowPublicationDetailsActivity;
import org.nordania.android.activity.edit.EditBookmarkActivity;
import org.nordania.android.activity.edit.EditPublicationActivity;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.service.NordaniaService;
import org.nordania.android.utils.parcel.PostParcel;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Post;
import org.nordania.model.User;
import org.nordania.model.util.GroupUtils;
import org.nordania.model.util.PersonNameUtils;
import org.nordania.webservice.StubWebService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Scan (More -> Scan) and scrape from the shelf, against the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private Context context;
	private ActivityController<PostShelfActivity> controller;
	/**
	 * scanIsbnAndText replaces this with the recreated activity, so helpers that read the field
	 * always see the current screen.
	 */
	private PostShelfActivity shelf;

	@Before
	public void setUp() throws Exception {
		// The scrape tasks in these tests fetch from this server, so it has to be running before
		// any scan.
		StubWebService.start();
		this.context = RuntimeEnvironment.getApplication();
		// Both types are enabled and bookmarks are preselected, so every test starts from the same
		// shelf state.
		PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("username", "alice").putString("api_key", "alice-key")
			.putBoolean("show_bookmarks", true).putBoolean("show_publications", true).putString("selected_resource", "bookmark").commit();
		this.controller = Robolectric.buildActivity(PostShelfActivity.class).setup();
		this.shelf = this.controller.get();
	}

	/** More -> Scan with the given scanner answer; returns the dialog shown last */
	private AlertDialog scan(final String result) {
		// Item 0 of the More dialog is Scan. The started scanner intent is answered with RESULT_OK
		// and a SCAN_RESULT extra, as a scanner app would send it. Idling the main looper lets the
		// shelf handle that result before the latest dialog is read.
		this.shelf.showMore(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final Intent scanIntent = shadowOf(this.shelf).getNextStartedActivity();
		shadowOf(this.shelf).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** waits until the scrape task behind the progress dialog has delivered its result */
	static void awaitScrape() throws InterruptedException {
		// Polls every 10 ms for at most 1000 rounds, about ten seconds, and idles the main looper
		// each round so that results posted by the background task get delivered. It stops as soon
		// as the latest dialog is no longer a ProgressDialog that is showing.
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if no progress dialog was ever shown, so the wait cannot pass for a scrape that
		// never started.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
	}

	/** @return the post the started editor is given, after checking the editor and action */
	static Post<?> editorPost(final Intent intent, final Class<?> editor) {
		assertEquals(editor.getName(), intent.getComponent().getClassName());
		assertEquals(App.Intents.ACTION_CREATE_POST, intent.getAction());
		// The post travels as a PostParcel extra, the same wrapper that ParcelTest sends through a
		// parcel.
		return ((PostParcel<?>) intent.getParcelableExtra(App.Intents.EXTRA_POST)).getPost();
	}

	@Test
	public void moreDialogAndMissingScanner() {
		this.shelf.showMore(null);
		final AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		// Asking the adapter for the view builds the row as the list would, so its text and its
		// left compound drawable can be checked without a layout pass.
		final TextView scanItem = (TextView) more.getListView().getAdapter().getView(0, null, more.getListView());
		assertEquals("Scan", scanItem.getText().toString());
		assertNotNull(scanItem.getCompoundDrawables()[0]);
		assertEquals("Settings", ((TextView) more.getListView().getAdapter().getView(1, null, more.getListView())).getText().toString());
		shadowOf(more).clickOnItem(0);
		final Intent scanIntent = shadowOf(this.shelf).getNextStartedActivityForResult().intent;
		assertEquals(App.ThirdPartyApps.ZXing.INTENT_NAME, scanIntent.getAction());
		assertEquals(App.ThirdPartyApps.ZXing.PACKAGE, scanIntent.getPackage());
		assertEquals("EAN_13,QR_CODE", scanIntent.getStringExtra("SCAN_FORMATS"));

		// no scanner app installed: the dialog offers its store page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		this.shelf.showMore(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(this.context.getString(org.nordania.android.base.R.string.barcore_requirement), shadowOf(missing).getMessage().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(App.ThirdPartyApps.ZXing.MARKET_URI, shadowOf(this.shelf).getNextStartedActivity().getData());
	}

	@Test
	public void scanPostLinks() throws Exception {
		final Post<BibTex> own = new Post<BibTex>();
		own.setUser(new User("alice"));
		own.getGroups().add(GroupUtils.getPublicGroup());
		own.setDate(new Date());
		own.setChangeDate(new Date());
		final BibTex publication = new BibTex();
		publication.setTitle("Scanned own paper");
		publication.setAuthor(PersonNameUtils.discoverPersonNames("Doe, Jane"));
		publication.setYear("2021");
		publication.setEntrytype("article");
		publication.recalculateHashes();
		own.setResource(publication);
		this.context.getContentResolver().insert(ItemProvider.getPostsContentUri(this.context), DatabaseUtils.contentValuesForPost(own));
		final String hash = publication.getIntraHash();
		// Links are built from the publication path, the intrahash and a user name; a stored hash
		// yields the full menu whether the user segment names the owner or someone else, as the
		// first scan below shows.
		final String ownLink = "http://localhost:18080/publication/2" + hash + "/alice";

		// stored, own or someone else's: show, edit, delete
		AlertDialog options = this.scan("http://localhost:18080/publication/2" + hash + "/bob");
		assertEquals(Arrays.asList("Show details", "Edit post", "Delete post", "Cancel"), Arrays.asList(shadowOf(options).getItems()));
		shadowOf(options).clickOnItem(0);
		Intent next = shadowOf(this.shelf).getNextStartedActivity();
		assertEquals(ShowPublicationDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(hash, next.getStringExtra(App.Intents.EXTRA_INTRAHASH));
		// Checked after leaving through the scan menu, which must not close any cursor the shelf
		// still manages.
		ShelfTest.assertManagedCursorsOpen(this.shelf);
		shadowOf(this.scan(ownLink)).clickOnItem(1);
		next = shadowOf(this.shelf).getNextStartedActivity();
		assertEquals(EditPublicationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(App.Intents.ACTION_UPDATE_POST, next.getAction());
		assertEquals(hash, next.getStringExtra(App.Intents.EXTRA_INTRAHASH));
		shadowOf(this.scan(ownLink)).clickOnItem(2);
		// Delete goes to NordaniaService as a started service carrying the intrahash, not to an
		// activity.
		next = shadowOf(this.shelf).getNextStartedService();
		assertEquals(NordaniaService.class.getName(), next.getComponent().getClassName());
		assertEquals(App.Intents.ACTION_DELETE_POST, next.getAction());
		assertEquals(hash, next.getStringExtra(App.Intents.EXTRA_INTRAHASH));

		// someone else's post (bob's publication in stubs/server/data.xml): add scrapes the link
		final BibTex bobs = new BibTex();
		bobs.setTitle("Field notes on offline editing");
		bobs.setAuthor(PersonNameUtils.discoverPersonNames("Ruiz, Carmen"));
		bobs.setEntrytype("article");
		bobs.setJournal("Letters on Distributed Data");
		bobs.setYear("2023");
		bobs.setVolume("4");
		bobs.setPages("1--9");
		// The fields match the server's record so that the recomputed intrahash names that post;
		// none of this is stored locally, which is why the menu offers only add.
		bobs.recalculateHashes();
		options = this.scan("http://localhost:18080/bibtex/2" + bobs.getIntraHash() + "/bob");
		assertEquals(Arrays.asList("Add post", "Cancel"), Arrays.asList(shadowOf(options).getItems()));
		shadowOf(options).clickOnItem(0);
		awaitScrape();
		final Post<?> scraped = editorPost(shadowOf(this.shelf).getNextStartedActivity(), EditPublicationActivity.class);
		assertEquals(bobs.getTitle(), scraped.getResource().getTitle());
		// The scraped post reaches the editor with no tags, even though it came from another
		// user's post.
		assertTrue(scraped.getTags().isEmpty());
	}

	@Test
	public void scanIsbnAndText() throws Exception {
		// the ISBN of alice's book in stubs/server/data.xml; the screen turns before its result comes
		this.shelf.showMore(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The result is delivered without idling and the activity is then recreated, so the scrape
		// started by the old instance must still report to the new one.
		shadowOf(this.shelf).receiveResult(shadowOf(this.shelf).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ISBN 978-0-306-40615-7"));
		this.shelf = this.controller.recreate().get();
		awaitScrape();
		// The progress dialog must be gone after recreation rather than left showing on the new
		// screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		final Intent editor = shadowOf(this.shelf).getNextStartedActivity();
		final Post<?> scraped = editorPost(editor, EditPublicationActivity.class);
		assertEquals("Reading on small screens", scraped.getResource().getTitle());
		assertTrue(scraped.getTags().isEmpty());
		// The editor is built from the very intent the shelf started, so its title field proves
		// the receiving side can read the parcel.
		final Activity opened = Robolectric.buildActivity(EditPublicationActivity.class, editor).setup().get();
		assertEquals("Reading on small screens", ((TextView) opened.findViewById(org.nordania.android.base.R.id.title)).getText().toString());

		this.scan("http://example.org/scanned");
		final Post<?> bookmark = editorPost(shadowOf(this.shelf).getNextStartedActivity(), EditBookmarkActivity.class);
		assertEquals("http://example.org/scanned", ((Bookmark) bookmark.getResource()).getUrl());
	}

	@Test
	public void scrapeWithoutResultOrNetwork() throws Exception {
		// a valid ISBN that no publication carries
		AlertDialog dialog = this.scan("9783161484100");
		awaitScrape();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(this.context.getString(org.nordania.android.base.R.string.no_entries_found), shadowOf(dialog).getMessage().toString());
		// A scrape without a result ends in the dialog and starts no editor.
		assertEquals(null, shadowOf(this.shelf).getNextStartedActivity());

		// With no active network the shelf answers at once with the no-network message, so no wait
		// is needed before the dialog is read.
		shadowOf((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		dialog = this.scan("9783161484100");
		assertEquals(this.context.getString(org.nordania.android.base.R.string.error_no_network), shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(this.shelf).getNextStartedActivity());
	}
}
