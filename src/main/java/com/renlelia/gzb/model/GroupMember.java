package com.renlelia.gzb.model;

/**
 * Represents a {@link GroupMember} as an group member.
 * 
 *
 */
public class GroupMember {

	public String jid;

	public String name;

	public long time;

	public GroupMember(String jid, String name, long time) {
		super();
		this.jid = jid;
		this.name = name;
		this.time = time;
	}

	/**
	 * Copy constructor that copies each field; member must not be null.
	 */
	public GroupMember(GroupMember member) {
		super();
		this.jid = member.jid;
		this.name = member.name;
		this.time = member.time;
	}

	/**
	 * Indicate this {@link GroupMember} equals another {@link GroupMember}
	 * Object.
	 */
	@Override
	public boolean equals(Object o) {
		// Members are equal when their JIDs match ignoring case; a null jid throws
		// NullPointerException.
		try {
			GroupMember that = (GroupMember) o;
			return this.jid.equalsIgnoreCase(that.jid);
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
		// Reached only when the cast fails, which gives an identity comparison.
		return super.equals(o);
	}
}
