package com.syvitec.sdk.contact.vcard;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of one vCard field (the "meta" of an attribute): the field id, the tenement it
 * belongs to ("" for personal/system fields) and a list of key/value properties sent by the
 * server, e.g. dn (display name), showMode, category, editable, required, order.
 * Keys are unique: adding a key that is already present replaces its value.
 */
public class Meta implements Parcelable {

    public static final String KEY_DN = "dn";
    public static final String KEY_SHOW_MODE = "showMode";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_EDITABLE = "editable";
    public static final String KEY_REQUIRED = "required";
    public static final String KEY_ORDER = "order";

    public static final Creator<Meta> CREATOR = new Creator<Meta>() {
        @Override
        public Meta createFromParcel(Parcel source) {
            return new Meta(source);
        }

        @Override
        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };

    private String mId = "";
    private String mTid = "";
    private List<AttrKV> mAttrKVList = new ArrayList<>();

    public Meta(String id) {
        mId = id;
    }

    protected Meta(Parcel in) {
        mId = in.readString();
        mTid = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mAttrKVList.add(new AttrKV(in.readString(), in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTid);
        dest.writeInt(mAttrKVList.size());
        for (AttrKV kv : mAttrKVList) {
            dest.writeString(kv.getKey());
            dest.writeString(kv.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        mTid = tid;
    }

    public List<AttrKV> getAttrKVList() {
        return mAttrKVList;
    }

    /**
     * Adds a property, or replaces the value when the key is already present.
     */
    public void addAttr(String key, String value) {
        for (AttrKV kv : mAttrKVList) {
            if (kv.getKey().equals(key)) {
                kv.setValue(value);
                return;
            }
        }
        mAttrKVList.add(new AttrKV(key, value));
    }

    public void setAttr(String key, String value) {
        addAttr(key, value);
    }

    public boolean hasAttrKV(String key) {
        return getAttrValue(key) != null;
    }

    /**
     * @return the value of the key, or null when the key is absent
     */
    public String getAttrValue(String key) {
        for (AttrKV kv : mAttrKVList) {
            if (kv.getKey().equals(key)) {
                return kv.getValue();
            }
        }
        return null;
    }

    public String getDn() {
        String dn = getAttrValue(KEY_DN);
        return dn == null ? "" : dn;
    }

    public String getCategory() {
        String category = getAttrValue(KEY_CATEGORY);
        return category == null ? "" : category;
    }

    /**
     * An absent or unknown showMode counts as SHOW.
     */
    public ShowMode getShowMode() {
        String value = getAttrValue(KEY_SHOW_MODE);
        if (TextUtils.isEmpty(value)) {
            return ShowMode.SHOW;
        }
        try {
            return ShowMode.fromString(value);
        } catch (EnumConstantNotPresentException e) {
            return ShowMode.SHOW;
        }
    }

    public boolean isEditable() {
        return Boolean.parseBoolean(getAttrValue(KEY_EDITABLE));
    }

    public boolean isRequired() {
        return Boolean.parseBoolean(getAttrValue(KEY_REQUIRED));
    }

    /**
     * @return the display order, 0 when absent or not a number
     */
    public int getOrder() {
        String order = getAttrValue(KEY_ORDER);
        if (!TextUtils.isEmpty(order)) {
            try {
                return Integer.parseInt(order.trim());
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Meta{id=" + mId + ", tid=" + mTid + ", attrs=" + mAttrKVList + '}';
    }

    /**
     * One property of a meta.
     */
    public static class AttrKV {
        private String mKey;
        private String mValue;

        public AttrKV(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mKey + "=" + mValue;
        }
    }
}
