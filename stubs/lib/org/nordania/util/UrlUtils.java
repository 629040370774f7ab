/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class UrlUtils {
	private UrlUtils() {
	}

	/**
	 * @param url
	 * @return the trimmed url, or null if it is no absolute http, https or ftp url with a host
	 */
	public static String cleanUrl(final String url) {
		if (!ValidationUtils.present(url)) {
			return null;
		}
		final String trimmed = url.trim();
		try {
			final URI uri = new URI(trimmed);
			final String scheme = uri.getScheme();
			if (scheme == null || !scheme.toLowerCase().matches("https?|ftp") || !ValidationUtils.present(uri.getHost())) {
				return null;
			}
			return trimmed;
		} catch (final URISyntaxException e) {
			return null;
		}
	}
}
