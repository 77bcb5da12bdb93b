/*
 * Searches contacts for a typed keyword and fills a shared SearchResultStore with
 * ContactSearchResult items grouped by SearchCategory. search first reads the main corporation
 * tenement id, then lets KeywordRecognizer pick lookups by the keyword's character class. Chinese
 * keywords go to the name search, English and other keywords to the key search (name, English name
 * and pinyin), and digit keywords to the name, phone and extension searches. The name and key
 * searches take contacts from the SDK contact module and, while caching is enabled, also append
 * visitor vcards read straight from the local database. Each contact gets a department and
 * position before it is wrapped with its sort key.
 */
package com.renlelia.gzb.search2;

import android.database.Cursor;
import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.renlelia.gzb.search2.core.ContactSortKey;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;
import com.joanzapata.utils.Strings;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactSearchEngine implements SearchingEngine {

    private static final String TAG = ContactSearchEngine.class.getSimpleName();

    // Visitor vcards (linked to public accounts) matching the keyword
    private final String queryWithoutPinyin = "SELECT\n" +
            "\tvcards.*, vcards_publicaccount.*, publicAccounts.name\n" +
            "FROM\n" +
            "\t(\n" +
            "\t\t(\n" +
            "\t\t\tvcards\n" +
            "\t\t\tJOIN vcards_publicaccount ON vcards.jid = vcards_publicaccount.vcard_jid\n" +
            "\t\t)\n" +
            "\t\tLEFT JOIN publicAccounts ON vcards_publicaccount.publicaccount_jid = publicAccounts.jid\n" +
            "\t)\n" +
            "WHERE\n" +
            "\tvcards.jid LIKE '%M@jevisitor%' ESCAPE 'M'\n" +
            "AND (\n" +
            "\tvcards.nickname LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
            "\tOR vcards.english_name LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
            ")";

    /**
     * Same visitor query as the one above, but the keyword may also match short_pinyin or pinyin;
     * the key search uses it, since Latin keywords there may be pinyin.
     */
    private final String queryWithPinyin = "SELECT\n" +
            "\tvcards.*, vcards_publicaccount.*, publicAccounts.name\n" +
            "FROM\n" +
            "\t(\n" +
            "\t\t(\n" +
            "\t\t\tvcards\n" +
            "\t\t\tJOIN vcards_publicaccount ON vcards.jid = vcards_publicaccount.vcard_jid\n" +
            "\t\t)\n" +
            "\t\tLEFT JOIN publicAccounts ON vcards_publicaccount.publicaccount_jid = publicAccounts.jid\n" +
            "\t)\n" +
            "WHERE\n" +
            "\tvcards.jid LIKE '%M@jevisitor%' ESCAPE 'M'\n" +
            "AND (\n" +
            "\tvcards.nickname LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
            "\tOR vcards.english_name LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
            "\tOR vcards.short_pinyin LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
            "\tOR vcards.pinyin LIKE '%M{KEYWORD}%' ESCAPE 'M'\n" +
            ")";

    /**
     * allowedJids and orgId are handed to every SDK lookup; maxResults caps only the name and key
     * lookups, while the phone and extension lookups pass a fixed cap of 1000.
     */
    private final List<String> allowedJids;
    private final int maxResults;
    private final String orgId;
    /**
     * Refreshed at the start of each search and read by every department/position lookup, so the
     * private search methods rely on search having set it first.
     */
    private String mainCorpTid = null;
    /**
     * When true, the name and key searches also append visitor vcards from the local database; it
     * is on by default.
     */
    private boolean cacheEnabled = true;

    public ContactSearchEngine(List<String> allowedJids, int maxResults, String orgId) {
        this.allowedJids = allowedJids;
        this.maxResults = maxResults;
        this.orgId = orgId;
    }

    /**
     * Takes effect on the next search; when it is switched off, only the SDK lookup results are
     * categorised.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public final SearchResultStore search(final CharSequence sequence, final SearchResultStore store) {
        if (TextUtils.isEmpty(sequence) || store == null) {
            return store;
        }

        // Must run before recognize, because every search method reached through the callback
        // passes mainCorpTid to the org-unit lookup.
        mainCorpTid=TenementHelper.getMainCorpTid();
        KeywordRecognizer recognizer = new KeywordRecognizer();
        recognizer.setResultCallback(new KeywordRecognizer.ResultCallback() {
                    @Override
                    public void onAllCharIsChinese() {
                        searchByName(sequence, store);
                    }

                    @Override
                    public void onAllCharIsEnglish() {
                        searchByKey(sequence, store);
                    }

                    @Override
                    public void onAllCharIsDigit() {
                        // Digits may be part of a name, a mobile number or an extension, so all
                        // three searches run and each adds lists under its own categories.
                        searchByName(sequence, store);
                        searchByPhone(sequence, store);
                        searchByExtPhone(sequence, store);
                    }

                    @Override
                    public void onAllCharIsOther() {
                        searchByKey(sequence, store);
                    }

                    @Override
                    public void isEmpty() {
                    }

                });
        recognizer.recognize(sequence);
        return store;
    }

    /**
     * Each vcard lands in at most one category: the first that matches in the order nickname,
     * English name, short pinyin, full pinyin, by case-insensitive substring. For keyword "zs" and
     * a contact with nickname 张三 and short pinyin "zs", the nickname and English name tests fail,
     * so the contact goes to SHORT_PY. A vcard that matches none of the four is dropped.
     */
    private void searchByKey(CharSequence sequence, SearchResultStore store) {
        final List<Vcard> vcards = GzbIMClient.getInstance().contactModule().searchContactByKey(String.valueOf(sequence),orgId,allowedJids, maxResults);
        // Runs before the loop because it appends visitor vcards to the same list, so they are
        // categorised and annotated like SDK results.
        if (cacheEnabled) {
            queryVcardsWithPinyin(vcards, sequence);
        }
        final List<SearchItem> nameResults = new LinkedList<>();
        final List<SearchItem> engNameResults = new LinkedList<>();
        final List<SearchItem> pinyinResults = new LinkedList<>();
        final List<SearchItem> fullPinyinResults = new LinkedList<>();
        for (Vcard item : vcards) {
            // The keyword is lowercased with Locale.ENGLISH, while the fields below use the
            // default locale.
            String temp_sequence = sequence.toString().toLowerCase(Locale.ENGLISH);
            String department = "";
            String job_position = "";
            // Visitor jids get a department from their linked public account: the literal
            // @wxpublicaccount marker when the account jid contains it, otherwise the account
            // name. Position stays empty, and an empty account jid leaves both empty.
            if (item.getJid().contains("@jevisitor")) {
                String temp_userId = item.getPublicAccountJid();
                if (!TextUtils.isEmpty(temp_userId)) {
                    if (temp_userId.contains("@wxpublicaccount")) {
                        department = "@wxpublicaccount";
                    } else {
                        // A null account yields an empty department.
                        PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(new GzbId(temp_userId));
                        department = publicAccount != null ? publicAccount.getName() : "";
                    }
                }
            } else {
                //关联岗位
                TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid,item.getJid());
                // Department and position come from the contact's org unit in the main
                // corporation; a null result leaves both empty.
                department = tenementInfo != null ? tenementInfo.getDepartment() : "";
                job_position = tenementInfo != null ? tenementInfo.getPosition() : "";
            }
            if (!TextUtils.isEmpty(item.getNickName()) && item.getNickName().toLowerCase().contains(temp_sequence)) {
                nameResults.add(ContactSearchResult.create(
                        item, SearchCategory.NAME, item.getNickName(), String.valueOf(sequence), department, job_position));
            } else if (!TextUtils.isEmpty(item.getEngName()) && item.getEngName().toLowerCase().contains(temp_sequence)) {
                engNameResults.add(ContactSearchResult.create(
                        item, SearchCategory.ENGLISH_NAME, item.getEngName(), String.valueOf(sequence), department, job_position));
            } else if (!TextUtils.isEmpty(item.getShortPinyin()) && item.getShortPinyin().toLowerCase().contains(temp_sequence)) {
                pinyinResults.add(ContactSearchResult.create(
                        item, SearchCategory.SHORT_PY, item.getShortPinyin(), String.valueOf(sequence), department, job_position));
            } else if (item.getPinyin().toLowerCase().contains(temp_sequence)) {
                fullPinyinResults.add(ContactSearchResult.create(
                        item, SearchCategory.FULL_PY, item.getPinyin(), String.valueOf(sequence), department, job_position));
            }
        }
        // Each category gets exactly one addResults call in this fixed order, even when its list
        // is empty.
        store.addResults(SearchCategory.NAME, nameResults);
        store.addResults(SearchCategory.ENGLISH_NAME, engNameResults);
        store.addResults(SearchCategory.SHORT_PY, pinyinResults);
        store.addResults(SearchCategory.FULL_PY, fullPinyinResults);
    }

    private void queryVcardsWithPinyin(List<Vcard> vcards, CharSequence sequence) {
        String sql;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db == null) {
            return;
        }
        // escape single quotes so the keyword stays inside the SQL string literal; the pattern's M
        // escapes the first character and every later M, % or _ is prefixed with M, so each is matched as itself
        sql = Strings.format(queryWithPinyin)
                .with("KEYWORD", sequence.toString().replace("'", "''").replaceAll("(?!^)[M%_]", "M$0"))
                .build();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // On an empty result set moveToFirst fails and the cursor is already after the last row,
        // so the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            String sex = cursor.getString(cursor.getColumnIndex("sex"));

            String status = cursor.getString(cursor.getColumnIndex("status"));
            String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
            String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
            String engName = cursor.getString(cursor.getColumnIndex("english_name"));
            String workPhone = cursor.getString(cursor.getColumnIndex("workCell"));
            // The query selects name from publicAccounts, so the signature field carries the
            // linked public account's name.
            String signature = cursor.getString(cursor.getColumnIndex("name"));
            String publicaccount_jid = cursor.getString(cursor.getColumnIndex("publicaccount_jid"));
            ShowMode showMode;
            // A missing or unparseable mobileShow value falls back to SHOW instead of failing the
            // whole row.
            try {
                showMode = ShowMode.fromString(
                        cursor.getString(cursor.getColumnIndex("mobileShow"))
                );
            } catch (Exception e) {
                showMode = ShowMode.SHOW;
            }
            Vcard vcard = new Vcard(jid);
            vcard.setNickName(nickname);
            vcard.setAvatarUrl(avatarUrl);
            vcard.setSex(sex);
            vcard.setStatus(status);
            vcard.setMobileShowMode(showMode);
            vcard.setWorkCell(new VcardItem(workPhone, 2));
            vcard.setShortPinyin(shortPinyin);
            vcard.setPinyin(pinyin);
            vcard.setEngName(engName);
            vcard.setPublicAccountJid(publicaccount_jid);
            vcard.setSignatrue(signature);
            vcards.add(vcard);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Only nickname and English name are tested, and the first match wins; Chinese and digit
     * keywords come here, so pinyin is never matched. The visitor rows come from the query without
     * pinyin columns in its filter.
     */
    private void searchByName(CharSequence sequence, SearchResultStore store) {
        final List<SearchItem> nameResults = new LinkedList<>();
        final List<SearchItem> engNameResults = new LinkedList<>();

        final List<Vcard> vcards = GzbIMClient.getInstance().contactModule().searchContactByName(String.valueOf(sequence),orgId, allowedJids, maxResults);
        if (cacheEnabled) {
            queryVcardsWithoutPinyin(vcards, sequence);
        }
        for (Vcard item : vcards) {
            String temp_sequence = sequence.toString().toLowerCase(Locale.ENGLISH);
            String department = "";
            String job_position = "";
            // Unlike the key search, a visitor linked to a public account whose jid does not
            // contain @wxpublicaccount takes department and position from its main-corporation org
            // unit, not from the account name.
            if (item.getJid().contains("@jevisitor")) {
                String temp_userId = item.getPublicAccountJid();
                if (!TextUtils.isEmpty(temp_userId)) {
                    if (temp_userId.contains("@wxpublicaccount")) {
                        department = "@wxpublicaccount";
                    } else {
                        //关联岗位
                        TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid,item.getJid());
                        department = tenementInfo != null ? tenementInfo.getDepartment() : "";
                        job_position = tenementInfo != null ? tenementInfo.getPosition() : "";
                    }
                }
            } else {
                //关联岗位
                TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid,item.getJid());
                department = tenementInfo != null ? tenementInfo.getDepartment() : "";
                job_position = tenementInfo != null ? tenementInfo.getPosition() : "";
            }

            // Vcards that match neither field are skipped; for example, keyword "12" on nickname
            // "Room12" gives a NAME result.
            if (item.getNickName().toLowerCase().contains(temp_sequence)) {
                nameResults.add(ContactSearchResult.create(item, SearchCategory.NAME, item.getNickName(), String.valueOf(sequence), department, job_position));
            } else if (item.getEngName().toLowerCase().contains(temp_sequence)) {
                engNameResults.add(ContactSearchResult.create(item, SearchCategory.ENGLISH_NAME, item.getEngName(), String.valueOf(sequence), department,
                        job_position));
            }
        }

        store.addResults(SearchCategory.NAME, nameResults);
        store.addResults(SearchCategory.ENGLISH_NAME, engNameResults);
    }
    /**
     * Same row mapping as queryVcardsWithPinyin, but the keyword is matched only against nickname
     * and english_name.
     */
    private void queryVcardsWithoutPinyin(List<Vcard> vcards, CharSequence sequence) {
        String sql;
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        if (db == null) {
            return;
        }
        // escape single quotes so the keyword stays inside the SQL string literal; the pattern's M
        // escapes the first character and every later M, % or _ is prefixed with M, so each is matched as itself
        sql = Strings.format(queryWithoutPinyin)
                .with("KEYWORD", sequence.toString().replace("'", "''").replaceAll("(?!^)[M%_]", "M$0"))
                .build();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String jid = cursor.getString(cursor.getColumnIndex("jid"));
            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            String sex = cursor.getString(cursor.getColumnIndex("sex"));

            String status = cursor.getString(cursor.getColumnIndex("status"));
            String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
            String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
            String engName = cursor.getString(cursor.getColumnIndex("english_name"));
            String workPhone = cursor.getString(cursor.getColumnIndex("workCell"));
            String signature = cursor.getString(cursor.getColumnIndex("name"));
            String publicaccount_jid = cursor.getString(cursor.getColumnIndex("publicaccount_jid"));
            ShowMode showMode;
            try {
                showMode = ShowMode.fromString(
                        cursor.getString(cursor.getColumnIndex("mobileShow"))
                );
            } catch (Exception e) {
                showMode = ShowMode.SHOW;
            }
            Vcard vcard = new Vcard(jid);
            vcard.setNickName(nickname);
            vcard.setAvatarUrl(avatarUrl);
            vcard.setSex(sex);
            vcard.setStatus(status);
            vcard.setMobileShowMode(showMode);
            vcard.setWorkCell(new VcardItem(workPhone, 2));
            vcard.setShortPinyin(shortPinyin);
            vcard.setPinyin(pinyin);
            vcard.setEngName(engName);
            vcard.setPublicAccountJid(publicaccount_jid);
            vcard.setSignatrue(signature);
            vcards.add(vcard);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Every contact the SDK finds by phone is added under PHONE without further filtering. The
     * highlighted target is the work cell number, so the sort key index is where the digits occur
     * in that number.
     */
    private void searchByPhone(CharSequence sequence, SearchResultStore store) {
        final List<SearchItem> phoneResults = new LinkedList<>();
        final List<Vcard> vcards = GzbIMClient.getInstance().contactModule().searchContactByPhone(String.valueOf(sequence),orgId, allowedJids, 1000);
        for (Vcard item : vcards) {
            //关联岗位
            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid,item.getJid());
            String department = tenementInfo != null ? tenementInfo.getDepartment() : "";
            String job_position = tenementInfo != null ? tenementInfo.getPosition() : "";
            phoneResults.add(ContactSearchResult.create(
                    item, SearchCategory.PHONE, item.getWorkCell().getPhoneNumber(), String.valueOf(sequence), department, job_position
            ));
        }
        store.addResults(SearchCategory.PHONE, phoneResults);
    }

    /**
     * Same pattern for extension numbers; the target used for the sort index is the extension of
     * the vcard's first tenement entry.
     */
    private void searchByExtPhone(CharSequence sequence, SearchResultStore store) {
        final List<SearchItem> phoneResults = new LinkedList<>();
        final List<Vcard> vcards = GzbIMClient.getInstance().contactModule().searchContactByExtPhone(String.valueOf(sequence),orgId, allowedJids, 1000);
        for (Vcard item : vcards) {
            //关联岗位
            TenementInfo tenementInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid,item.getJid());
            String department = tenementInfo != null ? tenementInfo.getDepartment() : "";
            String job_position = tenementInfo != null ? tenementInfo.getPosition() : "";
            phoneResults.add(ContactSearchResult.create(
                    item, SearchCategory.EXTPHONE, item.getTenementList().get(0).getExtPhone(), String.valueOf(sequence), department, job_position
            ));
        }
        store.addResults(SearchCategory.EXTPHONE, phoneResults);
    }

    /**
     * Search item that carries a Vcard plus the department and position shown with it; a null
     * value reads back as an empty string.
     */
    public static class ContactSearchResult extends SearchItem<Vcard, ContactSortKey> {
        private CharSequence department;
        private CharSequence position;

        public ContactSearchResult(Object id, Vcard contents, ContactSortKey sortKey, SearchCategory searchCategory, CharSequence highlight, CharSequence department, String job_position) {
            super(id, contents, sortKey, searchCategory, highlight);
            this.department = department;
            this.position = job_position;
        }

        public CharSequence getDepartment() {
            return department == null ? "" : department;
        }

        public CharSequence getPosition() {
            return position == null ? "" : position;
        }

        /**
         * The first part of the sort key is where the keyword occurs in the matched field. Target
         * "Zhangsan" with highlight "san" gives 5, an empty target gives Integer.MAX_VALUE, and a
         * target without the keyword gives -1. Short pinyin and nickname follow, and the item id
         * is the contact jid.
         */
        public static ContactSearchResult create(Vcard item, SearchCategory category, String targetValue, String highlight, String department, String job_position) {
            int startIndex = (TextUtils.isEmpty(targetValue)) ? Integer.MAX_VALUE : targetValue.toLowerCase().indexOf(highlight.toLowerCase());
            ContactSortKey sortKey = new ContactSortKey(startIndex, item.getShortPinyin(), item.getNickName());
            return new ContactSearchResult(item.getJid(), item, sortKey, category, highlight, department,job_position);
        }
    }
}
