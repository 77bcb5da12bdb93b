/*
 * Pick entry holding a Type tag and an optional id, which the chat room, contact and department
 * entries build on. It parcels the id first and then the type ordinal, with -1 standing for a null
 * type. Each subclass calls super.writeToParcel and super(in) before handling its own fields, so
 * the base fields always come first in the parcel.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.dba.BaseEntity;

import java.util.Locale;

public class BasePickEntity extends BaseEntity implements Parcelable, IEditable {

    public static final Creator<BasePickEntity> CREATOR = new Creator<BasePickEntity>() {
        @Override
        public BasePickEntity createFromParcel(Parcel in) {
            return new BasePickEntity(in);
        }

        @Override
        public BasePickEntity[] newArray(int size) {
            return new BasePickEntity[size];
        }
    };

    public enum Type {
        depart,
        user,
        localContact,
        chatroom,
        publicAccount,
        visitor;

        /**
         * Matches names ignoring case, so "USER" returns user. If the loop finds nothing, the
         * valueOf fallback throws IllegalArgumentException, so "foo" fails. A null input reaches
         * s.toLowerCase and throws NullPointerException.
         */
        public static Type fromString(String s) {
            // Case-insensitive match, so camel-case names like localContact are found too
            for (Type t : Type.values()) {
                if (t.name().equalsIgnoreCase(s)) {
                    return t;
                }
            }
            return Type.valueOf(s.toLowerCase(Locale.US));
        }
    }

    private String id;
    private final Type type;

    public BasePickEntity(Type type) {
        this.type = type;
    }

    public BasePickEntity(Type type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getId() {
        // Callers get "" instead of null when no id was set.
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void setEditable(boolean mEditable) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // The ordinal depends on the order of the enum constants: chatroom is written as 3.
        // Reordering the constants changes what the reading constructor rebuilds from these
        // numbers.
        dest.writeInt(this.type == null ? -1 : type.ordinal());
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. -1 becomes a null type, and any
     * other value indexes Type.values().
     */
    protected BasePickEntity(Parcel in) {
        this.id = in.readString();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
    }

    @Override
    public String toString() {
        return "BasePickEntity{" + "id='" + id + '\'' + ", type=" + type + '}';
    }
}
