/*
 * Searches the friends list for a keyword and files the matches into a shared SearchResultStore by
 * category. search first reads the main corporation tid into a field. It then lets
 * KeywordRecognizer pick a branch by the kind of characters in the keyword. Every non-empty branch
 * runs the name and pinyin search, and the digit branch also runs the phone search. Both searches
 * query the friends module and attach department and position from the main corporation's org unit
 * info. Each friend is wrapped in a FriendSearchResult whose sort key records where the keyword
 * sits in the matched text.
 */
package com.renlelia.gzb.search2;

import android.text.TextUtils;

import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.renlelia.gzb.search2.core.ContactSortKey;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 从好友列表中搜索特征
 */
public class FriendSearchEngine implements SearchingEngine {

    /**
     * Tid of the main corporation, refreshed at the start of each search and read by both helper
     * searches to look up department and position; it stays null until search first runs.
     */
    private String mainCorpTid = null;

    @Override
    public SearchResultStore search(final CharSequence keyword, final SearchResultStore results) {
        // Must run before recognize, because the callbacks below reach the helpers that read this
        // field.
        mainCorpTid = TenementHelper.getMainCorpTid();
        KeywordRecognizer recognizer = new KeywordRecognizer();
        recognizer.setResultCallback(new KeywordRecognizer.ResultCallback() {
            @Override
            public void onAllCharIsDigit() {
                // A digit keyword can be part of a name or pinyin as well as a phone number, so
                // both searches run and one friend can appear under a name category and under
                // PHONE.
                searchByNameAndPinyin(keyword, results);
                searchByPhone(keyword, results);
            }

            @Override
            public void onAllCharIsEnglish() {
                searchByNameAndPinyin(keyword, results);
            }

            @Override
            public void onAllCharIsChinese() {
                searchByNameAndPinyin(keyword, results);
            }

            @Override
            public void onAllCharIsOther() {
                searchByNameAndPinyin(keyword, results);
            }

            @Override
            public void isEmpty() {
                // do nothing
            }
        });
        recognizer.recognize(keyword);
        return results;
    }

    /**
     * 从姓名、拼音中搜索联系人
     */
    private void searchByNameAndPinyin(CharSequence keyword, SearchResultStore results) {
        List<Vcard> vcards;
        List<SearchItem> nameResultList = new LinkedList<SearchItem>();
        List<SearchItem> enNameResultList = new LinkedList<SearchItem>();
        List<SearchItem> shortPinyinResultList = new LinkedList<SearchItem>();
        List<SearchItem> fullPinyinResultList = new LinkedList<SearchItem>();

        // The friends module does the coarse match; the loop below re-checks each friend locally
        // to choose a single category.
        vcards = GzbIMClient.getInstance().friendsModule().searchFriendsByKey(String.valueOf(keyword), Integer.MAX_VALUE);
        for(Vcard vcard : vcards) {
            String keywordValue = keyword.toString().toLowerCase(Locale.ENGLISH);

            String department = "";
            String position = "";
            TenementInfo orgUnitInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
            if (orgUnitInfo != null) {
                department = orgUnitInfo.getDepartment();
            }
            if (orgUnitInfo != null) {
                position = orgUnitInfo.getPosition();
            }
            // Categories are tried in priority order nickname, English name, short pinyin, full
            // pinyin, case-insensitively, and a friend lands only in the first that contains the
            // keyword; one matching none is dropped. Example: keyword "ZS", nickname "张三", no
            // English name, short pinyin "zs" gives SHORT_PY.
            if (!TextUtils.isEmpty(vcard.getNickName()) && vcard.getNickName().toLowerCase().contains(keywordValue)) {
                nameResultList.add(FriendSearchResult.create(vcard, SearchCategory.NAME, vcard.getNickName(), String.valueOf(keyword), department, position));
            } else if (!TextUtils.isEmpty(vcard.getEngName()) && vcard.getEngName().toLowerCase().contains(keywordValue)) {
                enNameResultList.add(FriendSearchResult.create(vcard, SearchCategory.ENGLISH_NAME, vcard.getEngName(), String.valueOf(keyword), department, position));
            } else if (vcard.getShortPinyin().toLowerCase().contains(keywordValue)) {
                shortPinyinResultList.add(FriendSearchResult.create(vcard, SearchCategory.SHORT_PY, vcard.getShortPinyin(), String.valueOf(keyword), department, position));
            } else if (vcard.getPinyin().toLowerCase().contains(keywordValue)) {
                fullPinyinResultList.add(FriendSearchResult.create(vcard, SearchCategory.FULL_PY, vcard.getPinyin(), String.valueOf(keyword), department, position));
            }
        }

        // All four lists are handed over in this category order, including empty ones.
        results.addResults(SearchCategory.NAME, nameResultList);
        results.addResults(SearchCategory.ENGLISH_NAME, enNameResultList);
        results.addResults(SearchCategory.SHORT_PY, shortPinyinResultList);
        results.addResults(SearchCategory.FULL_PY, fullPinyinResultList);
    }

