/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model.factories;

import org.nordania.common.exceptions.UnsupportedResourceTypeException;
import org.nordania.model.BibTex;
import org.nordania.model.Bookmark;
import org.nordania.model.Resource;

public final class ResourceFactory {
	private ResourceFactory() {
	}

	/** @return the class of the resource type name ("bookmark" or "bibtex") */
	public static Class<? extends Resource> getResourceClass(final String name) {
		if ("bookmark".equals(name)) {
			return Bookmark.class;
		}
		if ("bibtex".equals(name)) {
			return BibTex.class;
		}
		throw new UnsupportedResourceTypeException("unsupported resource type " + name);
	}

	/** @return the name of the resource class, the inverse of getResourceClass */
	public static String getResourceName(final Class<? extends Resource> resourceClass) {
		if (Bookmark.class.equals(resourceClass)) {
			return "bookmark";
		}
		if (BibTex.class.equals(resourceClass)) {
			return "bibtex";
		}
		throw new UnsupportedResourceTypeException("unsupported resource class " + resourceClass);
	}
}
