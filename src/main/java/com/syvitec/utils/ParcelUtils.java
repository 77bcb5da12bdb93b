package com.syvitec.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel read and write pairs. The nullable variants write a presence flag (1 or 0) before the
 * value, so each read must be paired with the matching write.
 */
public class ParcelUtils {

    private static final int PRESENT = 1;
    private static final int ABSENT = 0;

    public static void writeNullableString(Parcel dest, String value) {
        if (value == null) {
            dest.writeInt(ABSENT);
        } else {
            dest.writeInt(PRESENT);
            dest.writeString(value);
        }
    }

    public static String readNullableString(Parcel in) {
        return in.readInt() == PRESENT ? in.readString() : null;
    }

    public static void writeNullableInt(Parcel dest, Integer value) {
        if (value == null) {
            dest.writeInt(ABSENT);
        } else {
            dest.writeInt(PRESENT);
            dest.writeInt(value);
        }
    }

    public static Integer readNullableInteger(Parcel in) {
        return in.readInt() == PRESENT ? Integer.valueOf(in.readInt()) : null;
    }

    public static void writeNullableParcelable(Parcel dest, Parcelable value) {
        if (value == null) {
            dest.writeInt(ABSENT);
        } else {
            dest.writeInt(PRESENT);
            dest.writeParcelable(value, 0);
        }
    }

    public static <T extends Parcelable> T readNullableParcelable(Parcel in, Class<T> clazz) {
        return in.readInt() == PRESENT ? in.<T>readParcelable(clazz.getClassLoader()) : null;
    }

    public static void writeString(Parcel dest, String value) {
        dest.writeString(value);
    }

    public static String readString(Parcel in) {
        return in.readString();
    }

    public static void writeInt(Parcel dest, int value) {
        dest.writeInt(value);
    }

    public static int readInt(Parcel in) {
        return in.readInt();
    }

    public static void writeLong(Parcel dest, long value) {
        dest.writeLong(value);
    }

    public static long readLong(Parcel in) {
        return in.readLong();
    }

    /**
     * Writes the parcelable with its class name; null is allowed.
     */
    public static void writeParcelable(Parcel dest, Parcelable value) {
        dest.writeParcelable(value, 0);
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, Class<T> clazz) {
        return in.<T>readParcelable(clazz.getClassLoader());
    }
}
