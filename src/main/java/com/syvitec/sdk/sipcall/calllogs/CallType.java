/*
 * Lists call-log outcomes, each tied to a fixed int value from 1 to 7 that fromInt maps back.
 * Parceling uses the ordinal instead.
 */
package com.syvitec.sdk.sipcall.calllogs;

import android.os.Parcel;
import android.os.Parcelable;

public enum CallType implements Parcelable{

    TYPE_CALL_OUT(1),
    TYPE_CALL_IN(2),
    TYPE_CALL_ANSWER(3),
    TYPE_CALL_MISS(4),
    TYPE_OTHER_ANSWER(5),
    TYPE_CALL_CANCEL(6),
    TYPE_REJECT_BY_CALLEE(7);

    int value;

    private CallType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant. A value with no match, such as 0 or 8, throws
     * EnumConstantNotPresentException rather than returning null.
     */
    public static CallType fromInt(int value) {
        for (CallType type : CallType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new EnumConstantNotPresentException(CallType.class, String.valueOf(value));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not value: TYPE_CALL_OUT goes out as 0 though its value is 1, so
        // parceled ints must not be passed to fromInt.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<CallType> CREATOR = new Parcelable.Creator<CallType>() {

        @Override
        public CallType createFromParcel(Parcel source) {
            // Indexes values() by the ordinal, so reordering or inserting constants changes what
            // an existing parcel decodes to.
            return CallType.values()[source.readInt()];
        }

        @Override
        public CallType[] newArray(int size) {
            return new CallType[size];
        }
    };
}
