package org.nordania.android.task;

import android.util.Log;

import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.nordania.android.App;
import org.nordania.android.service.utils.PostRenderer;
import org.nordania.android.utils.AsyncTask;
import org.nordania.android.utils.httpclient.HttpClient;
import org.nordania.model.BibTex;
import org.nordania.model.Post;
import org.nordania.model.Resource;

/**
 * Asks the scraping service of the web service for the publication behind
 * an url (a page or a post link of the web service) or a selected text
 * (an ISBN or ISSN). Execute it with the url and the selected text, either
 * may be null; the result is the scraped publication post or null, if
 * nothing was found or the request failed.
 */
public class ScrapePublicationTask extends AsyncTask<String, Void, Post<BibTex>> {
	private static final String LOG_TAG = "ScrapePublicationTask";
	
	private final String host;

	/**
	 * @param host the host (and port) of the web service
	 */
	public ScrapePublicationTask(final String host) {
		this.host = host;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Post<BibTex> doInBackground(final String... params) {
		final String url = params.length > 0 ? params[0] : null;
		final String selection = params.length > 1 ? params[1] : null;
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			final StringBuilder requestUrl = new StringBuilder(App.HTTP).append(this.host).append(App.SCRAPING_SERVICE);
			char separator = '?';
			if (url != null) {
				requestUrl.append(separator).append("url=").append(URLEncoder.encode(url, "UTF-8"));
				separator = '&';
			}
			if (selection != null) {
				requestUrl.append(separator).append("selection=").append(URLEncoder.encode(selection, "UTF-8"));
			}
			final HttpResponse response = httpClient.execute(new HttpGet(requestUrl.toString()));
			try {
				// 404: the service found nothing
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}
				final PostRenderer renderer = new PostRenderer();
				renderer.startSingleItem(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				final Post<? extends Resource> post = renderer.next();
				if (post == null || !(post.getResource() instanceof BibTex)) {
					return null;
				}
				return (Post<BibTex>) post;
			} finally {
				HttpClient.closeContentStream(response);
			}
		} catch (final Exception e) {
			Log.e(LOG_TAG, "scraping failed", e);
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
