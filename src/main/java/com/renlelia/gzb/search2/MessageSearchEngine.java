/*
 * Runs a keyword search over locally stored chat messages and feeds the hits into a
 * SearchResultStore supplied by the caller. search opens one transaction on the app database. For
 * each supported message class in the configured set, it runs a SQL LIKE query on that class's
 * table joined with baseMessage, optionally limited to one conversation. Each matching row gets a
 * conversation name and icon from per-instance caches of chat rooms, vcards, public accounts and
 * app agents, and is wrapped in a MessageSearchResult keyed by message id. Rows whose conversation
 * cannot be resolved are dropped, and each table's hits are added to the store under that table's
 * category.
 */
package com.renlelia.gzb.search2;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.chatmessage.RichContentMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.AppAgent;
import com.renlelia.gzb.search2.core.LongPairKey;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;
import com.joanzapata.utils.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds an optional conversation filter and the set of message classes to search. The four lookup
 * caches fill lazily during search and are never cleared here, so an engine reused for several
 * searches keeps serving earlier lookups, including null ones.
 */
public class MessageSearchEngine implements SearchingEngine {

    /**
     * One search hit. The message id is the item key and the matched column text is its source.
     * The extra fields carry the data needed to show the hit: the conversation's display name and
     * icon, the conversation and sender ids, the timestamp, the message type and file details.
     */
    public static class MessageSearchResult extends SearchItem<String, LongPairKey> {

        /**
         * For text, rich-content, multi-content and function hits this is the conversation's
         * display name, and for file hits it is the file name. It is null when the conversation
         * type is none of those the search methods resolve.
         */
        private CharSequence name;
        private String iconUrl;
        /**
         * Conversation the message belongs to, parsed from baseMessage.chat_with.
         */
        private GzbId chatWithId;
        private BaseMessage.MessageType messageType;
        /**
         * Set only for chat-room hits; null for every other conversation type.
         */
        private GzbId senderId;
        /**
         * Only the file search supplies a direction; other hits leave it null.
         */
        private BaseMessage.MessageDirection direction;
        /**
         * timestamp comes from baseMessage.timestamp. fileSize is non-zero only for file hits,
         * because the other searches pass 0.
         */
        private long timestamp, fileSize;
        /**
         * Only the file search reads this from is_sync; every other search passes false.
         */
        private boolean synced;
        /**
         * Neither is set anywhere in this class; they stay null until a caller sets them.
         */
        private String snippet, highlight;

        /**
         * Delegates to the full constructor with a null direction; msgId becomes the item key.
         */
        public MessageSearchResult(CharSequence name, String iconUrl, GzbId chatWithId, long timestamp,
                                   BaseMessage.MessageType messageType, boolean synced, GzbId senderId, long fileSize,
                                   Object msgId, String source, LongPairKey sort, SearchCategory category, CharSequence keyword) {
            this(name, iconUrl, chatWithId, timestamp, messageType, synced, senderId, null, fileSize, msgId, source,
                    sort, category, keyword);
        }

        public MessageSearchResult(CharSequence name, String iconUrl, GzbId chatWithId, long timestamp,
                                   BaseMessage.MessageType messageType, boolean synced, GzbId senderId, BaseMessage.MessageDirection direction, long fileSize,
                                   Object key, String source, LongPairKey sort, SearchCategory category, CharSequence keyword) {
            // SearchItem holds key, source, sort, category and keyword; this class adds only
            // display data.
            super(key, source, sort, category, keyword);
            this.name = name;
            this.iconUrl = iconUrl;
            this.chatWithId = chatWithId;
            this.timestamp = timestamp;
            this.messageType = messageType;
            this.synced = synced;
            this.senderId = senderId;
            this.fileSize = fileSize;
            this.direction = direction;
        }

        /**
         * Presentation strings for the hit, kept alongside the match data.
         */
        public String getHighlight() {
            return highlight;
        }

        public void setHighlight(String highlight) {
            this.highlight = highlight;
        }

