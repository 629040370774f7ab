package org.nordania.android.utils;

import android.net.Uri;

/**
 * This Class contains some methods to make the usage of 
 * content uris easier.
 * It has the same functionallity as the {@link ContentUris} class.
 *
 */
public final class ContentUrisUtils {
	
	private ContentUrisUtils() {
		// no op.
	}
	
	/**
	 * Given a Uri.Builder to an ID based Uri and a String, append the ID to the Uri.
	 * @param builder <pre>content://localhost/user/someuser</pre>
	 * @param id <pre>mypost</pre>
	 * @return <pre>content://localhost/user/someuser/mypost</pre>
	 */
	public static Uri.Builder appendId(final Uri.Builder builder, final String id) {
		// The id is encoded as a single path segment, so a slash in it does not add a further
		// segment.
		return builder.appendPath(id);
	}
	
	/**
	 * Given an ID based content uri and a id, return a new
	 * uri with the id appended.
	 * @param contentUri
	 * @param id
	 * @return the uri with the appended id
	 */
	public static Uri withAppendedId(final Uri contentUri, final String id) {
		// buildUpon copies the uri, so the given contentUri stays unchanged.
		final Uri.Builder builder = contentUri.buildUpon();
		return appendId(builder, id).build();
	}
	
	/**
	 * Append a parameter to the query section of a content URI.
	 * 
	 * @param builder
	 * @param key - The key to be used for querying this property.
	 * @param value - The value that the property must have.
	 * @return the altered uri.
	 */
	public static Uri.Builder appendParam(final Uri.Builder builder, final String key, final String value) {
		// The key and value are encoded, and an existing parameter with the same key is kept, not
		// replaced.
		return builder.appendQueryParameter(key, value);
	}
	
	/**
	 * Append a parameter to the query section of a content URI.
	 * @param contentUri
	 * @param key - The key to be used for querying this property.
	 * @param value - The value that the property must have.
	 * @return the uri with the appended parameter
	 */
	public static Uri withAppendedParam(final Uri contentUri, final String key, final String value) {
		final Uri.Builder builder = contentUri.buildUpon();
		return appendParam(builder, key, value).build();
	}
}
