/*
 * Holds an ordered selection of pickable entities and carries it between Android components as a
 * Parcelable. The pickable entities are contacts, local contacts, chat rooms, public accounts and
 * visitor accounts. Callers fill it through the typed add overloads, which drop any entity whose
 * key already matches an entry id via containEntryId; addAnyway skips that check. Each entry has
 * an editable flag: setAllUnEditable marks current entries non-editable, so removeEditableEntry
 * and clearAllEditable keep them while acting on the rest. Phone lookups and changePhone only look
 * at PickContact and PickLocalContact entries.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.VcardItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PickList implements Parcelable {
    private static final String TAG = PickList.class.getSimpleName();
    public static final Creator<PickList> CREATOR = new Creator<PickList>() {
        @Override
        public PickList createFromParcel(Parcel in) {
            return new PickList(in);
        }

        @Override
        public PickList[] newArray(int size) {
            return new PickList[size];
        }
    };
    /**
     * Backing list in insertion order; every constructor assigns it, and the null checks below
     * fall back to lazy creation or empty results.
     */
    private List<BasePickEntity> mPickList;

    public PickList() {
        mPickList = new ArrayList<>();
    }

    /**
     * Reads the entries written by writeToParcel; the BasePickEntity class loader lets readList
     * recreate each parcelled subclass element.
     */
    public PickList(Parcel in) {
        mPickList = new ArrayList<>();
        in.readList(mPickList, BasePickEntity.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element goes through its own Parcelable writer, so every subclass must keep its
        // write and read orders matched.
        dest.writeList(mPickList);
    }

    /**
     * Returns the live backing list, not a copy, so entries the caller adds to it bypass the
     * duplicate check in add.
     */
    public List<BasePickEntity> getPickedList() {
        return null == mPickList ? Collections.<BasePickEntity>emptyList() : mPickList;
    }

    /**
     * Java picks the overload from the argument's static type, so a PickContact passed as
     * BasePickEntity lands here and is checked by getId rather than getUserId.
     */
    public void add(BasePickEntity entity) {
        if (entity != null) {
            if (null == mPickList) {
                mPickList = new ArrayList<>();
            }
            if (!containEntryId(entity.getId())) {
                mPickList.add(entity);
            }
        }
    }

    /**
     * Deduplicates on the contact's user id, compared against each entry's getId; a contact whose
     * user id is already present is silently dropped.
     */
    public void add(PickContact contact) {
        if (contact != null) {
            if (null == mPickList) {
                mPickList = new ArrayList<>();
            }
            if (!containEntryId(contact.getUserId())) {
                mPickList.add(contact);
            }
        }
    }

    public void add(PickChatRoom chatRoom) {
        if (chatRoom != null) {
            if (null == mPickList) {
                mPickList = new ArrayList<>();
            }
            if (!containEntryId(chatRoom.getId())) {
                mPickList.add(chatRoom);
            }
        }
    }

    public void add(PickLocalContact contact) {
        if (contact != null) {
            if (null == mPickList) {
                mPickList = new ArrayList<>();
            }
            if (!containEntryId(contact.getId())) {
                mPickList.add(contact);
            }
        }
    }

    public void add(PickPublicAccount account) {
        if (account != null) {
            if (null == mPickList) {
                mPickList = new ArrayList<>();
            }
            if (!containEntryId(account.getId())) {
                mPickList.add(account);
            }
        }
    }

    public void add(PickVisitorAccount account) {
        if (account != null) {
            if (null == mPickList) {
                mPickList = new ArrayList<>();
            }
            if (!containEntryId(account.getId())) {
                mPickList.add(account);
            }
        }
    }

    /**
     * Appends without the duplicate check, so an id can appear twice; remove(String), getEntryById
     * and changePhone then act on the first match only.
     */
    public void addAnyway(BasePickEntity entity) {
        if (entity != null) {
            if (null == mPickList) {
                mPickList = new ArrayList<>();
            }
            mPickList.add(entity);
        }
    }

    /**
     * List.remove drops only the first element equal to the argument by equals and does nothing
     * when none matches.
     */
    public void remove(BasePickEntity entity) {
        if (null != mPickList) {
            mPickList.remove(entity);
        }
    }

    /**
     * Looks the entry up by id so removal works from an id alone; an unknown id is a no-op.
     */
    public void remove(String id) {
        if (null != mPickList) {
            BasePickEntity bpe = getEntryById(id);
            if (bpe != null) {
                mPickList.remove(bpe);
            }
        }
    }

    /**
     * Entries added after this call keep their own flag, so only the entries present now are
     * protected from the editable-only removals.
     */
    public void setAllUnEditable() {
        if (mPickList != null) {
            for (BasePickEntity en : mPickList) {
                en.setEditable(false);
            }
        }
    }

    /**
     * Returns a fresh snapshot list; with a null backing list it returns the immutable empty list,
     * so callers must not add to the result.
     */
    public List<BasePickEntity> getEditableEntries() {
        List<BasePickEntity> editableList = null;
        if (mPickList != null) {
            editableList = new ArrayList<>();
            for (BasePickEntity en : mPickList) {
                if (en.isEditable()) {
                    editableList.add(en);
                }
            }
        } else {
            editableList = Collections.emptyList();
        }
        return editableList;
    }

    /**
     * Removes only when the first entry with this id is editable; a non-editable match stays in
     * the list.
     */
    public void removeEditableEntry(String id) {
        if (mPickList != null) {
            BasePickEntity entry = getEntryById(id);
            if (entry != null && entry.isEditable()) {
                mPickList.remove(entry);
            }
        }
    }

    /**
     * Matches are collected first and removed afterwards, because removing inside the for-each
     * loop would throw ConcurrentModificationException.
     */
    public void clearAllEditable() {
        if (mPickList != null && !mPickList.isEmpty()) {
            List<BasePickEntity> list = new ArrayList<>();
            for (BasePickEntity entry : mPickList) {
                if (entry.isEditable()) {
                    list.add(entry);
                }
            }
            mPickList.removeAll(list);
        }
    }

    public void clearPickList() {
        mPickList.clear();
    }

    /**
     * Linear scan comparing each entry id with equals; an empty list yields false.
     */
    public boolean containEntryId(String id) {
        for (BasePickEntity entry : mPickList) {
            if (entry.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries without a phone number never match, so an empty phone argument returns false. For
     * example, with a local contact numbered 555 and a chat room, 555 gives true and an empty
     * string gives false.
     */
    public boolean containPhone(String phone) {
        for (BasePickEntity entry : mPickList) {
            if (entry instanceof PickContact) {
                if (!TextUtils.isEmpty(((PickContact) entry).getPhoneNum())
                        && ((PickContact) entry).getPhoneNum().equals(phone)) {
                    return true;
                }
            } else if (entry instanceof PickLocalContact) {
                if (!TextUtils.isEmpty(((PickLocalContact) entry).getPhoneNum())
                        && ((PickLocalContact) entry).getPhoneNum().equals(phone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as containPhone: the argument is compared with phone numbers, not with entry ids.
     */
    public boolean containTempPhone(String id) {
        for (BasePickEntity entry : mPickList) {
            if (entry instanceof PickContact) {
                if (!TextUtils.isEmpty(((PickContact) entry).getPhoneNum())
                        && ((PickContact) entry).getPhoneNum().equals(id)) {
                    return true;
                }
            } else if (entry instanceof PickLocalContact) {
                if (!TextUtils.isEmpty(((PickLocalContact) entry).getPhoneNum())
                        && ((PickLocalContact) entry).getPhoneNum().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every given id must be among the picked ids, and an empty argument gives true. For example,
     * picked ids a and b with userIds [a] give true, and [a, c] give false.
     */
    public boolean containsAllUserIds(List<String> userIds) {
        List<String> ids = getAllPickedEntryIds();
        return ids.containsAll(userIds);
    }

    /**
     * PickContact entries match on their user id and PickLocalContact entries on their entry id;
     * other types are skipped, and null means no match.
     */
    public VcardItem getPhoneByUserId(String userId) {
        for (BasePickEntity entry : mPickList) {
            if (entry instanceof PickContact) {
                if (((PickContact) entry).getUserId().equals(userId)) {
                    return ((PickContact) entry).getPhone();
                }
            } else if (entry instanceof PickLocalContact) {
                if (entry.getId().equals(userId)) {
                    return ((PickLocalContact) entry).getPhone();
                }
            }
        }
        return null;
    }

    public BasePickEntity getEntryById(String id) {
        if (mPickList != null) {
            for (BasePickEntity entry : mPickList) {
                if (entry.getId().equals(id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry in list order whose number equals pnum; entries without a number are
     * never returned.
     */
    public BasePickEntity getEntryByPhone(String pnum) {
        if (mPickList != null) {
            for (BasePickEntity entry : mPickList) {
                if (entry instanceof PickLocalContact) {
                    if (!TextUtils.isEmpty(((PickLocalContact) entry).getPhoneNum())
                            && ((PickLocalContact) entry).getPhoneNum().equals(pnum)) {
                        return entry;
                    }
                } else if (entry instanceof PickContact) {
                    if (!TextUtils.isEmpty(((PickContact) entry).getPhoneNum())
                            && ((PickContact) entry).getPhoneNum().equals(pnum)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Updates the first entry with this id: PickContact takes the number and type directly,
     * PickLocalContact gets a new VcardItem, and other types or unknown ids are left unchanged.
     */
    public void changePhone(String id, String pnum, int type) {
        BasePickEntity entry = getEntryById(id);
        if (entry != null) {
            if (entry instanceof PickContact) {
                ((PickContact) entry).setPhone(pnum, type);
            } else if (entry instanceof PickLocalContact) {
                ((PickLocalContact) entry).setPhone(new VcardItem(pnum, type));
            }
        }
    }

    /**
     * Ids follow list order and may repeat after addAnyway; an empty or null list yields the
     * immutable empty list.
     */
    public List<String> getAllPickedEntryIds() {
        List<String> ids = null;
        if (mPickList != null && !mPickList.isEmpty()) {
            ids = new ArrayList<>();
            for (BasePickEntity en : mPickList) {
                ids.add(en.getId());
            }
        } else {
            ids = Collections.emptyList();
        }
        return ids;
    }


    public int getCount() {
        return mPickList == null ? 0 : mPickList.size();
    }

    /**
     * Counts entries whose flag equals the argument, so getCount(true) plus getCount(false) equals
     * getCount().
     */
    public int getCount(boolean editable) {
        int count = 0;
        if (mPickList != null) {
            for (BasePickEntity entry : mPickList) {
                if (entry.isEditable() == editable) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String toString() {
        return "mPickList=" + mPickList;
    }
}
