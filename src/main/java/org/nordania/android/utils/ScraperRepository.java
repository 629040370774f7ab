package org.nordania.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.nordania.common.Pair;
import org.nordania.util.ValidationUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * util class to check if scraper supports given sites.
 */
public final class ScraperRepository {

	/**
	 * singelton stuff
	 */
	private static final ScraperRepository INSTANCE = new ScraperRepository();

	/**
	 * singelton stuff
	 * 
	 * @return the only instance of repository
	 */
	public static ScraperRepository getInstance() {
		return INSTANCE;
	}

	/**
	 * singelton stuff
	 */
	private ScraperRepository() {
		// noop
	}

	/**
	 * represents a pattern that matches anything
	 */
	private static final Pattern EMPTY_PATTERN = null;

	/**
	 * pattern of supported sites
	 */
	private List<Pair<Pattern, Pattern>> sites = null;

	/**
	 * read supported sites from (internal) file
	 * 
	 * @param context
	 *            the context to access file storage
	 */
	private final void loadPatterns(final Context context) {
		// A fresh empty list is set before reading, so a failed or partial read leaves sites
		// non-null and no reload is tried until markForReload is called.
		this.sites = new LinkedList<Pair<Pattern, Pattern>>();
		try {
			final InputStream inputStream = context.openFileInput("supportedScraperSites.json");
			final String data = IOUtils.toString(inputStream);
			final JSONTokener json = new JSONTokener(data);
			final JSONObject patterns = (JSONObject) json.nextValue();
			final JSONArray jsonArray = patterns.getJSONArray("patterns");
			JSONObject entry;

			String host, path;
			Pattern hostPattern, pathPattern;

			for (int i = 0; i < jsonArray.length(); i++) {
				entry = jsonArray.getJSONObject(i);
				host = entry.getString("host");
				path = entry.getString("path");
				hostPattern = Pattern.compile(host);
				// The literal string "null" in the file marks an entry with no path restriction;
				// EMPTY_PATTERN then matches any path.
				if ("null".equals(path)) {
					pathPattern = EMPTY_PATTERN;
				} else {
					pathPattern = Pattern.compile(path);
				}
				this.sites.add(new Pair<Pattern, Pattern>(hostPattern, pathPattern));
			}
		} catch (Exception e) {
			Log.e("ScrapingUtils", "reading scaping list failed", e);

		}
	}

	/**
	 * 
	 * marks scarper sites list as dirty, so patterns are reloaded on next check
	 * 
	 */
	public void markForReload() {
		// Setting sites to null makes the next supportsUrl call read the file again.
		this.sites = null;
	}

	/**
	 * checks if given url matches a supported pattern.
	 * 
	 * @param context
	 *            the android contect
	 * @param url
	 *            the url to check if a scraper supports it
	 * @return true if given url supported, else false
	 */
	public boolean supportsUrl(final Context context, final String url) {
		if (!ValidationUtils.present(url)) {
			return false;
		}
		try {
			// A malformed url throws here and the method returns false, before patterns are
			// loaded.
			final URL _url = new URL(url);
			// Lazy load; not synchronized, so concurrent callers on the singleton may each load
			// the list.
			if (this.sites == null) {
				this.loadPatterns(context);
			}
			boolean matchHost, matchPath;
			for (final Pair<Pattern, Pattern> site : this.sites) {
				final Pattern hostPattern = site.getFirst();
				final Pattern pathPattern = site.getSecond();

				// Patterns use find, so they match anywhere in the host or path unless anchored in
				// the file.
				matchHost = hostPattern == EMPTY_PATTERN
						|| hostPattern.matcher(_url.getHost())
						.find();
				matchPath = pathPattern == EMPTY_PATTERN
						|| pathPattern.matcher(_url.getPath())
						.find();

				if (matchHost && matchPath) {
					// found match
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
