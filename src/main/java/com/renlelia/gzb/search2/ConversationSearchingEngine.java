/*
 * Searches the user's recent conversations for a keyword and fills a shared SearchResultStore, one
 * category per search method. search() reads the main corporation id into mainCorpTid, opens a
 * database transaction and hands the keyword to a KeywordRecognizer; its callback picks which
 * searches run, based on whether the keyword is all Chinese, all digits, all English or other.
 * Each search method builds raw SQL LIKE queries that join the conversation table with vcards,
 * chatRoom, publicAccounts or positions, turns every cursor row into a SearchItem, and adds its
 * whole list to the store in one addResults call. Person rows are enriched with department and
 * position from the main corporation's organization data, which is why mainCorpTid must be set
 * before any search method runs.
 */
package com.renlelia.gzb.search2;

import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.MetaHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;
import com.joanzapata.utils.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 最近会话搜索，对当前用户的最近会话进行搜索，包含搜索：联系人名称，英文名，简拼，全拼，电话号码，特殊符号, 特别需要注意
 * 的是用户对于跟企业号的会话，需要根据当前用户的主企业获取用户的企业通信录信息，这是需要查询的
 */
public class ConversationSearchingEngine implements SearchingEngine {

    /**
     * Log tag used only by the two error handlers in search.
     */
    private static final String TAG = "ConversationSE";

    /**
     * Row cap applied through LIMIT to every name, English-name and pinyin query. The phone and
     * extension queries ignore it and use 1000 instead.
     */
    private int maxResults;
    /**
     * Main corporation id, overwritten at the start of each search call and then read by every
     * getOrgUnitInfoByJid lookup in the search methods. It stays null until the first search runs.
     */
    private String mainCorpTid;