        public String getSnippet() {
            return snippet;
        }

        public void setSnippet(String snippet) {
            this.snippet = snippet;
        }

        public CharSequence getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public GzbId getChatWithId() {
            return chatWithId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public BaseMessage.MessageType getMessageType() {
            return messageType;
        }

        public GzbId getSenderId() {
            return senderId;
        }

        public BaseMessage.MessageDirection getDirection() {
            return direction;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    /**
     * When non-null, every query joins only baseMessage rows whose chat_with equals this id's jid.
     * When null, all conversations are searched.
     */
    private final GzbId chatWith;
    /**
     * Membership of TextMessage, RichContentMessage, FileMessage, MultiContentMessage and
     * FunctionMessage decides which tables are queried. Other classes in the set are ignored, and
     * a null set makes search return without doing anything.
     */
    private final Set<Class<? extends BaseMessage>> messageTypes;
    /**
     * Each cache is keyed by GzbJid.getJid of the conversation id and created on first use.
     */
    private Map<String, ChatRoom> chatRoomCache;
    private Map<String, Vcard> vcardCache;
    private Map<String, PublicAccount> publicAccountCache;
    private Map<String, AppAgent> appAgentCache;

    /**
     * Searches all five supported message classes across all conversations.
     */
    public MessageSearchEngine() {
        this(defaultMessageTypes(), null);
    }

    /**
     * Returns a new mutable HashSet on each call, so engines never share one default set.
     */
    private static Set<Class<? extends BaseMessage>> defaultMessageTypes() {
        Set<Class<? extends BaseMessage>> set = new HashSet<Class<? extends BaseMessage>>();
        set.clear();
        set.add(TextMessage.class);
        set.add(RichContentMessage.class);
        set.add(FileMessage.class);
        set.add(MultiContentMessage.class);
        set.add(FunctionMessage.class);
        return set;
    }

    /**
     * Searches only the given classes, across all conversations.
     */
    public MessageSearchEngine(Set<Class<? extends BaseMessage>> messageTypes) {
        this(messageTypes, null);
    }

    /**
     * Searches all five supported classes, but only inside the given conversation.
     */
    public MessageSearchEngine(GzbId chatWith) {
        this(defaultMessageTypes(), chatWith);
    }

    /**
     * The set is stored as given, not copied, so later changes by the caller affect later
     * searches.
     */
    public MessageSearchEngine(Set<Class<? extends BaseMessage>> messageTypes, GzbId chatWith) {
        this.messageTypes = messageTypes;
        this.chatWith = chatWith;
    }

    /**
     * Returns the same store it was given, with hits added. On an empty key, a null store, a null
     * type set or a missing or closed database, it returns at once without adding anything.
     * Example: the key "report" on a default engine runs five queries and may add items under
     * CONTENT, NAME and TITLE.
     */
    @Override
    public SearchResultStore search(CharSequence key, SearchResultStore store) {
        // Fetched before the guard because the open-state check needs it.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (TextUtils.isEmpty(key) || store == null || messageTypes == null || db == null || !db.isOpen()) {
            return store;
        }

        try {
            // All queries run inside one transaction, which is marked successful only if every
            // enabled table search finished without throwing.
            DBHelper.beginTransaction();

            // Tables are searched in this order: text, rich content, file, multi-content,
            // function. Each method hands its results to the store when it finishes, so if a later
            // search throws, hits from earlier tables stay in the store.
            if (messageTypes.contains(TextMessage.class))
                searchTextMessages(db, key, store);

            if (messageTypes.contains(RichContentMessage.class))
                searchRichContentMessages(db, key, store);

            if (messageTypes.contains(FileMessage.class))
                searchFileMessages(db, key, store);

            if (messageTypes.contains(MultiContentMessage.class))
                searchMultiContentMessages(db, key, store);

            if (messageTypes.contains(FunctionMessage.class))
                searchFunctionMessages(db, key, store);

            DBHelper.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.e("MessageSE", "", e);
        } finally {
            // endTransaction has its own guard, so a failure there is logged instead of escaping
            // search.
            try {
                DBHelper.endTransaction();
            } catch (Throwable e) {
                Logger.e("MessageSE", "", e);
            }
        }

        return store;
    }

    /**
     * Returns the chat room for a group id, fetched without its member list. containsKey decides a
     * hit rather than a null check, so a null result is cached too and a missing room is looked up
     * only once per engine.
     */
    private ChatRoom getChatRoom(GzbId groupId) {
        ChatRoom chatRoom;

        if (chatRoomCache == null)
            chatRoomCache = new HashMap<String, ChatRoom>();

        if (chatRoomCache.containsKey(GzbJid.getJid(groupId))) {
            chatRoom = chatRoomCache.get(GzbJid.getJid(groupId));
        } else {
            chatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomWithoutMembersById(groupId);
            chatRoomCache.put(GzbJid.getJid(groupId), chatRoom);
        }

        return chatRoom;
    }

    /**
     * Same caching pattern as getChatRoom, for a user's vcard read from the local database.
     */
    private Vcard getVcard(GzbId userId) {
        Vcard vcard;

        if (vcardCache == null)
            vcardCache = new HashMap<String, Vcard>();

        if (vcardCache.containsKey(GzbJid.getJid(userId))) {
            vcard = vcardCache.get(GzbJid.getJid(userId));
        } else {
            // The lookup uses the raw id and its type, not the jid string that serves as the cache
            // key.
            vcard = GzbIMClient.getInstance().contactModule().getSimpleVcardFromDB(userId.getId(), userId.getGzbIdType());
            vcardCache.put(GzbJid.getJid(userId), vcard);
        }

        return vcard;
    }

    /**
     * Same caching pattern, for a public account looked up by its id.
     */
    private PublicAccount getPublicAccount(GzbId gzbId) {
        PublicAccount publicAccount;
        if (publicAccountCache == null)
            publicAccountCache = new HashMap<String, PublicAccount>();
        if (publicAccountCache.containsKey(GzbJid.getJid(gzbId))) {
            publicAccount = publicAccountCache.get(GzbJid.getJid(gzbId));
        } else {
            publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(gzbId);
            publicAccountCache.put(GzbJid.getJid(gzbId), publicAccount);
        }

        return publicAccount;
    }

    /**
     * Same caching pattern, for a web-app agent looked up by its id.
     */
    private AppAgent getAppAgent(GzbId gzbId) {
        AppAgent appAgent;
        if (appAgentCache == null)
            appAgentCache = new HashMap<String, AppAgent>();
        if (appAgentCache.containsKey(GzbJid.getJid(gzbId))) {
            appAgent = appAgentCache.get(GzbJid.getJid(gzbId));
        } else {
            appAgent = GzbIMClient.getInstance().appAgentModule().getAppAgentBy(gzbId);
            appAgentCache.put(GzbJid.getJid(gzbId), appAgent);
        }

        return appAgent;
    }

    /**
     * Finds text messages whose body contains the key and adds them to the store under CONTENT.
     * The other four search methods follow the same steps with a different table, column and
     * category, and with small differences in how the conversation is resolved.
     */
    private void searchTextMessages(SQLiteDatabase db, CharSequence key, SearchResultStore store) {
        // Search in TextMessage table
        List<SearchItem> items = new LinkedList<SearchItem>();
        // Strings.format fills the {CHATWITH} and {KEYWORD} placeholders. Single quotes in the key
        // are doubled so they stay inside the SQL literal; for example, it's becomes it''s. U+2005
        // is declared as the LIKE escape and placed before the first keyword character, so that
        // character matches literally even when it is % or _. Rows come newest first, capped at
        // 2000.
        Cursor cursor = db.rawQuery(chatWith != null
                ? Strings.format("SELECT\n" +
                "\ttextMessage.msg_id,\n" +
                "\ttextMessage.body,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\ttextMessage\n" +
                "JOIN baseMessage ON textMessage.msg_id = baseMessage.msg_id\n" +
                "AND baseMessage.chat_with = '{CHATWITH}'\n" +
                "WHERE\n" +
                "\ttextMessage.body LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("CHATWITH", GzbJid.getJid(chatWith))
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build()
                : Strings.format("SELECT\n" +
                "\ttextMessage.msg_id,\n" +
                "\ttextMessage.body,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\ttextMessage\n" +
                "JOIN baseMessage ON textMessage.msg_id = baseMessage.msg_id\n" +
                "WHERE\n" +
                "\ttextMessage.body LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build(), null);
        // The cursor is closed only inside this branch, after the loop. A null cursor yields an
        // empty list, which is still handed to the store.
        if (cursor != null && !cursor.isClosed()) {
            // On an empty result isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("tp"));
                // Never null here, because a NULL body cannot satisfy the LIKE condition.
                String body = cursor.getString(cursor.getColumnIndex("body"));
                // Position of the first case-insensitive match, used as the first half of the sort
                // key. Example: the body "Weekly Report" and the key "report" give 7.
                int top = TextUtils.indexOf(body.toLowerCase(), key.toString().toLowerCase());
                // A row that the SQL matched but Java's indexOf cannot find gets the largest int
                // as its position instead of -1.
                if (top == -1)
                    top = Integer.MAX_VALUE;

                CharSequence name = null;
                String iconUrl = null;

                // This local shadows the chatWith field. From here on it is the row's own
                // conversation, not the engine's filter.
                GzbId chatWith = new GzbId(cursor.getString(cursor.getColumnIndex("chat_with")));
                GzbId senderId = null;
                // The display name and icon are resolved by conversation type. Any other type
                // keeps a null name and icon, and the row is still kept.
                if (GzbIdType.PRIVATE.equals(chatWith.getGzbIdType()) || GzbIdType.VISITOR.equals(chatWith.getGzbIdType())) {
                    Vcard vcard = getVcard(chatWith);
                    if (vcard == null) {
                        // Rows whose conversation cannot be resolved are skipped. The cursor must
                        // advance before continue, or the loop would revisit the same row forever.
                        cursor.moveToNext();
                        continue;
                    }
                    name = vcard.getNickName();
                    iconUrl = vcard.getAvatarUrl();
                } else if (GzbIdType.CHATROOM.equals(chatWith.getGzbIdType())) {
                    ChatRoom chatRoom = getChatRoom(chatWith);
                    if (chatRoom == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = chatRoom.getSubject();
                    iconUrl = chatRoom.getAvatarUrl();

                    // Only chat-room hits record a sender; a row with an empty sender_jid is
                    // attributed to the current user's jid.
                    String senderIdStr = cursor.getString(cursor.getColumnIndex("sender_jid"));
                    if (TextUtils.isEmpty(senderIdStr)) {
                        senderIdStr = GzbIMClient.getInstance().getCurrentUserJid();
                    }
                    senderId = new GzbId(senderIdStr);
                } else if (GzbIdType.PUBLIC.equals(chatWith.getGzbIdType())) {
                    PublicAccount publicAccount = getPublicAccount(chatWith);
                    if (publicAccount == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = publicAccount.getName();
                    iconUrl = publicAccount.getIconUrl();
                } else if (GzbIdType.WEB_APP.equals(chatWith.getGzbIdType())) {
                    AppAgent appAgent = getAppAgent(chatWith);
                    if (appAgent == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = appAgent.getName();
                    iconUrl = appAgent.getIconUrl();
                }

                // msgId is the item key and the matched body is its source. The sort key pairs the
                // match position with the timestamp, so two hits at position 7 differ only by
                // time.
                SearchItem item = new MessageSearchResult(name, iconUrl, chatWith, timestamp,
                        BaseMessage.MessageType.TEXT, false, senderId, 0, msgId, body, new LongPairKey(top, timestamp),
                        SearchCategory.CONTENT, key);

                items.add(item);

                cursor.moveToNext();
            }

            cursor.close();
        }

        // Called even when no rows matched, with an empty list.
        store.addResults(SearchCategory.CONTENT, items);
    }

    /**
     * Same flow as searchTextMessages over richTextMessage.plain_text, producing RICH_CONTENT
     * items under CONTENT.
     */
    private void searchRichContentMessages(SQLiteDatabase db, CharSequence key, SearchResultStore store) {
        // Search in RichTextMessage table
        List<SearchItem> items = new LinkedList<SearchItem>();
        Cursor cursor = db.rawQuery(chatWith != null
                ? Strings.format("SELECT\n" +
                "\trichTextMessage.msg_id,\n" +
                "\trichTextMessage.plain_text,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\trichTextMessage\n" +
                "JOIN baseMessage ON richTextMessage.msg_id = baseMessage.msg_id\n" +
                "AND baseMessage.chat_with = '{CHATWITH}'\n" +
                "WHERE\n" +
                "\trichTextMessage.plain_text LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("CHATWITH", GzbJid.getJid(chatWith))
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build()
                : Strings.format("SELECT\n" +
                "\trichTextMessage.msg_id,\n" +
                "\trichTextMessage.plain_text,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\trichTextMessage\n" +
                "JOIN baseMessage ON richTextMessage.msg_id = baseMessage.msg_id\n" +
                "WHERE\n" +
                "\trichTextMessage.plain_text LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build(), null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("tp"));
                // The plain_text column is both the matched text and the item's source.
                String body = cursor.getString(cursor.getColumnIndex("plain_text"));
                int top = TextUtils.indexOf(body.toLowerCase(), key.toString().toLowerCase());
                if (top == -1)
                    top = Integer.MAX_VALUE;

                CharSequence name = null;
                String iconUrl = null;

                GzbId chatWith = new GzbId(cursor.getString(cursor.getColumnIndex("chat_with")));
                GzbId senderId = null;
                if (GzbIdType.PRIVATE.equals(chatWith.getGzbIdType()) || GzbIdType.VISITOR.equals(chatWith.getGzbIdType())) {
                    Vcard vcard = getVcard(chatWith);
                    if (vcard == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = vcard.getNickName();
                    iconUrl = vcard.getAvatarUrl();
                } else if (GzbIdType.CHATROOM.equals(chatWith.getGzbIdType())) {
                    ChatRoom chatRoom = getChatRoom(chatWith);
                    if (chatRoom == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = chatRoom.getSubject();
                    iconUrl = chatRoom.getAvatarUrl();

                    String senderIdStr = cursor.getString(cursor.getColumnIndex("sender_jid"));
                    if (TextUtils.isEmpty(senderIdStr)) {
                        senderIdStr = GzbIMClient.getInstance().getCurrentUserJid();
                    }
                    senderId = new GzbId(senderIdStr);
                } else if (GzbIdType.PUBLIC.equals(chatWith.getGzbIdType())) {
                    PublicAccount publicAccount = getPublicAccount(chatWith);
                    if (publicAccount == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = publicAccount.getName();
                    iconUrl = publicAccount.getIconUrl();
                } else if (GzbIdType.WEB_APP.equals(chatWith.getGzbIdType())) {
                    AppAgent appAgent = getAppAgent(chatWith);
                    if (appAgent == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = appAgent.getName();
                    iconUrl = appAgent.getIconUrl();
                }

                SearchItem item = new MessageSearchResult(name, iconUrl, chatWith, timestamp,
                        BaseMessage.MessageType.RICH_CONTENT, false, senderId, 0, msgId, body, new LongPairKey(top, timestamp),
                        SearchCategory.CONTENT, key);

                items.add(item);

                cursor.moveToNext();
            }

            cursor.close();
        }

        store.addResults(SearchCategory.CONTENT, items);
    }

    /**
     * Matches file names instead of message text and adds the hits under NAME. Unlike the text
     * searches, it also reads the message direction, file size and sync flag, and uses the file
     * name as the result's display name.
     */
    private void searchFileMessages(SQLiteDatabase db, CharSequence key, SearchResultStore store) {
        // Search in FileMessage table
        List<SearchItem> items = new LinkedList<SearchItem>();
        Cursor cursor = db.rawQuery(chatWith != null
                ? Strings.format("SELECT\n" +
                "\tfileMessage.msg_id,\n" +
                "\tfileMessage.file_name,\n" +
                "\tfileMessage.file_size,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.direction,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\tfileMessage\n" +
                "JOIN baseMessage ON fileMessage.msg_id = baseMessage.msg_id\n" +
                "AND baseMessage.chat_with = '{CHATWITH}'\n" +
                "WHERE\n" +
                "\tfileMessage.file_name LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("CHATWITH", GzbJid.getJid(chatWith))
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build()
                : Strings.format("SELECT\n" +
                "\tfileMessage.msg_id,\n" +
                "\tfileMessage.file_name,\n" +
                "\tfileMessage.file_size,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.direction,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\tfileMessage\n" +
                "JOIN baseMessage ON fileMessage.msg_id = baseMessage.msg_id\n" +
                "WHERE\n" +
                "\tfileMessage.file_name LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build(), null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                // The direction is decoded from baseMessage.direction with
                // MessageDirection.fromInt.
                BaseMessage.MessageDirection direction = BaseMessage.MessageDirection.fromInt(cursor.getInt(cursor
                        .getColumnIndex("direction")));
                long timestamp = cursor.getLong(cursor.getColumnIndex("tp"));
                String body = cursor.getString(cursor.getColumnIndex("file_name"));
                int top = TextUtils.indexOf(body.toLowerCase(), key.toString().toLowerCase());
                if (top == -1)
                    top = Integer.MAX_VALUE;

                // No name is resolved here; the file name passed below serves as the display name.
                String iconUrl = null;

                GzbId chatWith = new GzbId(cursor.getString(cursor.getColumnIndex("chat_with")));
                GzbId senderId = null;
                // In this method only PRIVATE ids go to the vcard lookup; a VISITOR id falls
                // through with a null icon.
                if (GzbIdType.PRIVATE.equals(chatWith.getGzbIdType())) {
                    Vcard vcard = getVcard(chatWith);
                    if (vcard == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    iconUrl = vcard.getAvatarUrl();
                } else if (GzbIdType.CHATROOM.equals(chatWith.getGzbIdType())) {
                    ChatRoom chatRoom = getChatRoom(chatWith);
                    if (chatRoom == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    iconUrl = chatRoom.getAvatarUrl();

                    String senderIdStr = cursor.getString(cursor.getColumnIndex("sender_jid"));
                    if (TextUtils.isEmpty(senderIdStr)) {
                        senderIdStr = GzbIMClient.getInstance().getCurrentUserJid();
                    }
                    senderId = new GzbId(senderIdStr);
                } else if (GzbIdType.PUBLIC.equals(chatWith.getGzbIdType())) {
                    PublicAccount publicAccount = getPublicAccount(chatWith);
                    if (publicAccount == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    iconUrl = publicAccount.getIconUrl();
                } else if (GzbIdType.WEB_APP.equals(chatWith.getGzbIdType())) {
                    AppAgent appAgent = getAppAgent(chatWith);
                    if (appAgent == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    iconUrl = appAgent.getIconUrl();
                }

                // Read after the conversation checks, so skipped rows never touch these columns.
                long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                // Any non-zero is_sync value counts as synced.
                boolean synced = cursor.getInt(cursor.getColumnIndex("is_sync")) != 0;
                // The file name is both the display name and the source, and the category is NAME
                // rather than CONTENT.
                SearchItem item = new MessageSearchResult(body, iconUrl, chatWith, timestamp,
                        BaseMessage.MessageType.FILE, synced, senderId, direction, fileSize, msgId, body, new LongPairKey(top,
                        timestamp), SearchCategory.NAME, key);

                items.add(item);

                cursor.moveToNext();
            }

            cursor.close();
        }

        store.addResults(SearchCategory.NAME, items);
    }

    /**
     * Same flow as searchTextMessages over multiContentMessage.title, producing MULTI_CONTENT
     * items under TITLE. As in the file search, only PRIVATE ids get a vcard lookup.
     */
    private void searchMultiContentMessages(SQLiteDatabase db, CharSequence key, SearchResultStore store) {
        // Search in MultiContentMessage table
        List<SearchItem> items = new LinkedList<SearchItem>();
        Cursor cursor = db.rawQuery(chatWith != null
                ? Strings.format("SELECT\n" +
                "\tmultiContentMessage.msg_id,\n" +
                "\tmultiContentMessage.title,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\tmultiContentMessage\n" +
                "JOIN baseMessage ON multiContentMessage.msg_id = baseMessage.msg_id\n" +
                "AND baseMessage.chat_with = '{CHATWITH}'\n" +
                "WHERE\n" +
                "\tmultiContentMessage.title LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("CHATWITH", GzbJid.getJid(chatWith))
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build()
                : Strings.format("SELECT\n" +
                "\tmultiContentMessage.msg_id,\n" +
                "\tmultiContentMessage.title,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\tmultiContentMessage\n" +
                "JOIN baseMessage ON multiContentMessage.msg_id = baseMessage.msg_id\n" +
                "WHERE\n" +
                "\tmultiContentMessage.title LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build(), null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("tp"));
                // The title is the matched text and the item's source.
                String body = cursor.getString(cursor.getColumnIndex("title"));
                int top = TextUtils.indexOf(body.toLowerCase(), key.toString().toLowerCase());
                if (top == -1)
                    top = Integer.MAX_VALUE;

                CharSequence name = null;
                String iconUrl = null;

                GzbId chatWith = new GzbId(cursor.getString(cursor.getColumnIndex("chat_with")));
                GzbId senderId = null;
                if (GzbIdType.PRIVATE.equals(chatWith.getGzbIdType())) {
                    Vcard vcard = getVcard(chatWith);
                    if (vcard == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = vcard.getNickName();
                    iconUrl = vcard.getAvatarUrl();
                } else if (GzbIdType.CHATROOM.equals(chatWith.getGzbIdType())) {
                    ChatRoom chatRoom = getChatRoom(chatWith);
                    if (chatRoom == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = chatRoom.getSubject();
                    iconUrl = chatRoom.getAvatarUrl();

                    String senderIdStr = cursor.getString(cursor.getColumnIndex("sender_jid"));
                    if (TextUtils.isEmpty(senderIdStr)) {
                        senderIdStr = GzbIMClient.getInstance().getCurrentUserJid();
                    }
                    senderId = new GzbId(senderIdStr);
                } else if (GzbIdType.PUBLIC.equals(chatWith.getGzbIdType())) {
                    PublicAccount publicAccount = getPublicAccount(chatWith);
                    if (publicAccount == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = publicAccount.getName();
                    iconUrl = publicAccount.getIconUrl();
                } else if (GzbIdType.WEB_APP.equals(chatWith.getGzbIdType())) {
                    AppAgent appAgent = getAppAgent(chatWith);
                    if (appAgent == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = appAgent.getName();
                    iconUrl = appAgent.getIconUrl();
                }

                // searchFunctionMessages also uses TITLE, so the store receives both lists under
                // the same category.
                SearchItem item = new MessageSearchResult(name, iconUrl, chatWith, timestamp,
                        BaseMessage.MessageType.MULTI_CONTENT, false, senderId, 0, msgId, body, new LongPairKey(top, timestamp),
                        SearchCategory.TITLE, key);

                items.add(item);

                cursor.moveToNext();
            }

            cursor.close();
        }

        store.addResults(SearchCategory.TITLE, items);
    }

    /**
     * Same flow over functionMessage.function_title, producing FUNCTION items under TITLE, with
     * the same PRIVATE-only vcard lookup.
     */
    private void searchFunctionMessages(SQLiteDatabase db, CharSequence key, SearchResultStore store) {
        // Search in FunctionMessage table
        List<SearchItem> items = new LinkedList<SearchItem>();
        Cursor cursor = db.rawQuery(chatWith != null
                ? Strings.format("SELECT\n" +
                "\tfunctionMessage.msg_id,\n" +
                "\tfunctionMessage.function_title,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\tfunctionMessage\n" +
                "JOIN baseMessage ON functionMessage.msg_id = baseMessage.msg_id\n" +
                "AND baseMessage.chat_with = '{CHATWITH}'\n" +
                "WHERE\n" +
                "\tfunctionMessage.function_title LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("CHATWITH", GzbJid.getJid(chatWith))
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build()
                : Strings.format("SELECT\n" +
                "\tfunctionMessage.msg_id,\n" +
                "\tfunctionMessage.function_title,\n" +
                "\tbaseMessage.chat_with,\n" +
                "\tbaseMessage.timestamp AS tp,\n" +
                "\tbaseMessage.sender_jid,\n" +
                "\tbaseMessage.is_sync\n" +
                "FROM\n" +
                "\tfunctionMessage\n" +
                "JOIN baseMessage ON functionMessage.msg_id = baseMessage.msg_id\n" +
                "WHERE\n" +
                "\tfunctionMessage.function_title LIKE '%\u2005{KEYWORD}%' ESCAPE '\u2005'\n" +
                "ORDER BY\n" +
                "\ttp DESC\n" +
                "LIMIT 0, 2000")
                .with("KEYWORD", key.toString().replace("'", "''"))
                .build(), null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("tp"));
                // The function title is the matched text and the item's source.
                String body = cursor.getString(cursor.getColumnIndex("function_title"));
                int top = TextUtils.indexOf(body.toLowerCase(), key.toString().toLowerCase());
                if (top == -1)
                    top = Integer.MAX_VALUE;

                CharSequence name = null;
                String iconUrl = null;

                GzbId chatWith = new GzbId(cursor.getString(cursor.getColumnIndex("chat_with")));
                GzbId senderId = null;
                if (GzbIdType.PRIVATE.equals(chatWith.getGzbIdType())) {
                    Vcard vcard = getVcard(chatWith);
                    if (vcard == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = vcard.getNickName();
                    iconUrl = vcard.getAvatarUrl();
                } else if (GzbIdType.CHATROOM.equals(chatWith.getGzbIdType())) {
                    ChatRoom chatRoom = getChatRoom(chatWith);
                    if (chatRoom == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = chatRoom.getSubject();
                    iconUrl = chatRoom.getAvatarUrl();

                    String senderIdStr = cursor.getString(cursor.getColumnIndex("sender_jid"));
                    if (TextUtils.isEmpty(senderIdStr)) {
                        senderIdStr = GzbIMClient.getInstance().getCurrentUserJid();
                    }
                    senderId = new GzbId(senderIdStr);
                } else if (GzbIdType.PUBLIC.equals(chatWith.getGzbIdType())) {
                    PublicAccount publicAccount = getPublicAccount(chatWith);
                    if (publicAccount == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = publicAccount.getName();
                    iconUrl = publicAccount.getIconUrl();
                } else if (GzbIdType.WEB_APP.equals(chatWith.getGzbIdType())) {
                    AppAgent appAgent = getAppAgent(chatWith);
                    if (appAgent == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    name = appAgent.getName();
                    iconUrl = appAgent.getIconUrl();
                }

                SearchItem item = new MessageSearchResult(name, iconUrl, chatWith, timestamp,
                        BaseMessage.MessageType.FUNCTION, false, senderId, 0, msgId, body, new LongPairKey(top, timestamp),
                        SearchCategory.TITLE, key);

                items.add(item);

                cursor.moveToNext();
            }

            cursor.close();
        }

        // This is the second TITLE batch of a search, added after the multi-content one.
        store.addResults(SearchCategory.TITLE, items);
    }
}
