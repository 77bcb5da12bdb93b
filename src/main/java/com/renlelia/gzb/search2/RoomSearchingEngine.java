package com.renlelia.gzb.search2;

import android.text.TextUtils;

import com.renlelia.gzb.search2.core.ContactSortKey;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 从群组中搜索: finds the chat rooms on the device whose name, short pinyin or full pinyin holds
 * the keyword. Each room lands in one category, name before short pinyin before full pinyin;
 * pinned rooms sort before the others.
 */
public class RoomSearchingEngine implements SearchingEngine {

    private final int maxResults;

    public RoomSearchingEngine() {
        this(DEFAULT_SEARCH_RESULT_MAX_LIMIT);
    }

    public RoomSearchingEngine(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public SearchResultStore search(final CharSequence keyword, final SearchResultStore results) {
        KeywordRecognizer recognizer = new KeywordRecognizer();
        recognizer.setResultCallback(new KeywordRecognizer.ResultCallback() {
            @Override
            public void isEmpty() {
                // An empty keyword finds nothing.
            }

            @Override
            public void onAllCharIsChinese() {
                searchRooms(keyword, results);
            }

            @Override
            public void onAllCharIsEnglish() {
                searchRooms(keyword, results);
            }

            @Override
            public void onAllCharIsDigit() {
                searchRooms(keyword, results);
            }

            @Override
            public void onAllCharIsOther() {
                searchRooms(keyword, results);
            }
        });
        recognizer.recognize(keyword);
        return results;
    }

    private void searchRooms(CharSequence keyword, SearchResultStore results) {
        String key = String.valueOf(keyword);
        String lowerKey = key.toLowerCase(Locale.ENGLISH);
        List<ChatRoom> rooms = GzbIMClient.getInstance().chatRoomModule().searchChatRoomByKeyword(key, maxResults);
        List<SearchItem> nameResults = new LinkedList<>();
        List<SearchItem> shortPinyinResults = new LinkedList<>();
        List<SearchItem> fullPinyinResults = new LinkedList<>();
        if (rooms != null) {
            for (ChatRoom room : rooms) {
                boolean isTop = isTopSession(room);
                if (contains(room.getSubject(), lowerKey)) {
                    nameResults.add(RoomResult.create(room, SearchCategory.NAME, room.getSubject(), key, isTop));
                } else if (contains(room.getShortPinyin(), lowerKey)) {
                    shortPinyinResults.add(RoomResult.create(room, SearchCategory.SHORT_PY, room.getShortPinyin(), key, isTop));
                } else if (contains(room.getPinyin(), lowerKey)) {
                    fullPinyinResults.add(RoomResult.create(room, SearchCategory.FULL_PY, room.getPinyin(), key, isTop));
                }
            }
        }
        results.addResults(SearchCategory.NAME, nameResults);
        results.addResults(SearchCategory.SHORT_PY, shortPinyinResults);
        results.addResults(SearchCategory.FULL_PY, fullPinyinResults);
    }

    private static boolean contains(String text, String lowerKey) {
        return !TextUtils.isEmpty(text) && text.toLowerCase(Locale.ENGLISH).contains(lowerKey);
    }

    private static boolean isTopSession(ChatRoom room) {
        if (room.getChatRoomId() == null) {
            return false;
        }
        GzbJid jid = new GzbJid(room.getChatRoomId().getId(), GzbIdType.CHATROOM);
        return GzbIMClient.getInstance().topContactModule().isTopContactExist(jid.getJid());
    }

    /**
     * A chat room found by a search.
     */
    public static class RoomResult extends SearchItem<ChatRoom, ContactSortKey> {

        private final boolean topSession;

        public RoomResult(Object key, ChatRoom room, ContactSortKey sortKey, SearchCategory category,
                          CharSequence matchedText, boolean topSession) {
            super(key, room, sortKey, category, matchedText);
            this.topSession = topSession;
        }

        /**
         * Whether the room is pinned in the conversation list.
         */
        public boolean isTopSession() {
            return topSession;
        }

        /**
         * @param containText the room text the keyword was found in
         * @param keyword     the keyword, kept as the matched text for highlighting
         */
        public static RoomResult create(ChatRoom room, SearchCategory category, String containText,
                                        String keyword, boolean isTopSession) {
            // Pinned rooms first, then by where the keyword starts in the matched text (earlier
            // first), then by short pinyin and name.
            long index = !TextUtils.isEmpty(containText)
                    ? containText.toLowerCase(Locale.ENGLISH).indexOf(keyword.toLowerCase(Locale.ENGLISH))
                    : Integer.MAX_VALUE;
            long order = (isTopSession ? 0L : 1L << 32) + index;
            ContactSortKey sortKey = new ContactSortKey(order, room.getShortPinyin(), room.getSubject());
            Object key = room.getChatRoomId() != null ? room.getChatRoomId().getId() : room;
            return new RoomResult(key, room, sortKey, category, keyword, isTopSession);
        }
    }
}
