package com.syvitec.sdk.dba.topcontact;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;

/**
 * A row of the top contacts table holding one contact id; the row id and count come from
 * BaseEntity and travel through the parcel along with the id.
 */
public class TopContact extends BaseEntity implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The ID of the contact to which this Top Contact is attached to.
	 */
	private GzbId mJid;

	public TopContact() {
	}
	
	/**
	 * Creates a new Top Contact for the given GzbId.
	 * 
	 * @param jid the contact's id
	 */
	public TopContact(GzbId jid) {
		mJid = jid;
	}
	/**
	 * Used when reading from parcel.
	 */
	protected TopContact(Parcel in) {
		// The read order must mirror writeToParcel exactly: row id, row count, then the id.
		// Reordering either side corrupts the restored object.
		setRowId(in.readLong());
		setRowCount(in.readLong());
		
		mJid = in.readParcelable(getClass().getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getRowId());
		dest.writeLong(getRowCount());
		
		dest.writeParcelable(mJid, 0);
	}
	
	/**
	 * Static creator for parcelable.
	 */
	public static final Creator<TopContact> CREATOR = new Creator<TopContact>() {
		@Override
		public TopContact createFromParcel(Parcel in) {
			return new TopContact(in);
		}

		@Override
		public TopContact[] newArray(int size) {
			return new TopContact[size];
		}
	};

	/**
	 * Creates a new Top Contact from a cursor.
	 * 
	 * @param cursor a cursor positioned on a row of the top contacts table
	 * @return A new top contact
	 */
	public static TopContact createFromCursor( @NonNull Cursor cursor) {
		// Columns are looked up by name, so the cursor's projection must include jid, _id and
		// _count; a missing column gives index -1 and the get call fails.
		TopContact topContact = new TopContact(
										new GzbId(cursor.getString(cursor.getColumnIndex(TopContactsTable.JID))));
		topContact.setRowId(cursor.getLong(cursor.getColumnIndex(TopContactsTable._ID)));
		topContact.setRowCount(cursor.getLong(cursor.getColumnIndex(TopContactsTable._COUNT)));
		return topContact;
	}
	
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();
		// Only the jid is written; _id and _count are left to the table, and the UNIQUE(jid) rule
		// replaces any existing row with the same jid.
		values.put(TopContactsTable.JID, GzbJid.getJid(mJid));
		return values;
	}
	
	/**
	 * @return the jid
	 */
	public GzbId getJid() {
		return mJid;
	}
	
	
	@Override
	public String toString() {
		return "TopContact{" +
				"mJid='" + mJid + '\'' +
				'}';
	}
}
