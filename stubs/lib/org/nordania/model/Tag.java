/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

public class Tag {
	private String name;
	private int usercount;
	private int globalcount;

	public Tag() {
	}

	public Tag(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getUsercount() {
		return this.usercount;
	}

	public void setUsercount(final int usercount) {
		this.usercount = usercount;
	}

	public int getGlobalcount() {
		return this.globalcount;
	}

	public void setGlobalcount(final int globalcount) {
		this.globalcount = globalcount;
	}

	/** Tags are equal by name. */
	@Override
	public boolean equals(final Object other) {
		return other instanceof Tag && String.valueOf(this.name).equals(String.valueOf(((Tag) other).name));
	}

	@Override
	public int hashCode() {
		return String.valueOf(this.name).hashCode();
	}
}
