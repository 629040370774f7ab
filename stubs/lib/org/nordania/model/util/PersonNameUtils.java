/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model.util;

import java.util.LinkedList;
import java.util.List;

import org.nordania.model.PersonName;

/**
 * Person lists in the BibTeX form "Last, First and Last2, First2"; "First Last" is read too.
 */
public final class PersonNameUtils {
	private PersonNameUtils() {
	}

	/**
	 * @param names the serialized list
	 * @return the persons, empty for null or blank input
	 * @throws IllegalArgumentException if a name is empty or has more than one comma
	 */
	public static List<PersonName> discoverPersonNames(final String names) {
		final List<PersonName> persons = new LinkedList<PersonName>();
		if (names == null || names.trim().isEmpty()) {
			return persons;
		}
		for (final String name : names.trim().split("\\s+and\\s+")) {
			final String[] parts = name.split(",", -1);
			if (parts.length > 2 || parts[0].trim().isEmpty()) {
				throw new IllegalArgumentException("invalid person name " + name);
			}
			if (parts.length == 2) {
				persons.add(new PersonName(parts[1].trim(), parts[0].trim()));
			} else {
				final String trimmed = parts[0].trim();
				final int lastSpace = trimmed.lastIndexOf(' ');
				persons.add(new PersonName(lastSpace < 0 ? "" : trimmed.substring(0, lastSpace).trim(), trimmed.substring(lastSpace + 1)));
			}
		}
		return persons;
	}

	/** @return the persons of a well-formed list, or an empty list if it is not */
	public static List<PersonName> discoverPersonNamesIgnoreExceptions(final String names) {
		try {
			return discoverPersonNames(names);
		} catch (final IllegalArgumentException e) {
			return new LinkedList<PersonName>();
		}
	}

	/** @return the persons joined with " and ", the empty string for none */
	public static String serializePersonNames(final List<PersonName> persons) {
		final StringBuilder builder = new StringBuilder();
		if (persons != null) {
			for (final PersonName person : persons) {
				if (builder.length() > 0) {
					builder.append(" and ");
				}
				builder.append(person);
			}
		}
		return builder.toString();
	}
}