    /**
     * The limit is stored as given and pasted into the SQL text, so a value of 0 makes those
     * queries return no rows.
     */
    public ConversationSearchingEngine(int maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Returns the same store it was given, after the matching searches have added their lists to
     * it. An exception inside the transaction is logged, not rethrown. Lists added by search
     * methods that finished before the failure stay in the store, and the failing method's list is
     * never added.
     */
    @Override
    public final SearchResultStore search(final CharSequence keyword, final SearchResultStore resultStore) {

        // An empty or null keyword, or a null store, skips all database work. The store is
        // returned unchanged, and it is null in the null-store case.
        if (TextUtils.isEmpty(keyword) || resultStore == null) {
            return resultStore;
        }

        // The recognizer only routes the keyword. All database access happens inside the callbacks
        // below, which capture keyword and resultStore from this call.
        KeywordRecognizer recognizer = new KeywordRecognizer();
        recognizer.setResultCallback(new KeywordRecognizer.ResultCallback() {
            @Override
            public void onAllCharIsChinese() {
                // A Chinese keyword is tried against display names and English names only, since
                // pinyin and phone columns hold no Chinese text.
                searchByName(keyword, resultStore);
                searchByEnglishName(keyword, resultStore);
            }

            @Override
            public void onAllCharIsDigit() {
                // Digits may appear in names, mobile numbers and extensions, so three searches
                // run. The extension search takes a String because its comparator calls indexOf
                // with the keyword.
                searchByName(keyword, resultStore);
                searchByPhone(keyword, resultStore);
                searchByExtPhone(String.valueOf(keyword), resultStore);
            }

            @Override
            public void onAllCharIsEnglish() {
                // An English keyword can match names, English names, or the initials and full
                // spelling stored in the short_pinyin and pinyin columns, so four searches run.
                searchByName(keyword, resultStore);
                searchByEnglishName(keyword, resultStore);
                searchByShortPinyin(keyword, resultStore);
                searchByFullPinyin(keyword, resultStore);
            }

            @Override
            public void onAllCharIsOther() {
                // Mixed or other keywords run the same four searches as the all-English case.
                searchByName(keyword, resultStore);
                searchByEnglishName(keyword, resultStore);
                searchByShortPinyin(keyword, resultStore);
                searchByFullPinyin(keyword, resultStore);
            }

            // No search runs here, so the store comes back with nothing added.
            @Override
            public void isEmpty() {
            }
        });

        // Every query of this search runs inside one database transaction, which is begun before
        // the try so that the finally block can end it.
        DBHelper.beginTransaction();
        try {
            // This must come before recognize, because every search method reads mainCorpTid when
            // it enriches person rows.
            mainCorpTid = TenementHelper.getMainCorpTid();
            // The searches that the recognizer's callbacks start run from this call, inside the
            // open transaction.
            recognizer.recognize(keyword);
            // Reached only when recognition and every search it started completed without
            // throwing. Otherwise the transaction ends without being marked successful.
            DBHelper.setTransactionSuccessful();
        } catch (Throwable t) {
            // Any Throwable, including runtime errors from a cursor or a lookup, is logged here
            // and swallowed, so the caller still receives the store.
            Logger.e(TAG, "", t);
        } finally {
            try {
                // The end call has its own guard, so a failure while closing the transaction is
                // logged and does not escape search.
                DBHelper.endTransaction();
            } catch (Throwable t) {
                Logger.e(TAG, "", t);
            }
        }

        // The caller's store is returned. Results are added to it in place rather than copied.
        return resultStore;
    }

    // Doubles single quotes so the keyword stays inside the SQL string literal; the pattern's M
    // escapes the first character and every later M, % or _ is prefixed with M, so each is matched as itself
    private static String escapeQuotes(CharSequence keyword) {
        // Example: the keyword a%b has no quotes, so the regex gives aM%b, and the query's pattern
        // '%M{KEYWORD}%' becomes '%MaM%b%'. That matches any value containing the literal text
        // a%b. The first character is skipped by the lookahead because the pattern already places
        // an M before it.
        return String.valueOf(keyword).replace("'", "''").replaceAll("(?!^)[M%_]", "M$0");
    }

    /**
     * Expects a cursor positioned on a row from a chatRoom query that selects chat_with_id,
     * subject, short_pinyin, pinyin, avatar_url, certified and tenement_id. getColumnIndex finds
     * these names in that query's result.
     */
    private ChatRoom readChatRoom(Cursor cursor) {
        String chatRoomId = cursor.getString(cursor.getColumnIndex("chat_with_id"));
        String subject = cursor.getString(cursor.getColumnIndex("subject"));
        String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
        String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
        String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
        String certified = cursor.getString(cursor.getColumnIndex("certified"));
        String tenementId = cursor.getString(cursor.getColumnIndex("tenement_id"));

        ChatRoom room = new ChatRoom();
        // The conversation's chat_with_id becomes the room id. Callers later read it back through
        // getChatRoomId().getId() to build the room jid.
        room.setChatRoomId(new GzbId(chatRoomId));
        room.setSubject(subject);
        room.setPinyin(pinyin);
        room.setShortPinyin(shortPinyin);
        room.setAvatarUrl(avatarUrl);
        room.setTenementId(tenementId);
        // certified must hold an integer string. A value of 0 maps to false and any other integer
        // maps to true, so "2" also counts as certified.
        room.setCertified(Integer.valueOf(certified) == 0 ? false : true);
        return room;
    }

    /**
     * Reads the person columns shared by the IM and visitor queries into a Vcard keyed by
     * chat_with_id. The extra public-account columns of the visitor query are read separately by
     * the callers.
     */
    private Vcard readVcard(Cursor cursor) {
        String jid = cursor.getString(cursor.getColumnIndex("chat_with_id"));
        String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
        String engName = cursor.getString(cursor.getColumnIndex("english_name"));
        String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
        String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
        String workCell = cursor.getString(cursor.getColumnIndex("workCell"));
        String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
        String sex = cursor.getString(cursor.getColumnIndex("sex"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        ShowMode showMode;
        try {
            // A mobileShow value that fromString rejects with an exception falls back to SHOW, so
            // the vcard is never left without a show mode.
            showMode = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
        } catch (Exception e) {
            showMode = ShowMode.SHOW;
        }

        Vcard vcard = new Vcard(jid);
        vcard.setNickName(nickName);
        vcard.setAvatarUrl(avatarUrl);
        vcard.setSex(sex);
        vcard.setStatus(status);
        vcard.setMobileShowMode(showMode);
        // The workCell text is wrapped with the type code 2, as given. searchByPhone later reads
        // the number back through getWorkCell().getPhoneNumber().
        vcard.setWorkCell(new VcardItem(workCell, 2));
        vcard.setShortPinyin(shortPinyin);
        vcard.setPinyin(pinyin);
        vcard.setEngName(engName);

        return vcard;
    }

    /**
     * Builds a PublicAccount from a row of the public-account query. Only the tenant id is stored
     * in the row, so the tenant's display name comes from the contact module.
     */
    private PublicAccount readPublicAccount(Cursor cursor) {
        String publicAccountJid = cursor.getString(cursor.getColumnIndex("chat_with_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
        String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
        String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
        String tenementId = cursor.getString(cursor.getColumnIndex("tenement_id"));
        // This lookup runs once per matched row, outside the SQL query, using the tenement_id just
        // read.
        String tenementName = GzbIMClient.getInstance().contactModule().getTenementDisplayNameByTid(tenementId);
        PublicAccount publicAccount = new PublicAccount(new GzbId(publicAccountJid));
        publicAccount.setName(name);
        publicAccount.setIconUrl(iconUrl);
        publicAccount.setTenementName(tenementName);
        publicAccount.setPinyin(pinyin);
        publicAccount.setShortPinyin(shortPinyin);
        return publicAccount;
    }

    /**
     * 按名称搜索结果
     */
    private void searchByName(final CharSequence keyword, final SearchResultStore resultStore) {
        // Runs four LIKE queries on display-name columns, in this order: person conversations on
        // vcards.nickname, visitor conversations on vcards.nickname, group conversations on
        // chatRoom.subject, and public-account conversations on publicAccounts.name. Each query is
        // capped at maxResults rows, so the NAME list can hold up to four times that many items.
        List<SearchItem> results = new LinkedList<>();

        // Without a database the method returns early and adds nothing to the store, not even an
        // empty list.
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db == null) return;
        // The same cursor variable is reused for each query in turn. Each cursor is closed after
        // its loop, before the variable is assigned again.
        Cursor cursor;
        // search for IMs
        String imSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN vcards ON conversation.conversation_type = 1\n" +
                        "AND conversation.chat_with_id = vcards.jid\n" +
                        "WHERE" +
                        " {SHOWMODE} " +
                        "({FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M') " +
                        "LIMIT 0, {MAX}")
                .with("SHOWMODE", "")
                .with("FIELD", "vcards.nickname")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Selects person conversations, those with conversation_type 1, joined to their vcard.
        // SHOWMODE is replaced by an empty string, which leaves WHERE followed directly by the
        // parenthesized LIKE. The keyword is pasted into the text through escapeQuotes, so no bind
        // arguments are passed.
        cursor = db.rawQuery(imSql, null);
        if (cursor != null && !cursor.isClosed()) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body is skipped and only close runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Vcard vcard = readVcard(cursor);

                String organization = "";
                String position = "";
                // Department and position are looked up in the main corporation. When no org unit
                // is found both stay as empty strings.
                TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                if(tenementInfo != null) {
                    organization = tenementInfo.getDepartment();
                    position = tenementInfo.getPosition();
                }
                // A row becomes a contact result unless the user is a friend who is not in the
                // user's organization. Only that case produces a friend result.
                boolean isFriend = GzbIMClient.getInstance().friendsModule().isFriendExist(vcard.getUserId());
                boolean isContact = !isFriend || GzbIMClient.getInstance().contactModule().inMyOrganization(vcard.getUserId());
                SearchItem searchItem;
                if(isContact) {
                    // The matched text passed on is the nickname, the same column the query
                    // filtered, together with the raw keyword.
                    searchItem = ContactSearchEngine.ContactSearchResult.create(
                            vcard, SearchCategory.NAME, vcard.getNickName(), String.valueOf(keyword), organization, position);
                } else {
                    searchItem = FriendSearchEngine.FriendSearchResult.create(
                            vcard, SearchCategory.NAME, vcard.getNickName(), String.valueOf(keyword), organization, position);
                }

                results.add(searchItem);
                cursor.moveToNext();
            }
            // The cursor is closed only when it was non-null and open when the query returned.
            cursor.close();
        }

        // search for VISITORS
        String visitorSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow,\n" +
                        "\tvcards_publicaccount.publicaccount_jid AS publicacount_jid,\n" +
                        "\tpublicAccounts.name AS publicacount_name\n" +
                        "FROM\n" +
                        "\t(\n" +
                        "\t\t(\n" +
                        "\t\t\t(\n" +
                        "\t\t\t\tconversation\n" +
                        "\t\t\t\tJOIN vcards ON conversation.conversation_type = 5\n" +
                        "\t\t\t\tAND conversation.chat_with_id = vcards.jid\n" +
                        "\t\t\t)\n" +
                        "\t\t\tLEFT JOIN vcards_publicaccount ON conversation.chat_with_id = vcards_publicaccount.vcard_jid\n" +
                        "\t\t)\n" +
                        "\t\tLEFT JOIN publicAccounts ON vcards_publicaccount.publicaccount_jid = publicAccounts.jid\n" +
                        "\t)\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "vcards.nickname")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Selects conversations with conversation_type 5 joined to their vcard. Two LEFT JOINs
        // attach any linked public account, so a visitor with no link still appears, with a null
        // publicacount_jid.
        cursor = db.rawQuery(visitorSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Only jids containing @jevisitor take the public-account branch. Other visitor
                // rows get the normal main-corporation org lookup in the else branch.
                if (vcard.getJid().contains("@jevisitor")) {
                    /**
                     * 以下这段逻辑是判定用户是公众号还是跟陌生人对话，需要返回一个xxx公众号 or 所在部门的样式
                     */
                    String publicAccountJid = cursor.getString(cursor.getColumnIndex("publicacount_jid"));
                    // A non-empty linked account jid decides between a plain marker and a
                    // department lookup.
                    if (!TextUtils.isEmpty(publicAccountJid)) {
                        if (publicAccountJid.contains("@wxpublicaccount")) {
                            // The organization field receives the literal marker @wxpublicaccount
                            // instead of a department name, and position stays empty.
                            organization = "@wxpublicaccount";
                        } else {
                            // Linked to some other public account, the visitor's department and
                            // position come from the main corporation, as for ordinary contacts.
                            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                            if (tenementInfo != null) {
                                organization = tenementInfo.getDepartment();
                                position = tenementInfo.getPosition();
                            }
                        }
                    } else {
                        organization = publicAccountJid;
                    }
                } else {
                    // Visitor rows whose jid lacks @jevisitor are enriched exactly like person
                    // conversations.
                    TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                    if (tenementInfo != null) {
                        organization = tenementInfo.getDepartment();
                        position = tenementInfo.getPosition();
                    }
                }

                // Every visitor row becomes a contact result. The friend check used for person
                // conversations is not applied here.
                SearchItem searchItem = ContactSearchEngine.ContactSearchResult.create(
                        vcard, SearchCategory.NAME, vcard.getNickName(), String.valueOf(keyword), organization, position);

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // search for chat rooms
        String roomSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tchatRoom.subject,\n" +
                        "\tchatRoom.short_pinyin,\n" +
                        "\tchatRoom.pinyin,\n" +
                        "\tchatRoom.avatar_url,\n" +
                        "\tchatRoom.certified,\n" +
                        "\tchatRoom.tenement_id\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN chatRoom ON conversation.conversation_type = 2\n" +
                        "AND conversation.chat_with_id = chatRoom.jid\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "chatRoom.subject")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();
        // Selects group conversations, those with conversation_type 2, joined to chatRoom,
        // matching on the room subject and capped at maxResults.
        cursor = db.rawQuery(roomSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                ChatRoom chatRoom = readChatRoom(cursor);
                // The room id is rebuilt as a chat-room GzbJid so that its jid string can be
                // checked against the top-contact list.
                GzbJid chatWithJid = new GzbJid(chatRoom.getChatRoomId().getId(), GzbIdType.CHATROOM);
                boolean isTopSession = GzbIMClient.getInstance().topContactModule().isTopContactExist(chatWithJid.getJid());
                // isTopSession is passed on with the room, so the result records whether the room
                // is pinned as a top contact.
                SearchItem searchItem =
                        RoomSearchingEngine.RoomResult
                                .create(chatRoom, SearchCategory.NAME, chatRoom.getSubject(), String.valueOf(keyword), isTopSession);

                results.add(searchItem);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // 最近会话中的公众号
        String accountSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tpublicAccounts.name,\n" +
                        "\tpublicAccounts.short_pinyin,\n" +
                        "\tpublicAccounts.pinyin,\n" +
                        "\tpublicAccounts.icon_url,\n" +
                        "\tpublicAccounts.tenement_id\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN publicAccounts ON conversation.conversation_type = 3\n" +
                        "AND conversation.chat_with_id = publicAccounts.jid\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "publicAccounts.name")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();
        // Selects public-account conversations, those with conversation_type 3, matching on
        // publicAccounts.name. Rows carry no org data, so only the account and its matched name go
        // into the result.
        cursor = db.rawQuery(accountSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PublicAccount publicAccount = readPublicAccount(cursor);
                SearchItem searchItem =
                        PublicAccountSearchEngine.PublicAccountSearchResult
                                .create(publicAccount, SearchCategory.NAME, publicAccount.getName(), String.valueOf(keyword));

                results.add(searchItem);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // All four kinds of match go into the store together, under the single NAME category, in
        // query order.
        resultStore.addResults(SearchCategory.NAME, results);
    }

    /**
     * 按英文名搜索结果
     */
    private void searchByEnglishName(final CharSequence keyword, final SearchResultStore resultStore) {
        // Searches English names through two queries, person conversations and visitor
        // conversations, both on vcards.english_name. Chat rooms and public accounts have no
        // English-name column here, so they are not searched.
        List<SearchItem> results = new LinkedList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // A missing database ends the method with no ENGLISH_NAME entry added to the store.
        if (db == null) return;
        Cursor cursor;
        // search for IMs
        String imSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN vcards ON conversation.conversation_type = 1\n" +
                        "AND conversation.chat_with_id = vcards.jid\n" +
                        "WHERE" +
                        " {SHOWMODE} " +
                        "({FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M') " +
                        "LIMIT 0, {MAX}")
                .with("SHOWMODE", "")
                .with("FIELD", "vcards.english_name")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // The same person-conversation query as in the name search, but filtering on
        // vcards.english_name, with SHOWMODE empty and the cap set to maxResults.
        cursor = db.rawQuery(imSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Department and position are taken from the main corporation, keyed by the
                // vcard's jid, before the result type is chosen.
                TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                if(tenementInfo != null) {
                    organization = tenementInfo.getDepartment();
                    position = tenementInfo.getPosition();
                }
                // Same friend/contact split as the name search. A friend outside the organization
                // yields a friend result, and every other row yields a contact result.
                boolean isFriend = GzbIMClient.getInstance().friendsModule().isFriendExist(vcard.getUserId());
                boolean isContact = !isFriend || GzbIMClient.getInstance().contactModule().inMyOrganization(vcard.getUserId());
                SearchItem searchItem;
                if(isContact) {
                    // The English name read from the row is passed as the matched text for
                    // highlighting against the keyword.
                    searchItem = ContactSearchEngine.ContactSearchResult.create(
                            vcard, SearchCategory.ENGLISH_NAME, vcard.getEngName(), String.valueOf(keyword), organization, position);
                } else {
                    searchItem = FriendSearchEngine.FriendSearchResult.create(
                            vcard, SearchCategory.ENGLISH_NAME, vcard.getEngName(), String.valueOf(keyword), organization, position);
                }

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // search for VISITORS
        String visitorSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow,\n" +
                        "\tvcards_publicaccount.publicaccount_jid AS publicacount_jid,\n" +
                        "\tpublicAccounts.name AS publicacount_name\n" +
                        "FROM\n" +
                        "\t(\n" +
                        "\t\t(\n" +
                        "\t\t\t(\n" +
                        "\t\t\t\tconversation\n" +
                        "\t\t\t\tJOIN vcards ON conversation.conversation_type = 5\n" +
                        "\t\t\t\tAND conversation.chat_with_id = vcards.jid\n" +
                        "\t\t\t)\n" +
                        "\t\t\tLEFT JOIN vcards_publicaccount ON conversation.chat_with_id = vcards_publicaccount.vcard_jid\n" +
                        "\t\t)\n" +
                        "\t\tLEFT JOIN publicAccounts ON vcards_publicaccount.publicaccount_jid = publicAccounts.jid\n" +
                        "\t)\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "vcards.english_name")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Visitor conversations matched on english_name, with the same public-account LEFT JOINs
        // as in the name search.
        cursor = db.rawQuery(visitorSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Same three-way enrichment as the name search: the public-account marker, a
                // main-corporation lookup, or the plain lookup for jids without @jevisitor.
                if (vcard.getJid().contains("@jevisitor")) {
                    /**
                     * 以下这段逻辑是判定用户是公众号还是跟陌生人对话，需要返回一个xxx公众号 or 所在部门的样式
                     */
                    String publicAccountJid = cursor.getString(cursor.getColumnIndex("publicacount_jid"));
                    if (!TextUtils.isEmpty(publicAccountJid)) {
                        if (publicAccountJid.contains("@wxpublicaccount")) {
                            organization = "@wxpublicaccount";
                        } else {
                            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                            if (tenementInfo != null) {
                                organization = tenementInfo.getDepartment();
                                position = tenementInfo.getPosition();
                            }
                        }
                    } else {
                        organization = publicAccountJid;
                    }
                } else {
                    TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                    if (tenementInfo != null) {
                        organization = tenementInfo.getDepartment();
                        position = tenementInfo.getPosition();
                    }
                }

                // Visitor rows become contact results tagged ENGLISH_NAME, with the English name
                // as the matched text.
                SearchItem searchItem = ContactSearchEngine.ContactSearchResult.create(
                        vcard, SearchCategory.ENGLISH_NAME, vcard.getEngName(), String.valueOf(keyword), organization, position);

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Both query lists are stored together under ENGLISH_NAME.
        resultStore.addResults(SearchCategory.ENGLISH_NAME, results);
    }

    /**
     * 按简拼搜索结果
     */
    private void searchByShortPinyin(final CharSequence keyword, final SearchResultStore resultStore) {

        // Matches the keyword against the initials stored in short_pinyin columns, across person
        // conversations, visitors, chat rooms and public accounts. Each of the four queries is
        // capped at maxResults.
        List<SearchItem> results = new LinkedList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Returns without touching the store when the database is unavailable.
        if (db == null) return;
        Cursor cursor;

        // search for IMs
        String imSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN vcards ON conversation.conversation_type = 1\n" +
                        "AND conversation.chat_with_id = vcards.jid\n" +
                        "WHERE" +
                        " {SHOWMODE} " +
                        "({FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M') " +
                        "LIMIT 0, {MAX}")
                .with("SHOWMODE", "")
                .with("FIELD", "vcards.short_pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Person conversations filtered on vcards.short_pinyin. Because LIKE is used with % on
        // both sides, the keyword can match anywhere inside the initials, not only at the start.
        cursor = db.rawQuery(imSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Org enrichment uses the mainCorpTid that search set before this method was
                // called.
                TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                if(tenementInfo != null) {
                    organization = tenementInfo.getDepartment();
                    position = tenementInfo.getPosition();
                }
                boolean isFriend = GzbIMClient.getInstance().friendsModule().isFriendExist(vcard.getUserId());
                // Contact unless the user is a friend outside the organization, the same rule as
                // the other search methods.
                boolean isContact = !isFriend || GzbIMClient.getInstance().contactModule().inMyOrganization(vcard.getUserId());
                SearchItem searchItem;
                // The item records SHORT_PY and the stored initials, so display code can compare
                // them with the keyword.
                if(isContact) {
                    searchItem = ContactSearchEngine.ContactSearchResult.create(
                            vcard, SearchCategory.SHORT_PY, vcard.getShortPinyin(), String.valueOf(keyword), organization, position);
                } else {
                    searchItem = FriendSearchEngine.FriendSearchResult.create(
                            vcard, SearchCategory.SHORT_PY, vcard.getShortPinyin(), String.valueOf(keyword), organization, position);
                }

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // search for VISITORS
        String visitorSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow,\n" +
                        "\tvcards_publicaccount.publicaccount_jid AS publicacount_jid,\n" +
                        "\tpublicAccounts.name AS publicacount_name\n" +
                        "FROM\n" +
                        "\t(\n" +
                        "\t\t(\n" +
                        "\t\t\t(\n" +
                        "\t\t\t\tconversation\n" +
                        "\t\t\t\tJOIN vcards ON conversation.conversation_type = 5\n" +
                        "\t\t\t\tAND conversation.chat_with_id = vcards.jid\n" +
                        "\t\t\t)\n" +
                        "\t\t\tLEFT JOIN vcards_publicaccount ON conversation.chat_with_id = vcards_publicaccount.vcard_jid\n" +
                        "\t\t)\n" +
                        "\t\tLEFT JOIN publicAccounts ON vcards_publicaccount.publicaccount_jid = publicAccounts.jid\n" +
                        "\t)\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "vcards.short_pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Visitor conversations filtered on vcards.short_pinyin, keeping rows without a linked
        // public account through the LEFT JOINs.
        cursor = db.rawQuery(visitorSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Jids containing @jevisitor are checked for a linked public account before any
                // department lookup.
                if (vcard.getJid().contains("@jevisitor")) {
                    /**
                     * 以下这段逻辑是判定用户是公众号还是跟陌生人对话，需要返回一个xxx公众号 or 所在部门的样式
                     */
                    String publicAccountJid = cursor.getString(cursor.getColumnIndex("publicacount_jid"));
                    if (!TextUtils.isEmpty(publicAccountJid)) {
                        if (publicAccountJid.contains("@wxpublicaccount")) {
                            organization = "@wxpublicaccount";
                        } else {
                            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                            if (tenementInfo != null) {
                                organization = tenementInfo.getDepartment();
                                position = tenementInfo.getPosition();
                            }
                        }
                    } else {
                        organization = publicAccountJid;
                    }
                } else {
                    TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                    if (tenementInfo != null) {
                        organization = tenementInfo.getDepartment();
                        position = tenementInfo.getPosition();
                    }
                }

                // All visitor matches become contact results carrying the vcard's short pinyin as
                // matched text.
                SearchItem searchItem = ContactSearchEngine.ContactSearchResult.create(
                        vcard, SearchCategory.SHORT_PY, vcard.getShortPinyin(), String.valueOf(keyword), organization, position);

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // search for chat rooms
        String roomSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tchatRoom.subject,\n" +
                        "\tchatRoom.short_pinyin,\n" +
                        "\tchatRoom.pinyin,\n" +
                        "\tchatRoom.avatar_url,\n" +
                        "\tchatRoom.certified,\n" +
                        "\tchatRoom.tenement_id\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN chatRoom ON conversation.conversation_type = 2\n" +
                        "AND conversation.chat_with_id = chatRoom.jid\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "chatRoom.short_pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();
        // Group conversations filtered on chatRoom.short_pinyin.
        cursor = db.rawQuery(roomSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                ChatRoom chatRoom = readChatRoom(cursor);
                GzbJid chatWithJid = new GzbJid(chatRoom.getChatRoomId().getId(), GzbIdType.CHATROOM);
                // Checks whether the room's jid is in the top-contact list, so the room result can
                // carry that state.
                boolean isTopSession = GzbIMClient.getInstance().topContactModule().isTopContactExist(chatWithJid.getJid());
                // The room's short pinyin, read by readChatRoom, is the matched text here.
                SearchItem searchItem =
                        RoomSearchingEngine.RoomResult
                                .create(chatRoom, SearchCategory.SHORT_PY, chatRoom.getShortPinyin(), String.valueOf(keyword), isTopSession);

                results.add(searchItem);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // 最近会话中的公众号
        String accountSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tpublicAccounts.name,\n" +
                        "\tpublicAccounts.short_pinyin,\n" +
                        "\tpublicAccounts.pinyin,\n" +
                        "\tpublicAccounts.icon_url,\n" +
                        "\tpublicAccounts.tenement_id\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN publicAccounts ON conversation.conversation_type = 3\n" +
                        "AND conversation.chat_with_id = publicAccounts.jid\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "publicAccounts.short_pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();
        // Public-account conversations filtered on publicAccounts.short_pinyin. Each row costs one
        // tenant-name lookup inside readPublicAccount.
        cursor = db.rawQuery(accountSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PublicAccount publicAccount = readPublicAccount(cursor);
                SearchItem searchItem =
                        PublicAccountSearchEngine.PublicAccountSearchResult
                                .create(publicAccount, SearchCategory.SHORT_PY, publicAccount.getShortPinyin(), String.valueOf(keyword));

                results.add(searchItem);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // One SHORT_PY list holding person, visitor, room and public-account matches, in that
        // order.
        resultStore.addResults(SearchCategory.SHORT_PY, results);
    }

    /**
     * 按全拼搜索结果
     */
    private void searchByFullPinyin(final CharSequence keyword, final SearchResultStore resultStore) {
        // Same four-query layout as the short-pinyin search, but against the full pinyin columns,
        // with each query capped at maxResults.
        List<SearchItem> results = new LinkedList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // A null database means no FULL_PY list is added.
        if (db == null) return;
        Cursor cursor;
        // search for IMs
        String imSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN vcards ON conversation.conversation_type = 1\n" +
                        "AND conversation.chat_with_id = vcards.jid\n" +
                        "WHERE" +
                        " {SHOWMODE} " +
                        "({FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M') " +
                        "LIMIT 0, {MAX}")
                .with("SHOWMODE", "")
                .with("FIELD", "vcards.pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Person conversations filtered on vcards.pinyin, so a keyword fragment from anywhere in
        // the full spelling matches.
        cursor = db.rawQuery(imSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Department and position stay empty strings when the main corporation has no org
                // unit for this jid.
                TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                if(tenementInfo != null) {
                    organization = tenementInfo.getDepartment();
                    position = tenementInfo.getPosition();
                }
                boolean isFriend = GzbIMClient.getInstance().friendsModule().isFriendExist(vcard.getUserId());
                // inMyOrganization is consulted only when the user is a friend, because ||
                // short-circuits when isFriend is false.
                boolean isContact = !isFriend || GzbIMClient.getInstance().contactModule().inMyOrganization(vcard.getUserId());
                SearchItem searchItem;
                if(isContact) {
                    // The full pinyin is passed as the matched text under FULL_PY.
                    searchItem = ContactSearchEngine.ContactSearchResult.create(
                            vcard, SearchCategory.FULL_PY, vcard.getPinyin(), String.valueOf(keyword), organization, position);
                } else {
                    searchItem = FriendSearchEngine.FriendSearchResult.create(
                            vcard, SearchCategory.FULL_PY, vcard.getPinyin(), String.valueOf(keyword), organization, position);
                }

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // search for VISITORS
        String visitorSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow,\n" +
                        "\tvcards_publicaccount.publicaccount_jid AS publicacount_jid,\n" +
                        "\tpublicAccounts.name AS publicacount_name\n" +
                        "FROM\n" +
                        "\t(\n" +
                        "\t\t(\n" +
                        "\t\t\t(\n" +
                        "\t\t\t\tconversation\n" +
                        "\t\t\t\tJOIN vcards ON conversation.conversation_type = 5\n" +
                        "\t\t\t\tAND conversation.chat_with_id = vcards.jid\n" +
                        "\t\t\t)\n" +
                        "\t\t\tLEFT JOIN vcards_publicaccount ON conversation.chat_with_id = vcards_publicaccount.vcard_jid\n" +
                        "\t\t)\n" +
                        "\t\tLEFT JOIN publicAccounts ON vcards_publicaccount.publicaccount_jid = publicAccounts.jid\n" +
                        "\t)\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "vcards.pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Visitor conversations filtered on vcards.pinyin, with linked public accounts attached
        // through the LEFT JOINs.
        cursor = db.rawQuery(visitorSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // The visitor handling matches the other search methods: the @jevisitor check
                // first, then the linked-account checks.
                if (vcard.getJid().contains("@jevisitor")) {
                    /**
                     * 以下这段逻辑是判定用户是公众号还是跟陌生人对话，需要返回一个xxx公众号 or 所在部门的样式
                     */
                    String publicAccountJid = cursor.getString(cursor.getColumnIndex("publicacount_jid"));
                    if (!TextUtils.isEmpty(publicAccountJid)) {
                        if (publicAccountJid.contains("@wxpublicaccount")) {
                            organization = "@wxpublicaccount";
                        } else {
                            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                            if (tenementInfo != null) {
                                organization = tenementInfo.getDepartment();
                                position = tenementInfo.getPosition();
                            }
                        }
                    } else {
                        organization = publicAccountJid;
                    }
                } else {
                    TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                    if (tenementInfo != null) {
                        organization = tenementInfo.getDepartment();
                        position = tenementInfo.getPosition();
                    }
                }

                // Visitor matches are wrapped as contact results, whatever branch set organization
                // and position.
                SearchItem searchItem = ContactSearchEngine.ContactSearchResult.create(
                        vcard, SearchCategory.FULL_PY, vcard.getPinyin(), String.valueOf(keyword), organization, position
                );

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // search for chat rooms
        String roomSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tchatRoom.subject,\n" +
                        "\tchatRoom.short_pinyin,\n" +
                        "\tchatRoom.pinyin,\n" +
                        "\tchatRoom.avatar_url,\n" +
                        "\tchatRoom.certified,\n" +
                        "\tchatRoom.tenement_id\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN chatRoom ON conversation.conversation_type = 2\n" +
                        "AND conversation.chat_with_id = chatRoom.jid\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "chatRoom.pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();
        // Group conversations filtered on chatRoom.pinyin.
        cursor = db.rawQuery(roomSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                ChatRoom chatRoom = readChatRoom(cursor);
                GzbJid chatWithJid = new GzbJid(chatRoom.getChatRoomId().getId(), GzbIdType.CHATROOM);
                // The top-contact check runs once per matched room row.
                boolean isTopSession = GzbIMClient.getInstance().topContactModule().isTopContactExist(chatWithJid.getJid());

                SearchItem searchItem =
                        RoomSearchingEngine.RoomResult
                                .create(chatRoom, SearchCategory.FULL_PY, chatRoom.getPinyin(), String.valueOf(keyword), isTopSession);

                results.add(searchItem);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // 最近会话中的公众号
        String accountSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tpublicAccounts.name,\n" +
                        "\tpublicAccounts.short_pinyin,\n" +
                        "\tpublicAccounts.pinyin,\n" +
                        "\tpublicAccounts.icon_url,\n" +
                        "\tpublicAccounts.tenement_id\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN publicAccounts ON conversation.conversation_type = 3\n" +
                        "AND conversation.chat_with_id = publicAccounts.jid\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "publicAccounts.pinyin")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", maxResults)
                .build();

        // Public-account conversations filtered on publicAccounts.pinyin.
        cursor = db.rawQuery(accountSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PublicAccount publicAccount = readPublicAccount(cursor);
                SearchItem searchItem =
                        PublicAccountSearchEngine.PublicAccountSearchResult
                                .create(publicAccount, SearchCategory.FULL_PY, publicAccount.getPinyin(), String.valueOf(keyword));

                results.add(searchItem);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // The four lists go into the store under FULL_PY, in query order.
        resultStore.addResults(SearchCategory.FULL_PY, results);
    }

    /**
     * 按电话号码搜索结果
     */
    private void searchByPhone(final CharSequence keyword, final SearchResultStore resultStore) {
        // Searches mobile numbers stored in vcards.workCell for person and visitor conversations.
        // Both queries use a fixed cap of 1000 rows instead of maxResults.
        List<SearchItem> results = new LinkedList<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Without a database the PHONE category is not touched by this method.
        if (db == null) return;
        Cursor cursor;

        // search for IMs whose mobile number is shown
        String imSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN vcards ON conversation.conversation_type = 1\n" +
                        "AND conversation.chat_with_id = vcards.jid\n" +
                        "WHERE" +
                        " {SHOWMODE} " +
                        "({FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M') " +
                        "LIMIT 0, {MAX}")
                .with("SHOWMODE", "mobileShow='show' AND ")
                .with("FIELD", "vcards.workCell")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", 1000)
                .build();

        // SHOWMODE becomes mobileShow='show' AND, so only person conversations whose mobile is
        // marked shown can match. The WHERE clause reads as mobileShow='show' AND (vcards.workCell
        // LIKE ...).
        cursor = db.rawQuery(imSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Department and position come from the main corporation for each number match.
                TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                if(tenementInfo != null) {
                    organization = tenementInfo.getDepartment();
                    position = tenementInfo.getPosition();
                }
                boolean isFriend = GzbIMClient.getInstance().friendsModule().isFriendExist(vcard.getUserId());
                boolean isContact = !isFriend || GzbIMClient.getInstance().contactModule().inMyOrganization(vcard.getUserId());
                SearchItem searchItem;
                // Friends outside the organization give friend results. Every other matched person
                // gives a contact result.
                if(isContact) {
                    searchItem = ContactSearchEngine.ContactSearchResult.create(
                            vcard, SearchCategory.PHONE, vcard.getWorkCell().getPhoneNumber(), String.valueOf(keyword), organization, position
                    );
                } else {
                    searchItem = FriendSearchEngine.FriendSearchResult.create(
                            vcard, SearchCategory.PHONE, vcard.getWorkCell().getPhoneNumber(), String.valueOf(keyword), organization, position
                    );
                }
                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // search for VISITORS
        String visitorSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tvcards.nickname,\n" +
                        "\tvcards.english_name,\n" +
                        "\tvcards.short_pinyin,\n" +
                        "\tvcards.pinyin,\n" +
                        "\tvcards.workCell,\n" +
                        "\tvcards.avatar_url,\n" +
                        "\tvcards.sex,\n" +
                        "\tvcards.status,\n" +
                        "\tvcards.mobileShow,\n" +
                        "\tvcards_publicaccount.publicaccount_jid AS publicacount_jid,\n" +
                        "\tpublicAccounts.name AS publicacount_name\n" +
                        "FROM\n" +
                        "\t(\n" +
                        "\t\t(\n" +
                        "\t\t\t(\n" +
                        "\t\t\t\tconversation\n" +
                        "\t\t\t\tJOIN vcards ON conversation.conversation_type = 5\n" +
                        "\t\t\t\tAND conversation.chat_with_id = vcards.jid\n" +
                        "\t\t\t)\n" +
                        "\t\t\tLEFT JOIN vcards_publicaccount ON conversation.chat_with_id = vcards_publicaccount.vcard_jid\n" +
                        "\t\t)\n" +
                        "\t\tLEFT JOIN publicAccounts ON vcards_publicaccount.publicaccount_jid = publicAccounts.jid\n" +
                        "\t)\n" +
                        "WHERE\n" +
                        "\t{FIELD} LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
                        "LIMIT 0,\n" +
                        " {MAX}")
                .with("FIELD", "vcards.workCell")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", 1000)
                .build();

        // The visitor query has no mobileShow condition, so visitor numbers match whatever their
        // show mode.
        cursor = db.rawQuery(visitorSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Vcard vcard = readVcard(cursor);
                String organization = "";
                String position = "";
                // Visitors use the same public-account or department logic as in the other search
                // methods before becoming contact results.
                if (vcard.getJid().contains("@jevisitor")) {
                    /**
                     * 以下这段逻辑是判定用户是公众号还是跟陌生人对话，需要返回一个xxx公众号 or 所在部门的样式
                     */
                    String publicAccountJid = cursor.getString(cursor.getColumnIndex("publicacount_jid"));
                    if (!TextUtils.isEmpty(publicAccountJid)) {
                        if (publicAccountJid.contains("@wxpublicaccount")) {
                            organization = "@wxpublicaccount";
                        } else {
                            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                            if (tenementInfo != null) {
                                organization = tenementInfo.getDepartment();
                                position = tenementInfo.getPosition();
                            }
                        }
                    } else {
                        organization = publicAccountJid;
                    }
                } else {
                    TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
                    if (tenementInfo != null) {
                        organization = tenementInfo.getDepartment();
                        position = tenementInfo.getPosition();
                    }
                }

                // Visitor number matches are tagged PHONE with the workCell number as matched
                // text.
                SearchItem searchItem = ContactSearchEngine.ContactSearchResult.create(
                        vcard, SearchCategory.PHONE, vcard.getWorkCell().getPhoneNumber(), String.valueOf(keyword), organization, position
                );

                results.add(searchItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Person and visitor number matches are stored together under PHONE.
        resultStore.addResults(SearchCategory.PHONE, results);
    }

    /**
     * 按分机号码搜索结果
     */
    private void searchByExtPhone(String keyword, final SearchResultStore resultStore) {

        // Searches extension numbers in the positions table for person conversations. A user can
        // have positions in several tenants, so matches are first grouped per jid, one
        // TenementInfo is picked per jid, and the user's vcard is then loaded and labeled with it.
        List<SearchItem> results = new LinkedList<>();
        // Maps each matched jid to the shown TenementInfo entries whose extension matched, one
        // entry per matching positions row.
        HashMap<String,List<TenementInfo>> tenementInfoMap = new HashMap<>();
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // A null database returns before any query, leaving the store unchanged.
        if (db == null) return;
        Cursor cursor;

        /**
         * search for IMs, FOR positions table
         *
         * Method: 1. query positions by extPhone 2. if the extTelephone meta
         * is absent or shown, keep the TenementInfo
         */
        String imSql = Strings
                .format("SELECT\n" +
                        "\tconversation.chat_with_id,\n" +
                        "\tpositions.tid,\n" +
                        "\tpositions.jid,\n" +
                        "\tpositions.extphone\n" +
                        "FROM\n" +
                        "\tconversation\n" +
                        "JOIN positions ON conversation.conversation_type = 1\n" +
                        "AND conversation.chat_with_id = positions.jid\n" +
                        "WHERE {EXTPHONE} LIKE '%M{KEYWORD}%' ESCAPE 'M' LIMIT 0, {MAX}")
                .with("EXTPHONE", "positions.extphone")
                .with("KEYWORD", escapeQuotes(keyword))
                .with("MAX", 1000)
                .build();
        // Joins person conversations, those with conversation_type 1, to positions on jid and
        // filters positions.extphone with the escaped keyword, with a cap of 1000 rows. There is
        // no show-mode condition in the SQL, because visibility is checked per row below.
        cursor = db.rawQuery(imSql, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // tid identifies the tenant of this positions row. It is used both for the meta
                // lookup and as the TenementInfo id.
                String tid = cursor.getString(cursor.getColumnIndex("tid"));
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String extPhne = cursor.getString(cursor.getColumnIndex("extphone"));

                // The list is created on the first row for a jid, so a jid whose rows are all
                // filtered out below still leaves an empty list in the map.
                List<TenementInfo> tenementInfoList = tenementInfoMap.get(jid);
                if (tenementInfoList == null) {
                    tenementInfoList = new ArrayList<>();
                    tenementInfoMap.put(jid, tenementInfoList);
                }
                TenementInfo associate = new TenementInfo(tid);
                // Rows with an empty extension are skipped, and they add nothing to the list.
                if (!TextUtils.isEmpty(extPhne)) {
                    // Looks up the user's extTelephone visibility setting within this tenant.
                    Meta extTelephoneMeta = MetaHelper.getPersonalMetaMapWithCorp(tid, jid, "extTelephone");
                    // An extension is kept when no meta exists or its show mode equals SHOW. Any
                    // other mode drops this tenant's entry.
                    if (extTelephoneMeta == null || extTelephoneMeta.getShowMode().equals(ShowMode.SHOW)) {
                        associate.setExtPhone(extPhne, extTelephoneMeta);
                        tenementInfoList.add(associate);
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        // 获取匹配关键字排序靠前的TenementInfo
        HashMap<String,TenementInfo> destMap = new HashMap<>();
        // Reduces each jid's candidates to one TenementInfo. Jids whose lists are empty are
        // skipped, so they produce no result.
        if (!CollectionUtils.isEmpty(tenementInfoMap)) {
            for (Iterator<String> it = tenementInfoMap.keySet().iterator(); it.hasNext();) {
                String userId = it.next();
                List<TenementInfo> tenementInfoList = tenementInfoMap.get(userId);
                if (CollectionUtils.isEmpty(tenementInfoList))
                    continue;
                // Sorting is needed only when a user has matching extensions in more than one
                // tenant.
                if (tenementInfoList.size() > 1) {
                    Collections.sort(tenementInfoList, new Comparator<TenementInfo>() {
                        @Override
                        public int compare(TenementInfo lhs, TenementInfo rhs) {
                            // Orders entries by the position of the keyword in the extension,
                            // earliest first. Example: for the keyword 12, the extensions 3312
                            // (index 2) and 1200 (index 0) sort as 1200 first.
                            return lhs.getExtPhone().indexOf(keyword) - rhs.getExtPhone().indexOf(keyword);
                        }
                    });
                }
                // The first entry after sorting, or the only entry, is the one attached to the
                // user.
                TenementInfo tenementInfo = tenementInfoList.get(0);
                destMap.put(userId, tenementInfo);
            }
        }

        // destMap is a HashMap, so the vcards, and therefore the results, come out in no defined
        // order.
        ArrayList<Vcard> vcardList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(destMap)) {
            for (Iterator<String> it = destMap.keySet().iterator(); it.hasNext();) {
                String userId = it.next();
                // The jid key from positions is used to load the vcard. A user with no stored
                // vcard is dropped without a result.
                Vcard vcard= VcardHelper.getVcardByUserId(userId);
                if(vcard != null) {
                    // The chosen tenant, with its extension, is attached to the loaded vcard. Its
                    // extension is what the result shows below.
                    vcard.addTenement(destMap.get(userId));
                    vcardList.add(vcard);
                }
            }
        }

        // Each vcard is enriched and classified the same way as in the other person searches:
        // main-corporation org info, then the friend/contact split.
        for (Vcard vcard : vcardList) {
            String organization = "";
            String position = "";
            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
            if(tenementInfo != null) {
                organization = tenementInfo.getDepartment();
                position = tenementInfo.getPosition();
            }
            boolean isFriend = GzbIMClient.getInstance().friendsModule().isFriendExist(vcard.getUserId());
            boolean isContact = !isFriend || GzbIMClient.getInstance().contactModule().inMyOrganization(vcard.getUserId());
            SearchItem searchItem;
            if(isContact) {
                // The matched text is the extension of the vcard's first tenement entry, tagged
                // EXTPHONE.
                searchItem = ContactSearchEngine.ContactSearchResult.create(
                        vcard, SearchCategory.EXTPHONE, vcard.getTenementList().get(0).getExtPhone(), String.valueOf(keyword), organization, position
                );
            } else {
                searchItem = FriendSearchEngine.FriendSearchResult.create(
                        vcard, SearchCategory.EXTPHONE, vcard.getTenementList().get(0).getExtPhone(), String.valueOf(keyword), organization, position
                );
            }
            results.add(searchItem);
        }
        // The extension list is stored with addResults under PHONE, the same key searchByPhone
        // uses earlier in the digit path.
        resultStore.addResults(SearchCategory.PHONE, results);
    }

}
