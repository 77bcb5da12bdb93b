/*
 * Holds one top-contact change pushed as a jeEvent extension: the type says ADD or DELETE, and
 * TopContactEventProvider fills the JID list through addJids. toXML returns null, so the object
 * has no serialised form of its own.
 */
package com.syvitec.sdk.smack.ext.topcontact.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;

public class TopContactAddOrDelEvent implements ExtensionElement {
	
	private List<String> mJids = new ArrayList<String>();
	
	public static final int ADD = 0;
	public static final int DELETE = 1;
	
	private int mType = ADD;

    /**
     * The type is stored as given, without checking it against ADD or DELETE.
     */
    public TopContactAddOrDelEvent(int type) {
        super();
        mType = type;
    }

    public String getNamespace() {
        return "http://ejiahe.com/eim/topContact";
    }

    public String getElementName() {
        return "jeEvent";
    }

	public CharSequence toXML() {
		return null;
	}

	public List<String> getJids() {
		return mJids;
	}

	public void addJids(String jid) {
		mJids.add(jid);
	}

	public int getType() {
		return mType;
	}
}
