/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.common.exceptions;

public class UnsupportedResourceTypeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedResourceTypeException() {
		super();
	}

	public UnsupportedResourceTypeException(final String message) {
		super(message);
	}
}
