/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.util;

import java.util.Collection;

public final class ValidationUtils {
	private ValidationUtils() {
	}

	/** @return true if the object is not null */
	public static boolean present(final Object object) {
		return object != null;
	}

	/** @return true if the text holds more than whitespace */
	public static boolean present(final CharSequence text) {
		return text != null && text.toString().trim().length() > 0;
	}

	/** @return true if the collection holds an element */
	public static boolean present(final Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
