/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

public class Group {
	private String name;

	public Group() {
	}

	public Group(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/** Groups are equal by name. */
	@Override
	public boolean equals(final Object other) {
		return other instanceof Group && String.valueOf(this.name).equals(String.valueOf(((Group) other).name));
	}

	@Override
	public int hashCode() {
		return String.valueOf(this.name).hashCode();
	}
}