    /**
     * 从手机号中搜索联系人
     */
    private void searchByPhone(CharSequence keyword, SearchResultStore results) {
        List<Vcard> vcards;
        List<SearchItem> phoneResultList = new LinkedList<SearchItem>();

        // Every friend returned for the phone query is kept without a local re-check.
        vcards = GzbIMClient.getInstance().friendsModule().searchFriendsByPhone(String.valueOf(keyword), Integer.MAX_VALUE);
        for(Vcard vcard : vcards) {
            String department = "";
            String position = "";
            TenementInfo orgUnitInfo = GzbIMClient.getInstance().contactModule().getOrgUnitInfoByJid(mainCorpTid, vcard.getJid());
            if (orgUnitInfo != null) {
                department = orgUnitInfo.getDepartment();
            }
            if (orgUnitInfo != null) {
                position = orgUnitInfo.getPosition();
            }

            // The work cell number is the text the match position is computed against, so the sort
            // index reflects where the keyword sits in that number.
            phoneResultList.add(FriendSearchResult.create(vcard, SearchCategory.PHONE, vcard.getWorkCell().getPhoneNumber(), String.valueOf(keyword), department, position));
        }

        results.addResults(SearchCategory.PHONE, phoneResultList);
    }

    /**
     * Search item keyed by the friend's jid that also carries department and position for display.
     */
    public static class FriendSearchResult extends SearchItem<Vcard,ContactSortKey> {

        private CharSequence department;
        private CharSequence position;

        public FriendSearchResult(Object tKey, Vcard tObj, ContactSortKey sortKey, SearchCategory category, CharSequence keyword, CharSequence department, String position) {
            super(tKey, tObj, sortKey, category, keyword);
            this.department = department;
            this.position = position;
        }

        /**
         * Returns an empty string instead of null, so callers can display it directly.
         */
        public CharSequence getDepartment() {
            return department == null ? "" : department;
        }

        public CharSequence getPosition() {
            return position == null ? "" : position;
        }

        public static FriendSearchResult create(Vcard vcard, SearchCategory category, String containText, String keyword, String department, String position) {
            // Position of the keyword in the matched text, compared in lower case; -1 when the
            // text does not contain it and Integer.MAX_VALUE when the text is empty. Example: text
            // "zhangsan", keyword "san" gives 5.
            int indexOfKeyword = !TextUtils.isEmpty(containText) ? containText.toLowerCase().indexOf(keyword.toLowerCase()) : Integer.MAX_VALUE;
            // The sort key combines that position with the friend's short pinyin and nickname; the
            // keyword stored on the item is the raw one, not lower-cased.
            return new FriendSearchResult(vcard.getJid(), vcard, new ContactSortKey(indexOfKeyword, vcard.getShortPinyin(), vcard.getNickName()), category, keyword, department, position);
        }
    }
}
