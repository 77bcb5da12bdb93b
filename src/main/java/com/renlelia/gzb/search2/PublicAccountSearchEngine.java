/*
 * Searches public accounts for a keyword and adds PublicAccountSearchResult items to a
 * SearchResultStore. KeywordRecognizer decides the lookups: each keyword class it reports runs a
 * name search through the SDK public account module. English and other keywords also run a pinyin
 * search, which splits its results into short and full pinyin categories. Neither lookup is
 * capped, since both pass Integer.MAX_VALUE as the limit.
 */
package com.renlelia.gzb.search2;

import android.text.TextUtils;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.renlelia.gzb.search2.core.ContactSortKey;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PublicAccountSearchEngine implements SearchingEngine {

    public PublicAccountSearchEngine() {
    }

    @Override
    public SearchResultStore search(final CharSequence sequence, final SearchResultStore store) {
        KeywordRecognizer recognizer = new KeywordRecognizer();
        recognizer.setResultCallback(new KeywordRecognizer.ResultCallback() {
                    @Override
                    public void onAllCharIsChinese() {
                        searchPublicAccountsByName(sequence, store);
                    }

                    @Override
                    public void onAllCharIsEnglish() {
                        // Both lookups run and add independently, so one account returned by each
                        // of them appears under NAME and under a pinyin category.
                        searchPublicAccountsByName(sequence, store);
                        searchPublicAccountsByPinyin(sequence, store);
                    }

                    @Override
                    public void onAllCharIsDigit() {
                        searchPublicAccountsByName(sequence, store);
                    }

                    @Override
                    public void onAllCharIsOther() {
                        searchPublicAccountsByName(sequence, store);
                        searchPublicAccountsByPinyin(sequence, store);
                    }

                    @Override
                    public void isEmpty() {
                    }

                });
        recognizer.recognize(sequence);
        return store;
    }

    /**
     * Every account returned by the SDK name search goes to NAME with no further filtering.
     */
    private void searchPublicAccountsByName(CharSequence sequence, SearchResultStore store) {
        List<PublicAccount> publicAccounts = GzbIMClient.getInstance().publicAccountModule().searchPublicAccountByName(String.valueOf(sequence), Integer.MAX_VALUE);
        final List<SearchItem> results = new LinkedList<>();
        for (PublicAccount account : publicAccounts) {
            results.add(PublicAccountSearchResult.create(
                    account, SearchCategory.NAME, account.getName(), String.valueOf(sequence)
            ));
        }
        store.addResults(SearchCategory.NAME, results);
    }

    /**
     * An account goes to SHORT_PY when its short pinyin contains the keyword case-insensitively,
     * and otherwise to FULL_PY without a full pinyin check. With short pinyin "bjxw", keyword "bj"
     * gives SHORT_PY, while "beijing" gives FULL_PY.
     */
    private void searchPublicAccountsByPinyin(CharSequence sequence, SearchResultStore store) {
        List<PublicAccount> publicAccounts = GzbIMClient.getInstance().publicAccountModule().searchPublicAccountByPinyin(String.valueOf(sequence), Integer.MAX_VALUE);
        final List<SearchItem> shortPinyinResults = new LinkedList<>();
        final List<SearchItem> fullPinyinResults = new LinkedList<>();
        for (PublicAccount account : publicAccounts) {
            String temp_sequence = sequence.toString().toLowerCase(Locale.ENGLISH);
            String shortPinyin = account.getShortPinyin();
            if (!TextUtils.isEmpty(shortPinyin) && shortPinyin.toLowerCase(Locale.ENGLISH).contains(temp_sequence)) {
                shortPinyinResults.add(PublicAccountSearchResult.create(
                        account, SearchCategory.SHORT_PY, account.getShortPinyin(), String.valueOf(sequence)
                ));
            } else {
                fullPinyinResults.add(PublicAccountSearchResult.create(
                        account, SearchCategory.FULL_PY, account.getPinyin(), String.valueOf(sequence)
                ));
            }
        }
        store.addResults(SearchCategory.SHORT_PY, shortPinyinResults);
        store.addResults(SearchCategory.FULL_PY, fullPinyinResults);
    }


    public static class PublicAccountSearchResult extends SearchItem<PublicAccount, ContactSortKey> {

        public PublicAccountSearchResult(Object id, PublicAccount contents, ContactSortKey sortKey, SearchCategory searchCategory, CharSequence highlight) {
            super(id, contents, sortKey, searchCategory, highlight);
        }

        /**
         * The sort key is built as for contacts: the keyword's index in the matched field
         * (Integer.MAX_VALUE for an empty field, -1 when absent), then short pinyin and name. The
         * id is the account jid as a string.
         */
        public static PublicAccountSearchResult create(PublicAccount item, SearchCategory category, String targetValue, String highlight) {
            int startIndex = (TextUtils.isEmpty(targetValue)) ? Integer.MAX_VALUE : targetValue.toLowerCase().indexOf(highlight.toLowerCase());
            ContactSortKey sortKey = new ContactSortKey(startIndex, item.getShortPinyin(), item.getName());
            return new PublicAccountSearchResult(item.getJid().toString(), item, sortKey, category, highlight);
        }
    }

}
