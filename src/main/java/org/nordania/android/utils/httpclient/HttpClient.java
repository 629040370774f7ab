package org.nordania.android.utils.httpclient;

import java.io.IOException;

import org.apache.http.HttpResponse;

// SKELETON: to be written (issue 5)
public class HttpClient {
	public static void closeContentStream(final HttpResponse response) throws IOException {
	}
}
