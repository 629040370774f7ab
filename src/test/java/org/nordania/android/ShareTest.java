/*
 * Shares a URL into AddUrlActivity with an ACTION_SEND text intent and follows what the activity
 * does with it. setUp starts the web server, stores credentials and copies the supported-sites
 * list from the server into the app's private files, then asks ScraperRepository to reload it. A
 * URL on a listed site is scraped and offered as a publication, while any other URL goes straight
 * to the bookmark editor. A page without a publication or a missing network leaves only an info
 * text and hides the post button.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.edit.AddUrlActivity;
import org.nordania.android.activity.edit.EditBookmarkActivity;
import org.nordania.android.activity.edit.EditPublicationActivity;
import org.nordania.android.base.R;
import org.nordania.android.utils.ScraperRepository;
import org.nordania.model.Bookmark;
import org.nordania.model.Post;
import org.nordania.model.util.GroupUtils;
import org.nordania.webservice.StubWebService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sharing a URL from another app (AddUrlActivity), against the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/** a sample page of a supported site served by the stand-in */
	private static final String PAPER_URL = "http://localhost:18080/papers/offline-maps.html";

	private Context context;

	@Before
	public void setUp() throws Exception {
		StubWebService.start();
		this.context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("username", "alice").putString("api_key", "alice-key")
			.putBoolean("show_publications", true).commit();
		// the supported-sites list, stored as the sync stores it
		try (InputStream in = new URL("http://localhost:18080" + App.SCRAPING_SERVICE + "/" + App.SCRAPING_FILE_NAME).openStream();
				OutputStream out = this.context.openFileOutput(App.SCRAPING_FILE_NAME, Context.MODE_PRIVATE)) {
			// Copies the whole list into the private file; the try block closes both streams, even
			// when the copy fails.
			in.transferTo(out);
		}
		// Marked for reload after the file is written, so the next lookup reads this fresh copy.
		ScraperRepository.getInstance().markForReload();
	}

	private AddUrlActivity share(final String url, final String subject) {
		// The URL goes in EXTRA_TEXT and the page title in EXTRA_SUBJECT; a null subject shares a
		// URL without a title.
		final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url).putExtra(Intent.EXTRA_SUBJECT, subject);
		return Robolectric.buildActivity(AddUrlActivity.class, intent).setup().get();
	}

	/** @return the info text once the scrape has ended */
	private static String awaitScrape(final AddUrlActivity activity) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, idling the main looper each round, until the progress
		// bar is GONE. The text is read either way, so a timeout shows up as a wrong message.
		for (int i = 0; i < 1000 && activity.findViewById(R.id.scrapingProgressBar).getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((TextView) activity.findViewById(R.id.scrapingInfoText)).getText().toString();
	}

	@Test
	public void shareSupportedUrl() throws Exception {
		final AddUrlActivity activity = this.share(PAPER_URL, "A paper");
		assertEquals(this.context.getString(R.string.scrapingSuccess), awaitScrape(activity));
		// Clicking the button hands the scraped post to the publication editor and finishes the
		// activity; on a failure the button stays GONE, as the checks below show.
		activity.findViewById(R.id.scrapingPostPublication).performClick();
		final Post<?> post = ScanTest.editorPost(shadowOf(activity).getNextStartedActivity(), EditPublicationActivity.class);
		assertEquals("Offline maps for field work", post.getResource().getTitle());
		assertTrue(activity.isFinishing());

		// a page of a supported site that holds no publication, then no network
		AddUrlActivity failed = this.share("http://localhost:18080/papers/about.html", null);
		assertEquals(this.context.getString(R.string.scrapingFailure), awaitScrape(failed));
		assertEquals(View.GONE, failed.findViewById(R.id.scrapingPostPublication).getVisibility());
		shadowOf((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		failed = this.share(PAPER_URL, null);
		// Without a network the failure text is already set once setup returns, so it is read at
		// once without waiting.
		assertEquals(this.context.getString(R.string.scrapingFailureNetwork), ((TextView) failed.findViewById(R.id.scrapingInfoText)).getText().toString());
		assertEquals(View.GONE, failed.findViewById(R.id.scrapingPostPublication).getVisibility());
		assertEquals(View.GONE, failed.findViewById(R.id.scrapingProgressBar).getVisibility());
	}

	@Test
	public void shareUnsupportedUrl() {
		final AddUrlActivity activity = this.share("http://example.org/page", "Example page");
		final Post<?> post = ScanTest.editorPost(shadowOf(activity).getNextStartedActivity(), EditBookmarkActivity.class);
		assertEquals("http://example.org/page", ((Bookmark) post.getResource()).getUrl());
		// The shared subject becomes the bookmark title, and the post starts in the public group
		// only.
		assertEquals("Example page", post.getResource().getTitle());
		assertEquals(Collections.singleton(GroupUtils.getPublicGroup()), post.getGroups());
		assertTrue(activity.isFinishing());
	}
}
