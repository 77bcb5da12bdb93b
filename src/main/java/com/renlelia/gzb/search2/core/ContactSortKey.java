/*
 * Gives contacts a total order for sorting: by id, then by name, then by pinyin, with both strings
 * compared ignoring case and a null string placed after any non-null one. compareTo casts its
 * argument, so comparing with anything but a ContactSortKey throws ClassCastException, while
 * equals and hashCode combine the same three fields.
 */
package com.renlelia.gzb.search2.core;

import android.support.annotation.NonNull;

public class ContactSortKey implements Comparable<Object> {

    @Override
    public int compareTo(@NonNull Object another) {
        return compareKeys(ContactSortKey.class.cast(another));
    }

    private Long id;
    private String name;
    private String pinyin;

    /**
     * The id is boxed here, so every instance built through this constructor holds a non-null id.
     */
    public ContactSortKey(long id, String name, String pinyin) {
        this.id = Long.valueOf(id);
        this.name = name;
        this.pinyin = pinyin;
    }

    private int compareNullableLongs(Long o1, Long o2) {
        return (o1 == null && o2 != null) ? 1 : ((o1 != null && o2 == null) ? -1
                : o1.compareTo(o2));

    }

    private int compareNullableStrings(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return 0;
        } else if (s1 == null) {
            return 1;
        } else if (s2 == null) {
            return -1;
        } else {
            return s1.compareToIgnoreCase(s2);
        }
    }

    /**
     * Each later field only breaks a tie left by the earlier ones: for keys (5, "li", "l") and (5,
     * "Li", "x") the ids tie, the names tie ignoring case, and "l" before "x" gives a negative
     * result. A null argument returns -1, so this key sorts first.
     */
    public int compareKeys(@NonNull ContactSortKey another) {
        if (another == null) {
            return -1;
        } else {
            int order = compareNullableLongs(this.id, another.id);

            if (order == 0) {
                order = compareNullableStrings(this.name, another.name);
            }

            if (order == 0) {
                order = compareNullableStrings(this.pinyin, another.pinyin);
            }

            return order;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ContactSortKey)) {
            return false;
        } else {
            ContactSortKey other = ContactSortKey.class.cast(o);
            return (this.id != null ? this.id.equals(other.id)
                    : other.id == null)
                    && (this.name != null ? this.name.equals(other.name)
                    : other.name == null)
                    && (this.pinyin != null ? this.pinyin
                    .equals(other.pinyin) : other.pinyin == null);
        }
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (pinyin != null ? pinyin.hashCode() : 0);
        return result;
    }

}
