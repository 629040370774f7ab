package org.nordania.android.utils;

import android.os.Build;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.nordania.android.utils.httpclient.HttpClient;

/**
 * This class logs uncaught exceptions and
 * sends the stacktrace to an HTTP-Server.
 * To required format in the HTTP body is
 * <pre>message=Fatal error: device has no sdcard</pre>
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String LINE_BREAK = "\n";
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is used only on the crash path.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
	private final Thread.UncaughtExceptionHandler defaultUEH;
	private final String url;
	
	/**
	 * Creates an uncaught exception logger.
	 * The url must be an full HTTP URL.
	 * 
	 * @param url - the url where the exception gets post to, null disabled the logging
	 */
	public CustomExceptionHandler(final String url) {
		this.url = url;
		// Captures the handler in place at construction time, so this object must be created
		// before it is installed as the default, or it would forward to itself.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		// With no url the exception goes straight to the previous handler.
		if (this.url == null) {
			this.rethrowException(t, e);
			return;
		}
		
		final Date now = new Date();
		final String timestamp = DATE_FORMAT.format(now);
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		printWriter.append(timestamp); 
		printWriter.append(LINE_BREAK);
		printWriter.append("api level: ");
		printWriter.append(Build.VERSION.SDK);
		printWriter.append(" model: ");
		printWriter.append(Build.MODEL);
		printWriter.append(" product: ");
		printWriter.append(Build.PRODUCT);
		printWriter.append(LINE_BREAK);
		e.printStackTrace(printWriter);
		
		// The upload runs on a thread of its own, as network calls are refused on the main thread,
		// and ends before the default handler runs, which usually ends the process.
		final Thread sender = new Thread() {
			@Override
			public void run() {
				CustomExceptionHandler.this.sendToServer(result.toString());
			}
		};
		sender.start();
		try {
			sender.join();
		} catch (final InterruptedException ie) {
			// no op.
		}
		
        printWriter.close();
        
        this.rethrowException(t, e);
	}
	
	/**
	 * Passes the exception on to the default handler.
	 * 
	 * @param t
	 * @param e
	 */
	protected void rethrowException(final Thread t, final Throwable e) {
		this.defaultUEH.uncaughtException(t, e);
	}
	
	private void sendToServer(final String stacktrace) {
		final DefaultHttpClient httpClient = new DefaultHttpClient();
	    final HttpPost httpPost = new HttpPost(url);
	    try {
	        httpPost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("message", stacktrace)), "UTF-8"));
	        final HttpResponse response = httpClient.execute(httpPost);
	        HttpClient.closeContentStream(response);
	    } catch (final IOException e) {
	        // no op.
	    } catch (final RuntimeException e) {
	        // no op: the report is lost, the exception still goes on to the default handler.
	    }
	}
}
