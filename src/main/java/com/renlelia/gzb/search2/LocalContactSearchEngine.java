/*
 * Searches local contacts for a keyword and files the matches into a shared SearchResultStore by
 * category. KeywordRecognizer picks a branch by the kind of characters in the keyword. Every
 * non-empty branch searches by name; digits add a phone search, and English or other characters
 * add a pinyin search. Each helper asks the local contact module for matches and wraps each
 * contact in a LocalContactSearchResult whose sort key records where the keyword occurs in the
 * matched text.
 */
package com.renlelia.gzb.search2;

import android.text.TextUtils;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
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
 * 从通讯录中搜索特征
 */
public class LocalContactSearchEngine implements SearchingEngine {

    @Override
    public SearchResultStore search(final CharSequence keyword, final SearchResultStore results) {
        KeywordRecognizer recognizer = new KeywordRecognizer();
        recognizer.setResultCallback(new KeywordRecognizer.ResultCallback() {
            @Override
            public void onAllCharIsDigit() {
                // Digits may be part of a name or a phone number, so both are searched and one
                // contact can appear under NAME and under PHONE.
                searchByName(String.valueOf(keyword), results);
                searchByPhone(String.valueOf(keyword), results);
            }

            @Override
            public void onAllCharIsEnglish() {
                searchByName(String.valueOf(keyword), results);
                searchByPinyin(String.valueOf(keyword), results);
            }

            @Override
            public void onAllCharIsChinese() {
                // Chinese characters are searched only by name; pinyin is not tried for them.
                searchByName(String.valueOf(keyword), results);
            }

            @Override
            public void onAllCharIsOther() {
                // Keywords that are not all digits, all English or all Chinese still go through
                // both name and pinyin search.
                searchByName(String.valueOf(keyword), results);
                searchByPinyin(String.valueOf(keyword), results);
            }

            @Override
            public void isEmpty() {
                //do nothing
            }
        });
        recognizer.recognize(keyword);
        return results;
    }

    /**
     * 从姓名中搜索联系人
     */
    private void searchByName(String keyword, SearchResultStore results) {
        List<LocalContact> localContactList;
        List<SearchItem> nameResultList = new LinkedList<SearchItem>();

        // Every contact the module returns is filed under NAME without a local re-check.
        localContactList = GzbIMClient.getInstance().localContactModule().searchLocalContactByName(keyword, Integer.MAX_VALUE);
        for (LocalContact localContact : localContactList) {
            nameResultList.add(LocalContactSearchResult.create(localContact, SearchCategory.NAME, localContact.getName(), String.valueOf(keyword)));
        }

        results.addResults(SearchCategory.NAME, nameResultList);
    }

    /**
     * 从拼音中搜索联系人
     */
    private void searchByPinyin(String keyword, SearchResultStore results) {
        List<LocalContact> localContactList;
        List<SearchItem> shortPinyinResultList = new LinkedList<SearchItem>();
        List<SearchItem> fullPinyinResultList = new LinkedList<SearchItem>();

        localContactList = GzbIMClient.getInstance().localContactModule().searchLocalContactByPinyin(keyword,Integer.MAX_VALUE);
        for (LocalContact localContact : localContactList) {
            String keywordValue = keyword.toLowerCase(Locale.ENGLISH);
            // Null or empty pinyin becomes "" so the contains checks below never run on null.
            String shortPinyin = !TextUtils.isEmpty(localContact.getShortPinYin()) ? localContact.getShortPinYin() : "";
            String pinyin = !TextUtils.isEmpty(localContact.getPinYin()) ? localContact.getPinYin() : "";
            // Short pinyin wins over full pinyin, and a contact lands in one list at most; one
            // matching neither is dropped. Example: short pinyin "LS", keyword "ls" gives SHORT_PY
            // at index 0.
            if (shortPinyin.toLowerCase(Locale.ENGLISH).contains(keywordValue)) {
                shortPinyinResultList.add(LocalContactSearchResult.create(localContact, SearchCategory.SHORT_PY, localContact.getShortPinYin(), String.valueOf(keyword)));
            } else if (pinyin.toLowerCase(Locale.ENGLISH).contains(keywordValue)) {
                fullPinyinResultList.add(LocalContactSearchResult.create(localContact, SearchCategory.FULL_PY, localContact.getPinYin(), String.valueOf(keyword)));
            }
        }

        // Short pinyin results are added before full pinyin ones.
        results.addResults(SearchCategory.SHORT_PY, shortPinyinResultList);
        results.addResults(SearchCategory.FULL_PY, fullPinyinResultList);
    }

    /**
     * 从手机号中搜索联系人
     */
    private void searchByPhone(String keyword, SearchResultStore results) {
        List<LocalContact> localContactList;
        List<SearchItem> phoneResultList = new LinkedList<SearchItem>();

        localContactList = GzbIMClient.getInstance().localContactModule().searchLocalContactByPhone(keyword, Integer.MAX_VALUE);
        for (LocalContact localContact : localContactList) {
            // The stored phone number is the text the match position is measured against.
            phoneResultList.add(LocalContactSearchResult.create(localContact, SearchCategory.PHONE, localContact.getPhoneNum(), String.valueOf(keyword)));
        }

        results.addResults(SearchCategory.PHONE, phoneResultList);
    }

    /**
     * Search item for a local contact keyed by its jid, with no fields beyond those of SearchItem.
     */
    public static class LocalContactSearchResult extends SearchItem<LocalContact,ContactSortKey> {

        public LocalContactSearchResult(Object tKey, LocalContact tObj, ContactSortKey sortKey, SearchCategory category, CharSequence keyword) {
            super(tKey, tObj, sortKey, category, keyword);
        }

        public static LocalContactSearchResult create(LocalContact localContact, SearchCategory category, String containText, String keyword) {
            // Lower-cased position of the keyword in the matched text, -1 if absent and
            // Integer.MAX_VALUE for empty text; the sort key pairs it with short pinyin and name.
            // Example: name "Li Si", keyword "si" gives 3.
            int indexOfKeyword = !TextUtils.isEmpty(containText) ? containText.toLowerCase().indexOf(keyword.toLowerCase()) : Integer.MAX_VALUE;
            return new LocalContactSearchResult(localContact.getJid(), localContact, new ContactSortKey(indexOfKeyword, localContact.getShortPinYin(), localContact.getName()), category, keyword);
        }
    }
}
