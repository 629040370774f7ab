/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.common;

public class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(final A first, final B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return this.first;
	}

	public B getSecond() {
		return this.second;
	}
}
