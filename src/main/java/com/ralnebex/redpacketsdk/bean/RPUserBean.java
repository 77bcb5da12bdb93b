/*
 * Holds a user's id, nickname, avatar URL and sort key, carries it between Android components as a
 * Parcel, and orders users by sort key with "#" placed after every other key. The Parcel
 * constructor reads the four strings in exactly the order writeToParcel writes them, so both must
 * change together or fields will land in the wrong members.
 */
package com.ralnebex.redpacketsdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class RPUserBean implements Parcelable, Comparator<RPUserBean> {

    public RPUserBean() {}

    /**
     * Reads fields in the same sequence writeToParcel writes them; Parcel strings carry no names,
     * so order alone decides which field gets which value.
     */
    protected RPUserBean(Parcel in) {
        userId = in.readString();
        userNickname = in.readString();
        userAvatar = in.readString();
        sortLetters = in.readString();
    }

    public static final Creator<RPUserBean> CREATOR = new Creator<RPUserBean>() {
        @Override
        public RPUserBean createFromParcel(Parcel in) {
            return new RPUserBean(in);
        }

        @Override
        public RPUserBean[] newArray(int size) {
            return new RPUserBean[size];
        }
    };

    public String userId;
    public String userNickname;
    public String userAvatar;
    public String sortLetters;

    @Override
    public int compare(RPUserBean lhs, RPUserBean rhs) {
        // Equal keys are checked first so that "#" against "#" gives 0. A null sortLetters on lhs
        // throws NullPointerException. For "B" against "#" the second branch returns -1, so "#"
        // sorts last; "A" against "B" falls to compareTo, which compares UTF-16 character by
        // character.
        if (lhs.sortLetters.equals(rhs.sortLetters)) {
            return 0;
        } else if (rhs.sortLetters.equals("#")) {
            return -1;
        } else if (lhs.sortLetters.equals("#")) {
            return 1;
        } else {
            return lhs.sortLetters.compareTo(rhs.sortLetters);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userNickname);
        dest.writeString(userAvatar);
        dest.writeString(sortLetters);
    }

    @Override
    public String toString() {
        return "RPUserBean{" +
                "userId='" + userId + '\'' +
                ", userName='" + userNickname + '\'' +
                ", userAvatar='" + userAvatar + '\'' +
                ", sortLetters='" + sortLetters + '\'' +
                '}';
    }
}
