/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model.util;

import org.nordania.model.Group;

public final class GroupUtils {
	private GroupUtils() {
	}

	/** @return a new group that makes a post visible to everyone */
	public static Group getPublicGroup() {
		return new Group("public");
	}
}
