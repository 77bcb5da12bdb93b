/*
 * Gathers the string keys and path segments used to build and read query parameters, plus an enum
 * that converts operation codes and names in both directions. The top-level keys are common, and
 * each nested final class holds the keys of one area. MethodType gives each operation a number and
 * a lowercase name. Its fromInt and fromName methods scan values() in declaration order and fall
 * back to UNKNOWN when nothing matches.
 */
package com.syvitec.sdk.constant;

public class QueryParamConstant {
    public static final String KEY_METHOD = "method";
    public static final String KEY_BATCH = "batch";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_THUMBNAIL = "thumbnail";
    /**
     * Ascending and descending order are two separate keys, not two values of a single sort key.
     */
    public static final String KEY_ASC = "asc";
    public static final String KEY_DESC = "desc";
    public static final String KEY_BEGIN_ROW_ID = "begin_row_id";
    public static final String KEY_ROW_COUNT = "row_count";
    public static final String KEY_ROW_ID = "row_id";
    public static final String KEY_AFFECTED_ROWS_COUNT = "affected_rows_count";

    public final static class VcardQPConstant{
        /**
         * PATH_AVATAR and KEY_AVATAR hold the same literal, one as a path segment and one as a
         * key, so editing only one makes them differ.
         */
        public static final String PATH_AVATAR = "avatar";
        public final static String KEY_JID = "jid";
        public final static String KEY_NAME = "nickname";
        public final static String KEY_AVATAR = "avatar";
    }

    public final static class DepartmentQPConstant{
        public final static String KEY_ID = "gid";
        public final static String KEY_IDS = "gids";
        public final static String PATH_VERSION = "version";
    }

    public final static class TenementQPConstant{
        public final static String KEY_TENEMENT_ID = "tenement_id";
        public final static String PATH_UPDATE_FINISHED = "update_finished";
        public final static String PATH_MAJOR= "major";
    }

    public final static class PortalQPConstant{
        public final static String KEY_PORTAL_CONTENT_CATEGORY = "portal_content_category";
        public final static String KEY_PORTAL_CONTENT_ID = "portal_content_id";
        public final static String KEY_PORTAL_CONTENT_CATEGORY_NAME = "portal_content_category_name";
    }

    public final static class TopContactQPConstant{
        public final static String KEY_TOP_CONTACT_JID = "top_contact_jid";
    }

    public final static class AppAgentQPConstant{
        public final static String KEY_APPAGENT_JID = "appagent_jid";
    }

    public final static class PublicAccountQPConstant{
        public final static String KEY_PUBLICACCOUNT_JID = "publicaccount_jid";
    }

    public final static class ChatRoomQPConstant{
        public final static String KEY_CHATROOM_JID = "chatroom_jid";
    }

    public final static class FriendApplyMessageQPConstant{
        public final static String KEY_APPLY_ID = "apply_id";
    }

    public final static class ConversationQPConstant{
        public final static String KEY_CONVERSATION_ID = "conversation_id";
    }

    public final static class MessageQPConstant{
        public final static String KEY_TO = "to";
        public final static String KEY_FROM = "from";
        public final static String KEY_CHAT_WITH ="chat_with";
        public final static String KEY_MESSAGE_ID = "message_id";
        public final static String KEY_LAST_MESSAGE_FLAG ="last_message_flag";
        public final static String KEY_MESSAGE_DIRECTION ="message_direction";
        public final static String KEY_MESSAGE_STATUS ="message_status";
        public final static String PATH_UNREAD_NUM = "unread_num";
    }
    /**
     * Codes 0 to 3 are contiguous, and UNKNOWN takes -1, so no real operation shares its code.
     */
    public enum MethodType {
        UNKNOWN(-1,"unknown"),
        ADD(0,"add"),
        DELETE(1,"delete"),
        QUERY(2,"query"),
        UPDATE(3,"update");

        /**
         * These initial values never survive, because every constant passes both constructor
         * arguments.
         */
        private int mValue = -1;
        private String mName = "unknown";
        private MethodType(int value,String name) {
            this.mValue = value;
            this.mName = name;
        }

        public int getValue () {
            return mValue;
        }
        public String getName () {
            return mName;
        }

        /**
         * Compares codes across all constants, so fromInt(2) returns QUERY and fromInt(7) finds no
         * match and returns UNKNOWN; fromInt(-1) also gives UNKNOWN, by a real match.
         */
        public static MethodType fromInt(int value) {
            for (MethodType type:MethodType.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        /**
         * Matching ignores case, so fromName("Update") returns UPDATE and an unrecognised name
         * returns UNKNOWN; a null name throws NullPointerException because equalsIgnoreCase is
         * called on it.
         */
        public static MethodType fromName(String name) {
            for (MethodType type:MethodType.values()) {
                if (name.equalsIgnoreCase(type.getName())) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        /**
         * Shows both code and name, as MethodType{mValue=1, mName='delete'}, in place of the
         * default enum output DELETE.
         */
        @Override
        public String toString() {
            return "MethodType{" +
                    "mValue=" + mValue +
                    ", mName='" + mName + '\'' +
                    '}';
        }
    }

    public static final String TAG = "QueryParamConstant";

}
