/*
 * Stores and loads multi-article messages. Each article is kept as its own row in the
 * multiContentMessage table, keyed by message id and article id, while the fields the message
 * shares (sender, timestamp, status and so on) come from baseMessage through a join. Writes go
 * through bulkInsertArticles, which wraps one insertArticle call per article in a single DBHelper
 * transaction. Reads turn the joined rows back into messages: getMultiContentMessage folds all
 * rows for one id into one message, and getMultiContentMessages groups a whole chat's rows with
 * the nested MultiContentMessageList. search matches titles and descriptions, then reloads each
 * hit through getMultiContentMessage.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.Article;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class MultiContentMessageHelper {

    private static final String TAG = "MultiContentMessageHelper";

    public MultiContentMessageHelper() {}

    /**
     * Returns true when at least one article row is stored under msgId, and false for a null or
     * empty id without querying. Only the presence of a row matters, so the selected description
     * column is never read.
     */
    public static boolean isMsgIdExist(String msgId) {
        boolean hasRow = false;
        if (TextUtils.isEmpty(msgId)) {
            return false;
        }

        String sql = SQLiteQueryBuilder.select("description").from(MultiContentMessageTable.TABLE_NAME)
                .where(MultiContentMessageTable.MSG_ID + " = ?").build();

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{msgId});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                hasRow = true;
            }
        }
        CursorUtils.close(cursor);
        return hasRow;
    }

    /**
     * Writes one row for art under the message's stanza id, which later joins to
     * baseMessage.msg_id. The table declares UNIQUE(msg_id, article_id) ON CONFLICT REPLACE, so
     * storing the same article id for the same message again replaces the old row instead of
     * adding one.
     */
    public static void insertArticle(Article art, MultiContentMessage message) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MultiContentMessageTable.MSG_ID, message.getStanzaId());
        cv.put(MultiContentMessageTable.ARTICLE_ID, art.getArticleId());
        cv.put(MultiContentMessageTable.TITLE, art.getTitle());
        cv.put(MultiContentMessageTable.DESC, art.getDesc());
        cv.put(MultiContentMessageTable.URL, art.getUrl());
        cv.put(MultiContentMessageTable.PIC_URL, art.getPicUrl());
        db.insert(MultiContentMessageTable.TABLE_NAME, null, cv);
    }

    /**
     * Returns false for a null message or one with no articles, and true otherwise. The true does
     * not confirm the rows were written, because bulkInsertArticles catches its own exceptions.
     */
    public static boolean insertMultiContentMessage(MultiContentMessage message) {
        if ((message == null) || (message.getArticles().isEmpty())) {
            return false;
        }

        bulkInsertArticles(message);
        return true;
    }

    /**
     * Inserts every article inside one transaction. If any insert throws, the exception is printed
     * and not rethrown, and setTransactionSuccessful is skipped. endTransaction still runs from
     * the finally block, so the caller sees no error.
     */
    public static void bulkInsertArticles(MultiContentMessage message) {
        if (CollectionUtils.isEmpty(message.getArticles())) {
            return;
        }

        DBHelper.getWritableDatabase();
        DBHelper.beginTransaction();
        try {
            List<Article> articles = message.getArticles();
            for (Article article : articles) {
                insertArticle(article, message);
            }
            DBHelper.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBHelper.endTransaction();
        }
    }

    /**
     * Loads every multi-content message in chatWith. The query yields one row per article, newest
     * message first and, within a message, ordered by article id as a number. abs() turns the TEXT
     * ids into numbers, so ids "2" and "10" come out 2 then 10, not in text order "10" then "2".
     */
    public static List<MultiContentMessage> getMultiContentMessages(String chatWith) {
        MultiContentMessageList list = new MultiContentMessageList();

        String sql = SQLiteQueryBuilder.select("chat_with", "stanza_id", "timestamp",
                "msg_from", "msg_to", "direction", "status",
                "unread", "msg_type", "sender_jid",
                "is_sync", MultiContentMessageTable.MSG_ID, MultiContentMessageTable.ARTICLE_ID,
                MultiContentMessageTable.TITLE, MultiContentMessageTable.DESC, MultiContentMessageTable.URL,
                MultiContentMessageTable.PIC_URL).from("baseMessage").join(MultiContentMessageTable.TABLE_NAME)
                .on("baseMessage.msg_id=" + MultiContentMessageTable.TABLE_NAME + "." + MultiContentMessageTable.MSG_ID)
                .where("baseMessage.chat_with = ?")
                .orderBy("timestamp DESC, abs(" + MultiContentMessageTable.ARTICLE_ID + ") ASC").build();

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(chatWith)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String msgId = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.MSG_ID));
                String articleId = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.ARTICLE_ID));
                String title = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.TITLE));
                String desc = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.DESC));
                String url = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.URL));
                String picUrl = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.PIC_URL));

                Article article = new Article();
                article.setArticleId(articleId);
                article.setTitle(title);
                article.setDesc(desc);
                article.setUrl(url);
                article.setPicUrl(picUrl);

                // A row is folded into an already-built message when its msg_id equals that
                // message's id, which is set from stanza_id below; the header columns are read
                // only for the first row of each message. The lookup is a linear scan over the
                // messages built so far.
                MultiContentMessage message = list.getMessage(msgId);
                if (message == null) {
                    String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
                    String msgFrom = cursor.getString(cursor.getColumnIndex("msg_from"));
                    String msgTo = cursor.getString(cursor.getColumnIndex("msg_to"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int unreadNum = cursor.getInt(cursor.getColumnIndex("unread"));
                    int dir = cursor.getInt(cursor.getColumnIndex("direction"));
                    int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                    long ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    String senderJid = cursor.getString(cursor.getColumnIndex("sender_jid"));
                    int is_sync = cursor.getInt(cursor.getColumnIndex("is_sync"));

                    message = new MultiContentMessage();
                    message.setFrom(new GzbId(msgFrom));
                    message.setTo(new GzbId(msgTo));
                    message.setTimestamp(ts);
                    message.setId(stanzaId);
                    message.setStanzaId(stanzaId);
                    // Only a stored 1 counts as true, here and for is_sync below; 0, 2 or any
                    // other value gives false.
                    message.setUnread(unreadNum == 1);
                    message.setDirection(BaseMessage.MessageDirection.fromInt(dir));
                    message.setType(BaseMessage.MessageType.fromInt(msgType));
                    message.setStatus(BaseMessage.MessageStatus.fromInt(status));
                    message.setChatWithId(new GzbId(chatWith));
                    // A null or empty sender_jid leaves the sender null rather than wrapping an
                    // empty id.
                    message.setSenderId(TextUtils.isEmpty(senderJid) ? null : new GzbId(senderJid));
                    message.setIsSync((is_sync == 1));
                    if (TextUtils.isEmpty(chatWith)) {
                        message.setConversationType(GzbConversationType.PRIVATE);
                    } else {
                        if (chatWith.contains("jeconference"))
                            message.setConversationType(GzbConversationType.CHATROOM);
                        else if (chatWith.contains("jepublic"))
                            message.setConversationType(GzbConversationType.PUBLIC);
                        else if (chatWith.contains("jeapp"))
                            message.setConversationType(GzbConversationType.WEB_APP);
                        else if (chatWith.contains("jevisitor"))
                            message.setConversationType(GzbConversationType.VISITOR);
                        else
                            message.setConversationType(GzbConversationType.PRIVATE);
                    }

                    list.addNews(message);
                }
                // Every row, the first of each message included, adds its article, so articles
                // keep the query's ascending article-id order.
                message.addArticle(article);
            }
            CursorUtils.close(cursor);
        }
        // With no rows this is an empty list; otherwise the messages are first re-sorted by
        // timestamp and id.
        return list.getList();
    }

    /**
     * Loads the single message msgId, or returns null when no joined row exists. The left outer
     * join keeps the message even without a baseMessage_unread_num row, while the inner join with
     * the article table drops messages that have no stored articles.
     */
    public static MultiContentMessage getMultiContentMessage(String msgId) {
        String sql = SQLiteQueryBuilder.select("chat_with", "stanza_id", "timestamp",
                "msg_from", "msg_to", "direction", "status",
                "unread", "unread_num_2", "msg_type",
                "sender_jid",
                "is_sync",
                MultiContentMessageTable.ARTICLE_ID,
                MultiContentMessageTable.TITLE,
                MultiContentMessageTable.DESC,
                MultiContentMessageTable.URL,
                MultiContentMessageTable.PIC_URL).from(
                "baseMessage").leftOuterJoin("baseMessage_unread_num").on(
                "baseMessage.msg_id=baseMessage_unread_num.msg_id_2").join(MultiContentMessageTable.TABLE_NAME).on(
                "baseMessage.msg_id=" + MultiContentMessageTable.TABLE_NAME + "." + MultiContentMessageTable.MSG_ID).where(
                "baseMessage.msg_id = ?").orderBy("timestamp DESC, abs(" + MultiContentMessageTable.ARTICLE_ID + ") ASC").build();

        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(msgId)});
        MultiContentMessage message = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (message == null) {
                    String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
                    String chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
                    String msgFrom = cursor.getString(cursor.getColumnIndex("msg_from"));
                    String msgTo = cursor.getString(cursor.getColumnIndex("msg_to"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int unreadNum = cursor.getInt(cursor.getColumnIndex("unread"));
                    int unReadTotal = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
                    int dir = cursor.getInt(cursor.getColumnIndex("direction"));
                    int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                    long ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    String senderJid = cursor.getString(cursor.getColumnIndex("sender_jid"));
                    int is_sync = cursor.getInt(cursor.getColumnIndex("is_sync"));

                    message = new MultiContentMessage();
                    message.setFrom(new GzbId(msgFrom));
                    message.setTo(new GzbId(msgTo));
                    message.setTimestamp(ts);
                    // The id is the requested msgId, while the stanza id comes from the row, so
                    // the two may differ.
                    message.setId(msgId);
                    message.setStanzaId(stanzaId);
                    message.setUnread(unreadNum == 1);
                    message.setUnReadNum(unReadTotal);
                    message.setDirection(BaseMessage.MessageDirection.fromInt(dir));
                    message.setType(BaseMessage.MessageType.fromInt(msgType));
                    message.setStatus(BaseMessage.MessageStatus.fromInt(status));
                    message.setChatWithId(new GzbId(chatWith));
                    message.setSenderId(TextUtils.isEmpty(senderJid) ? null : new GzbId(senderJid));
                    message.setIsSync((is_sync == 1));
                    // Uses the same ordered substring test as getMultiContentMessages with the
                    // conference, public and app markers; anything else, or an empty chatWith,
                    // gives PRIVATE.
                    if (TextUtils.isEmpty(chatWith)) {
                        message.setConversationType(GzbConversationType.PRIVATE);
                    } else {
                        if (chatWith.contains("jeconference"))
                            message.setConversationType(GzbConversationType.CHATROOM);
                        else if (chatWith.contains("jepublic"))
                            message.setConversationType(GzbConversationType.PUBLIC);
                        else if (chatWith.contains("jeapp"))
                            message.setConversationType(GzbConversationType.WEB_APP);
                        else
                            message.setConversationType(GzbConversationType.PRIVATE);
                    }
                }

                String articleId = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.ARTICLE_ID));
                String title = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.TITLE));
                String desc = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.DESC));
                String url = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.URL));
                String picUrl = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.PIC_URL));

                Article article = new Article();
                article.setArticleId(articleId);
                article.setTitle(title);
                article.setDesc(desc);
                article.setUrl(url);
                article.setPicUrl(picUrl);
                message.addArticle(article);

            }
            CursorUtils.close(cursor);
        }
        return message;
    }

    public void delNew(String msgId) {

    }

    /**
     * Deletes only the row whose msg_id equals msgId.
     */
    public static void deleteMultiContentMessageById(String msgId) {
        // Every article row stored under msgId matches the condition, so all of that message's
        // articles are removed together; baseMessage is not changed.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        String sql = SQLiteQueryBuilder.delete().from(MultiContentMessageTable.TABLE_NAME).where(MultiContentMessageTable.MSG_ID + " = ?").build();
        db.execSQL(sql, new Object[]{msgId});
    }

    /**
     * Finds messages whose article title or description contains pattern. LIMIT offset,rows is
     * SQLite's skip-then-take form, so offset 20 and rows 10 return matches 21 to 30. The query
     * gives one msg_id per matching article row, so these counts are article rows, not messages.
     */
    public static List<BaseMessage> search(String pattern, int offset, int rows) {
        List<BaseMessage> messages = new LinkedList<>();
        String sql = SQLiteQueryBuilder.select(MultiContentMessageTable.MSG_ID).from(MultiContentMessageTable.TABLE_NAME).where(MultiContentMessageTable.TITLE + " LIKE ? ESCAPE 'M' or " + MultiContentMessageTable.DESC + " LIKE ? ESCAPE 'M' LIMIT " + offset + "," + rows).build();
        // ESCAPE 'M' declares M as the escape character, so the leading "M" escapes the first
        // character of the pattern and makes it match literally; every later M, % or _ is escaped
        // too, so it matches itself.
        String likePattern = "%M" + pattern.replaceAll("(?!^)[M%_]", "M$0") + "%";
        // The same escaped pattern is bound twice, once for the title test and once for the
        // description test.
        Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{likePattern, likePattern});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String msgId = cursor.getString(cursor.getColumnIndex(MultiContentMessageTable.MSG_ID));
                // Each hit costs a second query. An id whose baseMessage row or articles are gone
                // loads as null and is logged with a stack trace instead of being added.
                MultiContentMessage message = MultiContentMessageHelper.getMultiContentMessage(msgId);
                if (null != message) {
                    messages.add(message);
                } else {
                    Logger.e(TAG, "#search()\nMultiContentMessageTable not existing : msgId = " + msgId + ", keyword = " + pattern, new Exception());
                }
                cursor.moveToNext();
            }
        }
        CursorUtils.close(cursor);
        return messages;
    }


    /**
     * Collects messages as rows are read, so getMultiContentMessages can find the message a row
     * belongs to and sort the finished result.
     */
    static class MultiContentMessageList {
        private List<MultiContentMessage> list = new ArrayList<>();

        public MultiContentMessageList() {

        }

        public void addNews(MultiContentMessage message) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(message);
        }

        /**
         * Sorts the backing list in place and returns that same list, newer timestamps first and
         * equal timestamps by ascending id. Timestamps 200 and 100 come out 200 then 100, and two
         * messages at 150 with ids "a" and "b" come out "a" then "b".
         */
        public List<MultiContentMessage> getList() {

            if (list == null) {
                return Collections.emptyList();
            }

            Collections.sort(list, new Comparator<MultiContentMessage>() {
                public int compare(MultiContentMessage o1, MultiContentMessage o2) {
                    if (o1.getTimestamp() < o2.getTimestamp())
                        return 1;
                    else if (o1.getTimestamp() > o2.getTimestamp())
                        return -1;
                    else
                        return o1.getId().compareTo(o2.getId());
                }
            });

            return list;
        }

        /**
         * Matches msgId against each stored message's id, returning null when the list is empty or
         * nothing matches.
         */
        public MultiContentMessage getMessage(String msgId) {
            if (list == null || list.isEmpty()) {
                return null;
            }

            for (MultiContentMessage message : list) {
                if (message.getId().equals(msgId)) {
                    return message;
                }
            }
            return null;
        }
    }
}
