package org.nordania.android.utils.httpclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.nordania.android.App;
import org.nordania.android.base.R;

/**
 * HTTP client for the web service: signs in with HTTP Basic by the username and API key of the
 * settings and sends the requests to paths below "http://" + the webservice string.
 * A response that is not 2xx is closed and thrown as {@link HttpResponseException}
 * (401: the username or API key is refused).
 */
public class HttpClient {

	private static final String XML_CONTENT_TYPE = "application/xml";

	private final DefaultHttpClient client = new DefaultHttpClient();

	private final String url;

	/**
	 * @param context for the settings and the webservice string
	 */
	public HttpClient(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String username = preferences.getString(App.Settings.USERNAME, "");
		final String apiKey = preferences.getString(App.Settings.API_KEY, "");
		// the credentials are sent when the service asks for them (401 with a Basic challenge)
		this.client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, apiKey));
		this.url = App.HTTP + context.getString(R.string.webservice);
	}

	/**
	 * @param path e.g. /api/users/alice
	 * @return the response; close it with {@link #closeContentStream(HttpResponse)}
	 * @throws IOException if the request fails or the status is not 2xx
	 */
	public HttpResponse get(final String path) throws IOException {
		return this.execute(new HttpGet(this.url + path));
	}

	/**
	 * Posts the XML body.
	 * @see #get(String)
	 */
	public HttpResponse post(final String path, final String xml) throws IOException {
		return this.execute(withBody(new HttpPost(this.url + path), xml));
	}

	/**
	 * Puts the XML body.
	 * @see #get(String)
	 */
	public HttpResponse put(final String path, final String xml) throws IOException {
		return this.execute(withBody(new HttpPut(this.url + path), xml));
	}

	/**
	 * @see #get(String)
	 */
	public HttpResponse delete(final String path) throws IOException {
		return this.execute(new HttpDelete(this.url + path));
	}

	/**
	 * Releases the connections.
	 */
	public void shutdown() {
		this.client.getConnectionManager().shutdown();
	}

	private HttpResponse execute(final HttpUriRequest request) throws IOException {
		final HttpResponse response = this.client.execute(request);
		final int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			closeContentStream(response);
			throw new HttpResponseException(status, request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine().getReasonPhrase());
		}
		return response;
	}

	private static HttpUriRequest withBody(final HttpEntityEnclosingRequestBase request, final String xml) throws IOException {
		final StringEntity entity = new StringEntity(xml, "UTF-8");
		entity.setContentType(XML_CONTENT_TYPE);
		request.setEntity(entity);
		return request;
	}

	/**
	 * Reads the rest of the response's content, if any, and closes it, so that the connection can be reused.
	 * @param response
	 * @throws IOException
	 */
	public static void closeContentStream(final HttpResponse response) throws IOException {
		final HttpEntity entity = response.getEntity();
		if (entity != null) {
			EntityUtils.consume(entity);
		}
	}
}
