/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

import java.util.LinkedList;
import java.util.List;

public class User {
	private String name;
	private final List<Group> groups = new LinkedList<Group>();

	public User() {
	}

	public User(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public List<Group> getGroups() {
		return this.groups;
	}

	public void addGroup(final Group group) {
		this.groups.add(group);
	}
}
