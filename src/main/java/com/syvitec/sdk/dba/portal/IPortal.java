/*
 * Declares a list entry that pairs a content object with a content category and a row id, and
 * ranks entries against one another. ContentCategory maps each category to a stored int and a
 * name.
 */
package com.syvitec.sdk.dba.portal;

public interface IPortal<CONTENT extends IPortalContent> extends Comparable<IPortal> {

    enum ContentCategory {
        UNKNOWN(0, "unknown"),
        CONVERSATION(1, "conversation"),
        FRIENDAPPLYMESSAGE(2, "friendapplymessage");

        private int value = 0;
        private String name = "unknown";

        ContentCategory(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Unknown ints, for example 7, fall back to UNKNOWN instead of failing, which is how
         * Portal reads a stored category back.
         */
        public static ContentCategory fromInt(int value) {
            for (ContentCategory contentCategory : ContentCategory.values()) {
                if (value == contentCategory.getValue()) {
                    return contentCategory;
                }
            }
            return ContentCategory.UNKNOWN;
        }

        public static ContentCategory fromName(String name) {
            for (ContentCategory contentCategory : ContentCategory.values()) {
                // Matching is exact and case-sensitive, and a null name throws
                // NullPointerException because equals is called on it.
                if (name.equals(contentCategory.getName())) {
                    return contentCategory;
                }
            }
            return ContentCategory.UNKNOWN;
        }
    }

    long getItemId();

    /**
     * 区别于内容自身的 getItemViewType(),结果中包含内容类别.
     */
    int getItemViewType();

    ContentCategory getContentCategory();

    CONTENT getContent();

}
