package org.nordania.android.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.nordania.android.App;
import org.nordania.android.base.R;
import org.nordania.android.providers.ItemProvider;
import org.nordania.android.providers.database.Database.DocumentColumns;
import org.nordania.android.providers.database.Database.PostColumns;
import org.nordania.android.providers.database.Database.ResourceColumns;
import org.nordania.android.providers.database.utils.DatabaseUtils;
import org.nordania.android.service.utils.AbstractRenderer;
import org.nordania.android.service.utils.PostRenderer;
import org.nordania.android.service.utils.SynchronizationPostRenderer;
import org.nordania.android.service.utils.TagRenderer;
import org.nordania.android.service.utils.UserRenderer;
import org.nordania.android.utils.ContentUrisUtils;
import org.nordania.android.utils.FileManager;
import org.nordania.android.utils.IOUtils;
import org.nordania.android.utils.ModelUtils;
import org.nordania.android.utils.NotificationUtils;
import org.nordania.android.utils.ScraperRepository;
import org.nordania.android.utils.httpclient.HttpClient;
import org.nordania.model.BibTex;
import org.nordania.model.Document;
import org.nordania.model.Post;
import org.nordania.model.Resource;
import org.nordania.model.Tag;
import org.nordania.model.sync.SynchronizationPost;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Talks to the web service in the background:
 * {@link App.Intents#ACTION_SYNC} synchronizes the posts with the user's account, within the sync
 * direction and conflict strategy of the settings, and fetches the user's tags, groups, the
 * publications' documents and the sites the scraper supports; a {@link PendingIntent} in
 * {@link #EXTRA_PENDING_RESULT} is sent with {@link #SYNC_RESULT_CODE} when the sync has ended.
 * {@link App.Intents#ACTION_DELETE_POST} deletes the post of {@link App.Intents#EXTRA_INTRAHASH}
 * on the server and on the phone, with its files.
 */
public class NordaniaService extends IntentService {

	/** extra: the pending result to send when the sync has ended, successful or not */
	public static final String EXTRA_PENDING_RESULT = "org.nordania.android.PENDING_RESULT";

	/** the code the pending result is sent with */
	public static final int SYNC_RESULT_CODE = 55;

	private static final String LOG_TAG = "NordaniaService";

	private static final String UTF_8 = "UTF-8";

	public NordaniaService() {
		super("NordaniaService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (App.Intents.ACTION_SYNC.equals(intent.getAction())) {
			this.synchronize();
			final PendingIntent pendingResult = intent.getParcelableExtra(EXTRA_PENDING_RESULT);
			if (pendingResult != null) {
				try {
					pendingResult.send(SYNC_RESULT_CODE);
				} catch (final CanceledException e) {
					Log.w(LOG_TAG, "sync result not delivered", e);
				}
			}
		} else if (App.Intents.ACTION_DELETE_POST.equals(intent.getAction())) {
			this.deletePost(intent.getStringExtra(App.Intents.EXTRA_INTRAHASH));
		}
	}

	/**
	 * Runs the sync and notifies its start and its end or failure.
	 */
	private void synchronize() {
		final CharSequence title = this.getText(R.string.synchronization);
		NotificationUtils.sendNotification(this, title, this.getText(R.string.synchronization_started), App.Notifications.SYNC_NOTIFICATION_ID);
		final HttpClient client = new HttpClient(this);
		try {
			this.synchronize(client);
			NotificationUtils.sendNotification(this, title, this.getText(R.string.synchronization_finished), App.Notifications.SYNC_NOTIFICATION_ID);
		} catch (final SynchronizationException e) {
			Log.e(LOG_TAG, "sync failed", e);
			NotificationUtils.sendNotification(this, title, this.getText(R.string.failed), App.Notifications.SYNC_NOTIFICATION_ID);
		} finally {
			client.shutdown();
		}
	}

	/**
	 * Carries out the sync plan of the service, then stores the user's tags, groups and the
	 * scraper's supported sites and records the sync date.
	 * @param client
	 * @throws SynchronizationException if a request fails, is refused (e.g. a wrong API key) or cannot be read
	 */
	private void synchronize(final HttpClient client) throws SynchronizationException {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			for (final SynchronizationPost syncPost : this.requestPlan(client, preferences)) {
				this.carryOut(client, syncPost);
			}
			this.storeTags(client);
			this.storeGroups(client, preferences);
			this.storeScraperSites(client);
		} catch (final IOException e) {
			throw (SynchronizationException) new SynchronizationException().initCause(e);
		} catch (final XmlPullParserException e) {
			throw (SynchronizationException) new SynchronizationException().initCause(e);
		}
		preferences.edit().putLong(App.Settings.LAST_SYNC_DATE, System.currentTimeMillis()).commit();
	}

	/**
	 * Sends the hashes and dates of the local posts.
	 * @return the plan: what to do with each post
	 */
	private List<SynchronizationPost> requestPlan(final HttpClient client, final SharedPreferences preferences) throws IOException, XmlPullParserException {
		final Cursor cursor = this.getContentResolver().query(ItemProvider.getPostsContentUri(this),
				new String[] { ResourceColumns.INTRAHASH, PostColumns.POSTINGDATE, PostColumns.CHANGEDATE }, null, null, null);
		final StringWriter body = new StringWriter();
		try {
			new SynchronizationPostRenderer().serializeList(body, DatabaseUtils.convertSyncPosts(cursor));
		} finally {
			cursor.close();
		}
		final String direction = preferences.getString(App.Settings.SYNC_DIRECTION, this.getString(R.string.default_sync_direction));
		final String strategy = preferences.getString(App.Settings.SYNC_CONFLICT_STATEGY, this.getString(R.string.default_sync_conflict));
		return readList(new SynchronizationPostRenderer(), client.post(this.userPath() + "/sync?direction=" + Uri.encode(direction) + "&strategy=" + Uri.encode(strategy), body.toString()));
	}

	/**
	 * Does what the plan says for one post.
	 */
	private void carryOut(final HttpClient client, final SynchronizationPost syncPost) throws IOException {
		final ContentResolver resolver = this.getContentResolver();
		final String intrahash = syncPost.getIntraHash();
		final Uri postUri = ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(this), intrahash);
		final String serverPostPath = this.userPath() + "/posts/" + Uri.encode(intrahash);
		switch (syncPost.getAction()) {
			case UPLOAD:
				HttpClient.closeContentStream(client.post(this.userPath() + "/posts", this.serializeLocalPost(postUri)));
				break;
			case UPDATE_SERVER:
				HttpClient.closeContentStream(client.put(serverPostPath, this.serializeLocalPost(postUri)));
				break;
			case DELETE_SERVER:
				HttpClient.closeContentStream(client.delete(serverPostPath));
				break;
			case DOWNLOAD:
				resolver.insert(ItemProvider.getPostsContentUri(this), DatabaseUtils.contentValuesForPost(syncPost.getPost()));
				this.saveDocuments(client, syncPost.getPost());
				break;
			case UPDATE_CLIENT:
				resolver.update(postUri, DatabaseUtils.contentValuesForPost(syncPost.getPost()), null, null);
				this.saveDocuments(client, syncPost.getPost());
				break;
			case DELETE_CLIENT:
				resolver.delete(postUri, null, null);
				FileManager.deleteAll(this, intrahash);
				break;
			default:
				// OK: nothing to do
				break;
		}
	}

	/**
	 * @return the stored post as XML, a publication with its stored documents
	 */
	private String serializeLocalPost(final Uri postUri) throws IOException {
		final Cursor cursor = this.getContentResolver().query(postUri, null, null, null, null);
		final Post<Resource> post;
		try {
			post = DatabaseUtils.convertPost(cursor);
		} finally {
			cursor.close();
		}
		if (post.getResource() instanceof BibTex) {
			final Cursor documents = this.getContentResolver().query(ItemProvider.getDocumentsContentUri(this), null, DocumentColumns.INTRAHASH + " = ?", new String[] { post.getResource().getIntraHash() }, null);
			try {
				((BibTex) post.getResource()).setDocuments(DatabaseUtils.convertDocuments(documents));
			} finally {
				documents.close();
			}
		}
		final StringWriter writer = new StringWriter();
		new PostRenderer().serializeSingleItem(writer, post);
		return writer.toString();
	}

	/**
	 * Downloads the documents of a publication and replaces its documents rows.
	 */
	private void saveDocuments(final HttpClient client, final Post<? extends Resource> post) throws IOException {
		if (!(post.getResource() instanceof BibTex)) {
			return;
		}
		final String intrahash = post.getResource().getIntraHash();
		final Uri documentsUri = ItemProvider.getDocumentsContentUri(this);
		this.getContentResolver().delete(documentsUri, DocumentColumns.INTRAHASH + " = ?", new String[] { intrahash });
		for (final Document document : ((BibTex) post.getResource()).getDocuments()) {
			final HttpResponse response = client.get(this.userPath() + "/posts/" + Uri.encode(intrahash) + "/documents/" + Uri.encode(document.getFileName()));
			try {
				FileManager.saveDocument(this, intrahash, document, response.getEntity());
			} finally {
				HttpClient.closeContentStream(response);
			}
			final ContentValues values = DatabaseUtils.convertValuesForDocument(document);
			values.put(DocumentColumns.INTRAHASH, intrahash);
			this.getContentResolver().insert(documentsUri, values);
		}
	}

	/**
	 * Replaces the stored tags with the user's tags.
	 */
	private void storeTags(final HttpClient client) throws IOException, XmlPullParserException {
		final List<Tag> tags = readList(new TagRenderer(), client.get(this.userPath() + "/tags"));
		final Uri tagsUri = ItemProvider.getTagsContentUri(this);
		this.getContentResolver().delete(tagsUri, null, null);
		for (final Tag tag : tags) {
			this.getContentResolver().insert(tagsUri, DatabaseUtils.contentValuesForTag(tag));
		}
	}

	/**
	 * Stores the names of the user's groups.
	 */
	private void storeGroups(final HttpClient client, final SharedPreferences preferences) throws IOException, XmlPullParserException {
		final HttpResponse response = client.get(this.userPath());
		try {
			final UserRenderer renderer = new UserRenderer();
			renderer.startSingleItem(content(response));
			preferences.edit().putString(App.Settings.GROUPS, ModelUtils.convertGroups(renderer.next().getGroups())).commit();
		} finally {
			HttpClient.closeContentStream(response);
		}
	}

	/**
	 * Stores the list of the sites the scraper supports in the private file ScraperRepository reads.
	 */
	private void storeScraperSites(final HttpClient client) throws IOException {
		final HttpResponse response = client.get(App.SCRAPING_SERVICE + "/" + App.SCRAPING_FILE_NAME);
		OutputStream output = null;
		try {
			output = this.openFileOutput(App.SCRAPING_FILE_NAME, MODE_PRIVATE);
			response.getEntity().writeTo(output);
		} finally {
			IOUtils.close(output);
			HttpClient.closeContentStream(response);
		}
		ScraperRepository.getInstance().markForReload();
	}

	/**
	 * Deletes the post on the server and on the phone, with its files. The post is deleted on the
	 * phone even if the server cannot be reached; the next sync then deletes it there.
	 */
	private void deletePost(final String intrahash) {
		final HttpClient client = new HttpClient(this);
		try {
			HttpClient.closeContentStream(client.delete(this.userPath() + "/posts/" + Uri.encode(intrahash)));
		} catch (final IOException e) {
			Log.w(LOG_TAG, "deleting " + intrahash + " on the server failed", e);
		} finally {
			client.shutdown();
		}
		this.getContentResolver().delete(ContentUrisUtils.withAppendedId(ItemProvider.getPostsContentUri(this), intrahash), null, null);
		FileManager.deleteAll(this, intrahash);
	}

	/**
	 * @return the path of the user's resources in the API
	 */
	private String userPath() {
		return "/api/users/" + Uri.encode(PreferenceManager.getDefaultSharedPreferences(this).getString(App.Settings.USERNAME, ""));
	}

	/**
	 * Reads the list of the response with the renderer and closes the response.
	 */
	private static <T> List<T> readList(final AbstractRenderer<T> renderer, final HttpResponse response) throws IOException, XmlPullParserException {
		final List<T> list = new LinkedList<T>();
		try {
			renderer.startList(content(response));
			while (renderer.hasNext()) {
				list.add(renderer.next());
			}
		} finally {
			HttpClient.closeContentStream(response);
		}
		return list;
	}

	private static Reader content(final HttpResponse response) throws IOException {
		return new InputStreamReader(response.getEntity().getContent(), UTF_8);
	}
}
