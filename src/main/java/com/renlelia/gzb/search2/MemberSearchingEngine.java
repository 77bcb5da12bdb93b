package com.renlelia.gzb.search2;

import android.text.TextUtils;

import com.renlelia.gzb.search2.core.ContactSortKey;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 从群成员中搜索: finds the members of one chat room by name, English name, short or full pinyin,
 * and, for a keyword of digits, by work phone too. Each member lands in at most one of the name
 * categories (name, then English name, then short pinyin, then full pinyin).
 */
public class MemberSearchingEngine implements SearchingEngine {

    private final ChatRoom chatRoom;
    private String mainCorpTid;

    public MemberSearchingEngine(ChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    @Override
    public SearchResultStore search(final CharSequence keyword, final SearchResultStore results) {
        if (chatRoom == null || chatRoom.getRoomMembers() == null) {
            return results;
        }
        mainCorpTid = TenementHelper.getMainCorpTid();
        KeywordRecognizer recognizer = new KeywordRecognizer();
        recognizer.setResultCallback(new KeywordRecognizer.ResultCallback() {
            @Override
            public void isEmpty() {
                // An empty keyword finds nothing.
            }

            @Override
            public void onAllCharIsChinese() {
                searchByNameAndPinyin(keyword, results);
            }

            @Override
            public void onAllCharIsEnglish() {
                searchByNameAndPinyin(keyword, results);
            }

            @Override
            public void onAllCharIsDigit() {
                searchByNameAndPinyin(keyword, results);
                searchByPhone(keyword, results);
            }

            @Override
            public void onAllCharIsOther() {
                searchByNameAndPinyin(keyword, results);
            }
        });
        recognizer.recognize(keyword);
        return results;
    }

    private static boolean contains(String text, String lowerKey) {
        return !TextUtils.isEmpty(text) && text.toLowerCase(Locale.ENGLISH).contains(lowerKey);
    }

    private void searchByNameAndPinyin(CharSequence keyword, SearchResultStore results) {
        String key = String.valueOf(keyword);
        String lowerKey = key.toLowerCase(Locale.ENGLISH);
        List<SearchItem> names = new LinkedList<>();
        List<SearchItem> englishNames = new LinkedList<>();
        List<SearchItem> shortPinyins = new LinkedList<>();
        List<SearchItem> fullPinyins = new LinkedList<>();
        for (ChatRoomMember member : chatRoom.getRoomMembers()) {
            if (member == null) {
                continue;
            }
            if (contains(member.getMemberName(), lowerKey)) {
                names.add(createResult(member, SearchCategory.NAME, member.getMemberName(), key));
            } else if (contains(member.getEnglishName(), lowerKey)) {
                englishNames.add(createResult(member, SearchCategory.ENGLISH_NAME, member.getEnglishName(), key));
            } else if (contains(member.getShortPy(), lowerKey)) {
                shortPinyins.add(createResult(member, SearchCategory.SHORT_PY, member.getShortPy(), key));
            } else if (contains(member.getPinyin(), lowerKey)) {
                fullPinyins.add(createResult(member, SearchCategory.FULL_PY, member.getPinyin(), key));
            }
        }
        results.addResults(SearchCategory.NAME, names);
        results.addResults(SearchCategory.ENGLISH_NAME, englishNames);
        results.addResults(SearchCategory.SHORT_PY, shortPinyins);
        results.addResults(SearchCategory.FULL_PY, fullPinyins);
    }

    private void searchByPhone(CharSequence keyword, SearchResultStore results) {
        String key = String.valueOf(keyword);
        List<SearchItem> phones = new LinkedList<>();
        for (ChatRoomMember member : chatRoom.getRoomMembers()) {
            if (member == null || member.getWorkCell() == null) {
                continue;
            }
            String phone = member.getWorkCell().getPhoneNumber();
            if (!TextUtils.isEmpty(phone) && phone.contains(key)) {
                phones.add(createResult(member, SearchCategory.PHONE, phone, key));
            }
        }
        results.addResults(SearchCategory.PHONE, phones);
    }

    private MemberResult createResult(ChatRoomMember member, SearchCategory category, String containText, String keyword) {
        String department = "";
        String position = "";
        if (member.getMemberJid() != null && !TextUtils.isEmpty(mainCorpTid)) {
            TenementInfo info = GzbIMClient.getInstance().contactModule()
                    .getOrgUnitInfoByJid(mainCorpTid, member.getMemberJid().getId());
            if (info != null) {
                department = info.getDepartment();
                position = info.getPosition();
            }
        }
        return MemberResult.create(member, category, containText, keyword, department, position);
    }

    /**
     * A room member found by a search, with the member's department and position for display.
     */
    public static class MemberResult extends SearchItem<ChatRoomMember, ContactSortKey> {

        private final CharSequence department;
        private final CharSequence position;

        public MemberResult(Object key, ChatRoomMember member, ContactSortKey sortKey, SearchCategory category,
                            CharSequence matchedText, CharSequence department, CharSequence position) {
            super(key, member, sortKey, category, matchedText);
            this.department = department;
            this.position = position;
        }

        /**
         * Never null.
         */
        public CharSequence getDepartment() {
            return department == null ? "" : department;
        }

        /**
         * Never null.
         */
        public CharSequence getPosition() {
            return position == null ? "" : position;
        }

        public static MemberResult create(ChatRoomMember member, SearchCategory category, String containText,
                                          String keyword, String department, String position) {
            // Earlier matches first, then short pinyin and name.
            int index = !TextUtils.isEmpty(containText)
                    ? containText.toLowerCase(Locale.ENGLISH).indexOf(keyword.toLowerCase(Locale.ENGLISH))
                    : Integer.MAX_VALUE;
            Object key = member.getMemberJid() != null ? member.getMemberJid().getId() : member;
            return new MemberResult(key, member, new ContactSortKey(index, member.getShortPy(), member.getMemberName()),
                    category, keyword, department, position);
        }
    }
}
