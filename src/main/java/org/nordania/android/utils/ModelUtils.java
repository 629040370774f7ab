package org.nordania.android.utils;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nordania.model.Group;
import org.nordania.model.Tag;
import org.nordania.util.UrlUtils;
import org.nordania.util.ValidationUtils;

/**
 * Utility Methods for Model Objects
 *
 */
public class ModelUtils {
	
	/** a delimiter used to separate the group names and tags, e.g. in a POST request */
	public static final String SPACE_DELIMITER = " ";
	
	/**
	 * Matches any run without braces, whitespace or equals; an empty name is already rejected by
	 * the present check.
	 */
	private static final Pattern MISC_FIELD_NAME_PATTERN = Pattern.compile("[^{\\s}=]*");
	
	private static final Pattern STRING_PATTERN = Pattern.compile("\\s+");
	
	private static final Pattern TAG_VALID_PATTERN = Pattern.compile("^\\S+$");
	

	/**
	 * @param groups
	 * @return the concatenated group names, delimited with {@link #SPACE_DELIMITER}.
	 */
	public static String convertGroups(final List<Group> groups) {
		final StringBuilder builder = new StringBuilder();
		boolean first = true;
		// Group names are joined with no escaping, so a name that contains a space cannot be split
		// back apart.
		for (final Group g : groups) {
			if (first) {
				first = false;
			} else {
				builder.append(SPACE_DELIMITER);
			}
			builder.append(g.getName());
		}
		return builder.toString();
	}

	/**
	 * @param tags
	 * @return the concatenated tag names, delimited with {@link #SPACE_DELIMITER}.
	 */
	public static String convertTags(final Set<Tag> tags) {
		final StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (final Tag tag : tags) {
			if (first) {
				first = false;
			} else {
				builder.append(SPACE_DELIMITER);
			}
			builder.append(tag.getName());
		}
		return builder.toString();
	}

	/**
	 * @param string
	 * @return the tags contained in the whitespace separated string
	 */
	public static Set<Tag> convertToTags(String string) {
		final Set<Tag> tags = new HashSet<Tag>();
		if (!ValidationUtils.present(string)) {
			return tags;
		}
		
		// Trimming first keeps split from producing a leading empty tag; a run of whitespace
		// splits once, so a double space yields no empty tag.
		string = string.trim();
		final String[] tagStrings = TextUtils.split(string, STRING_PATTERN);
		for (final String tagString: tagStrings) {
			// The set drops duplicate tags only as far as Tag equality allows.
			tags.add(new Tag(tagString));
		}
		return tags;
	}
	
	/**
	 * Checks if the given miscField name is valid.
	 * @param miscFieldName
	 * @return true if it is valid
	 */
	public static boolean isValidMiscFieldName(final String miscFieldName) {
		if (!ValidationUtils.present(miscFieldName)) {
			return false;
		}

		final Matcher matcher = MISC_FIELD_NAME_PATTERN.matcher(miscFieldName);
		return matcher.matches();
	}
	
	/**
	 * Checks, if the given tagString is valid.
	 * 
	 * TAGS:
	 * - can contain any character but whitespace
	 * 
	 * @param tagString
	 * @return true if it is valid, false otherwise
	 */
	public static boolean isValidTagName(final String tagString) {
		if (!ValidationUtils.present(tagString)) {
			return false;
		}

		// Anchored with ^ and $, find works the same as a full match here: one or more
		// non-whitespace characters only.
		return TAG_VALID_PATTERN.matcher(tagString).find();
	}


	public static boolean isValidURL(final String url) {
		// A url is valid when cleanUrl returns a value other than null.
		return UrlUtils.cleanUrl(url) != null;
	}

}
