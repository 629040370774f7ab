/*
 * Tests NordaniaService's sync and delete against StubWebService. setUp starts the service, takes
 * alice's server posts as a map of DOM elements that the tests edit in place, reports external
 * storage as mounted and stores credentials and sync settings. run() builds the service and calls
 * onHandleIntent on the test thread, then drains the main looper. Helpers read and write local
 * posts through the ItemProvider content resolver and read titles back from the server elements.
 * Two Robolectric shadows replace Activity.createPendingResult and PendingIntent.send, so a
 * pending result sent by the service reaches the activity that created it.
 */
package org.nordania.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.App;
import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.edit.EditPublicationActivity;
import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.FileManager;
import org.nordania.android.utils.ScraperRepository;
import org.nordania.model.Bookmark;
import org.nordania.model.Document;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.User;
import org.nordania.webservice.StubWebService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

/**
 * Sync and delete of NordaniaService against the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/** alice's posts in stubs/server/data.xml */
	private static final String PROJECT_PAGE = "bfa3a2c1201dce42d7e25b9fe47a993e";
	private static final String OFFLINE_NOTES = "f2cafd917c57019e1425a18e0f8ecf02";
	private static final String SHELVES_PAPER = "ec7b5b597cd811817b7de437416cee25";
	/**
	 * BOOK is removed from the server in the one-way test to check that a client_to_server sync
	 * does not delete it on the phone.
	 */
	private static final String BOOK = "a245856a92d5f99ab117f556ed9a94a1";

	/** the activity and request code of each pending result */
	private static final Map<PendingIntent, Object[]> PENDING_RESULTS = new HashMap<PendingIntent, Object[]>();

	/** Robolectric's createPendingResult gives null: this one gives a pending result as Android does. */
	@Implements(Activity.class)
	public static class ShadowResultActivity extends ShadowActivity {
		/**
		 * Robolectric injects the Activity being shadowed, which is both the context of the
		 * pending intent and the target of its result.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		protected PendingIntent createPendingResult(final int requestCode, final Intent data, final int flags) {
			// A broadcast PendingIntent with the action "result " plus the request code serves as
			// the result token; the map remembers which activity and request code it belongs to.
			final PendingIntent result = PendingIntent.getBroadcast(this.activity, requestCode, new Intent("result " + requestCode), flags);
			PENDING_RESULTS.put(result, new Object[] { this.activity, requestCode });
			return result;
		}
	}

	/** Sending a pending result calls the activity's onActivityResult with the request code and the code sent. */
	@Implements(PendingIntent.class)
	public static class ShadowResultPendingIntent extends ShadowPendingIntent {
		@RealObject
		private PendingIntent pendingIntent;

		@Implementation
		@Override
		protected void send(final int code) throws PendingIntent.CanceledException {
			final Object[] result = PENDING_RESULTS.get(this.pendingIntent);
			if (result == null) {
				// Pending intents that createPendingResult did not make keep Robolectric's usual
				// send.
				super.send(code);
			} else {
				// onActivityResult is protected, so it is called by reflection with the stored
				// request code, the sent code as result code and null data.
				ReflectionHelpers.callInstanceMethod(result[0], "onActivityResult", ClassParameter.from(int.class, result[1]),
						ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, null));
			}
		}
	}

	/**
	 * The application of the current Robolectric test is the context for preferences, the provider
	 * and the service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Map<String, Element> server;

	@Before
	public void setUp() {
		StubWebService.start();
		// The map holds the server's posts keyed by intrahash; the tests change, add and remove
		// its entries, and the next sync sees those changes, so its key set is the server side of
		// every comparison.
		this.server = StubWebService.posts("alice");
		// Storage is reported mounted because the tests check downloaded document files on disk,
		// which the service saves through FileManager.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// By default the key is accepted, sync runs both ways and the later change wins; tests
		// call settings again to change this.
		this.settings("alice-key", "both", "last_wins");
	}

	/**
	 * commit() writes synchronously, so a service run right after it reads the new values.
	 */
	private void settings(final String apiKey, final String direction, final String strategy) {
		PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString(App.Settings.USERNAME, "alice").putString(App.Settings.API_KEY, apiKey)
				.putString(App.Settings.SYNC_DIRECTION, direction).putString(App.Settings.SYNC_CONFLICT_STATEGY, strategy).commit();
	}

	private void run(final Intent intent) throws InterruptedException {
		// Change dates are Date millis; sleeping 5 ms before makes earlier edits strictly older
		// than the sync, and sleeping after makes later edits strictly newer.
		Thread.sleep(5); // changes before this are older than the sync
		// create() attaches the service, then onHandleIntent runs on the test thread, so the whole
		// sync has finished when run returns.
		Robolectric.buildService(NordaniaService.class, intent).create().get().onHandleIntent(intent);
		// Work the service posted to the main thread runs here, so effects such as the re-enabled
		// sync button can be asserted.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(5);
	}

	private void sync() throws InterruptedException {
		this.run(new Intent(this.app, NordaniaService.class).setAction(App.Intents.ACTION_SYNC));
	}

	private Uri postUri(final String intrahash) {
		// A post's Uri is the posts content Uri with the intrahash appended.
		return ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(this.app), intrahash);
	}

	private Post<Resource> local(final String intrahash) {
		try (Cursor cursor = this.app.getContentResolver().query(this.postUri(intrahash), null, null, null, null)) {
			return DatabaseUtils.convertPost(cursor);
		}
	}

	private Set<String> localHashes() {
		final Set<String> hashes = new HashSet<String>();
		// Only the intrahash column is read, and each row adds its hash to the set.
		try (Cursor cursor = this.app.getContentResolver().query(ItemProvider.getPostsContentUri(this.app), new String[] { "intrahash" }, null, null, null)) {
			while (cursor.moveToNext()) {
				hashes.add(cursor.getString(0));
			}
		}
		return hashes;
	}

	private String makeLocal(final String url) {
		final Post<Bookmark> post = new Post<Bookmark>();
		post.setUser(new User("alice"));
		post.setDate(new Date());
		post.setChangeDate(new Date());
		post.setResource(new Bookmark());
		post.getResource().setTitle("made on the phone");
		post.getResource().setUrl(url);
		// The intrahash is computed from the resource, so it must follow setUrl; the returned hash
		// names the post locally and, after upload, as a server key.
		post.getResource().recalculateHashes();
		this.app.getContentResolver().insert(ItemProvider.getPostsContentUri(this.app), DatabaseUtils.contentValuesForPost(post));
		return post.getResource().getIntraHash();
	}

	private void changeLocal(final String intrahash, final String title) {
		final Post<Resource> post = this.local(intrahash);
		post.getResource().setTitle(title);
		// A fresh change date makes the edit newer than the last sync, so the sync counts it as a
		// phone change.
		post.setChangeDate(new Date());
		this.app.getContentResolver().update(this.postUri(intrahash), DatabaseUtils.contentValuesForPost(post), null, null);
	}

	private void changeOnServer(final String intrahash, final String title) {
		final Element post = this.server.get(intrahash);
		// A change date of now, in the server's date format, marks the server copy as changed
		// after the last sync.
		post.setAttribute("changedate", StubWebService.formatDate(System.currentTimeMillis()));
		((Element) post.getElementsByTagName("bookmark").item(0)).setAttribute("title", title);
	}

	private String serverTitle(final String intrahash) {
		// The title is the title attribute of the post's first bookmark element.
		return ((Element) this.server.get(intrahash).getElementsByTagName("bookmark").item(0)).getAttribute("title");
	}

	/** @return the file of the document shelves.txt of the post */
	private File shelvesFile(final String intrahash) {
		// Only the file name is set; FileManager builds a file: URI from the app, intrahash and
		// document, and File(URI) needs such an absolute file URI.
		final Document document = new Document();
		document.setFileName("shelves.txt");
		return new File(URI.create(FileManager.getPathToDocument(this.app, intrahash, document)));
	}

	private int documentRows(final String intrahash) {
		// Counts the document rows whose intrahash column matches the post.
		try (Cursor documents = this.app.getContentResolver().query(ItemProvider.getDocumentsContentUri(this.app), null, "intrahash = ?", new String[] { intrahash }, null)) {
			return documents.getCount();
		}
	}

	private CharSequence notification() {
		// Robolectric's NotificationManager keeps notifications by id, so this is the ticker text
		// of the latest sync notification.
		return shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(App.Notifications.SYNC_NOTIFICATION_ID).tickerText;
	}

	/** From the sync button: both ways, with tags, groups, documents and supported sites; then changes and deletions on each side. */
	@Test
	@Config(shadows = { ShadowResultActivity.class, ShadowResultPendingIntent.class })
	public void syncBothWays() throws Exception {
		// This post exists only on the phone before the first sync, so the sync must upload it.
		final String phonePost = this.makeLocal("http://example.org/phone");
		final PostShelfActivity shelf = Robolectric.buildActivity(PostShelfActivity.class).setup().get();
		final View button = shelf.findViewById(R.id.sync_button);
		button.performClick();
		// The click disables the button and only records a service start; the test runs that
		// service itself.
		assertFalse(button.isEnabled());
		this.run(shadowOf(this.app).getNextStartedService());
		// The button is enabled again through the pending result, which the two shadows in @Config
		// route to onActivityResult.
		assertTrue(button.isEnabled());
		assertEquals(null, button.getAnimation());
		assertEquals("Your posts are synchronized.", this.notification().toString());

		// After the first sync both sides hold the same posts, the uploaded phone post included.
		assertEquals(this.server.keySet(), this.localHashes());
		assertTrue(this.server.containsKey(phonePost));
		assertEquals("Conflict-free replicated shelves", this.local(SHELVES_PAPER).getResource().getTitle());
		try (Cursor tags = this.app.getContentResolver().query(ItemProvider.getTagsContentUri(this.app), new String[] { "tag_name" }, null, null, null)) {
			assertEquals(5, tags.getCount());
		}
		// The user's groups are kept as one space-separated string in preferences.
		assertEquals("public private friends", PreferenceManager.getDefaultSharedPreferences(this.app).getString(App.Settings.GROUPS, null));
		assertEquals(1, this.documentRows(SHELVES_PAPER));
		final File file = this.shelvesFile(SHELVES_PAPER);
		assertTrue(file.length() > 0);
		// The sync also fills ScraperRepository, so a URL on the stub server counts as supported.
		assertTrue(ScraperRepository.getInstance().supportsUrl(this.app, "http://localhost:18080/papers/offline-maps.html"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(this.app).getLong(App.Settings.LAST_SYNC_DATE, 0) > 0);

		// One change of each kind: a phone edit, a server edit, a phone delete and a server
		// delete, all checked after one sync.
		this.changeLocal(phonePost, "changed on the phone");
		this.changeOnServer(PROJECT_PAGE, "changed on the server");
		this.app.getContentResolver().delete(this.postUri(OFFLINE_NOTES), null, null);
		this.server.remove(SHELVES_PAPER);
		this.sync();
		assertEquals("changed on the phone", this.serverTitle(phonePost));
		assertEquals("changed on the server", this.local(PROJECT_PAGE).getResource().getTitle());
		assertFalse(this.server.containsKey(OFFLINE_NOTES));
		assertFalse(this.localHashes().contains(SHELVES_PAPER));
		// Deleting a post because it left the server also removes its downloaded document file.
		assertFalse(file.exists());
		assertEquals(this.server.keySet(), this.localHashes());
	}

	/** A publication edited under a new hash is uploaded with its document, which the next download keeps. */
	@Test
	public void editedPublicationKeepsItsDocument() throws Exception {
		this.sync();
		final long length = this.shelvesFile(SHELVES_PAPER).length();
		final Set<String> before = this.localHashes();
		final Intent edit = new Intent(this.app, EditPublicationActivity.class).setAction(App.Intents.ACTION_UPDATE_POST).putExtra(App.Intents.EXTRA_INTRAHASH, SHELVES_PAPER);
		final Activity editor = Robolectric.buildActivity(EditPublicationActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.year)).setText("2023");
		// Saving stores the edited post under a new intrahash; it is the only hash missing from
		// before, and next() throws if there is none.
		editor.findViewById(R.id.save).performClick();
		final Set<String> edited = this.localHashes();
		edited.removeAll(before);
		final String hash = edited.iterator().next();

		this.sync();
		// The upload under the new hash carried exactly one document element.
		assertEquals(1, this.server.get(hash).getElementsByTagName("document").getLength());
		// A new server change date makes the server copy newer, so the next sync downloads it, and
		// the document must survive that download.
		this.server.get(hash).setAttribute("changedate", StubWebService.formatDate(System.currentTimeMillis()));
		this.sync();
		assertEquals(1, this.documentRows(hash));
		// The file under the new hash has the same length as the one first downloaded.
		assertEquals(length, this.shelvesFile(hash).length());
	}

	/** Both sides changed the same post: last_wins takes the later change, client_wins the phone's. */
	@Test
	public void conflictUnderTwoStrategies() throws Exception {
		this.sync();
		// The phone edits first and the server 5 ms later, so last_wins takes the server's title.
		this.changeLocal(PROJECT_PAGE, "phone");
		Thread.sleep(5);
		this.changeOnServer(PROJECT_PAGE, "server, later");
		this.sync();
		assertEquals("server, later", this.local(PROJECT_PAGE).getResource().getTitle());

		// With client_wins the server changes both before and after the phone, yet the phone's
		// title ends up on both sides.
		this.settings("alice-key", "both", "client_wins");
		this.changeOnServer(PROJECT_PAGE, "server");
		Thread.sleep(5);
		this.changeLocal(PROJECT_PAGE, "phone, later");
		this.changeOnServer(PROJECT_PAGE, "server, last");
		this.sync();
		assertEquals("phone, later", this.serverTitle(PROJECT_PAGE));
		assertEquals("phone, later", this.local(PROJECT_PAGE).getResource().getTitle());
	}

	/** One-way syncs leave the other side alone, and the next sync in both ways deletes nothing left behind. */
	@Test
	public void oneWayDirections() throws Exception {
		final String phonePost = this.makeLocal("http://example.org/one-way");
		// server_to_client downloads but uploads nothing, so the phone post stays off the server.
		this.settings("alice-key", "server_to_client", "last_wins");
		this.sync();
		assertFalse(this.server.containsKey(phonePost));
		assertEquals(5, this.localHashes().size());

		this.settings("alice-key", "client_to_server", "last_wins");
		this.server.remove(BOOK);
		this.changeOnServer(PROJECT_PAGE, "server only");
		// client_to_server uploads the phone post but neither deletes BOOK locally nor takes the
		// server's new title.
		this.sync();
		assertTrue(this.server.containsKey(phonePost));
		assertTrue(this.localHashes().contains(BOOK));
		assertEquals("Nordania project page", this.local(PROJECT_PAGE).getResource().getTitle());

		this.settings("alice-key", "both", "last_wins");
		// The final sync in both ways ends with five local posts equal to the server's key set:
		// nothing left on one side by the one-way runs is deleted.
		this.sync();
		assertEquals(5, this.localHashes().size());
		assertEquals(this.server.keySet(), this.localHashes());
	}

	/** DELETE_POST deletes on the server and on the phone, with the files. */
	@Test
	public void deletePost() throws Exception {
		this.sync();
		final File file = this.shelvesFile(SHELVES_PAPER);
		assertTrue(file.exists());
		// ACTION_DELETE_POST names the post by EXTRA_INTRAHASH, and one run removes it on the
		// server, in the provider and on disk.
		this.run(new Intent(this.app, NordaniaService.class).setAction(App.Intents.ACTION_DELETE_POST).putExtra(App.Intents.EXTRA_INTRAHASH, SHELVES_PAPER));
		assertFalse(this.server.containsKey(SHELVES_PAPER));
		assertFalse(this.localHashes().contains(SHELVES_PAPER));
		assertFalse(file.exists());
	}

	/** A refused API key: the sync fails, changes nothing and says so. */
	@Test
	public void refusedApiKey() throws Exception {
		this.settings("wrong-key", "both", "last_wins");
		// With the refused key the sync ends in the "Failed" notification.
		this.sync();
		assertEquals("Failed", this.notification().toString());
		assertTrue(this.localHashes().isEmpty());
		// LAST_SYNC_DATE stays at the default 0, so a failed sync does not count as a sync.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(this.app).getLong(App.Settings.LAST_SYNC_DATE, 0));
	}
}
