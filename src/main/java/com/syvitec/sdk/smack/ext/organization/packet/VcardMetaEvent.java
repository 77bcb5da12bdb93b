/*
 * Collects the Meta entries of one vCard meta change into three lists, for added, updated and
 * deleted entries, which callers fill through the add methods and read back through the getters.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import com.syvitec.sdk.contact.vcard.Meta;

import java.util.ArrayList;
import java.util.List;

public class VcardMetaEvent extends OrgEvent {
	private List<Meta> addList = new ArrayList<Meta>();
	private List<Meta> updateList = new ArrayList<Meta>();
	private List<Meta> delList = new ArrayList<Meta>();
	
	public void addNewMeta(Meta meta) {
		this.addList.add(meta);
	}
	
	/**
	 * Returns the backing list itself, so callers can both read and change it.
	 */
	public List<Meta> getAddList() {
		return this.addList;
	}

	public void addUpdatedMeta(Meta meta) {
		this.updateList.add(meta);
	}
	
	public List<Meta> getUpdateList() {
		return this.updateList;
	}
	
	public void addDeletedMeta(Meta meta) {
		this.delList.add(meta);
	}
	
	public List<Meta> getDelList() {
		return this.delList;
	}
}
