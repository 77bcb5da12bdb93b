package com.renlelia.gzb.model;

import java.util.List;

public class Group {

	public String id;

	public String name;

	public GroupMember owner;

	public List<GroupMember> members;

	/**
	 * Indicate this {@link Group} equals another {@link Group} Object.
	 */
	@Override
	public boolean equals(Object o) {
		// Names are compared ignoring case, and a null name throws NullPointerException.
		try {
			Group that = (Group) o;
			return this.name.equalsIgnoreCase(that.name);
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
		// Reached only when the cast fails, which gives an identity comparison.
		return super.equals(o);
	}

}
