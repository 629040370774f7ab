/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

public class PersonName {
	private String firstName;
	private String lastName;

	public PersonName(final String firstName, final String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	/** @return "Last, First", or the last name alone */
	@Override
	public String toString() {
		return this.firstName == null || this.firstName.isEmpty() ? this.lastName : this.lastName + ", " + this.firstName;
	}
}
