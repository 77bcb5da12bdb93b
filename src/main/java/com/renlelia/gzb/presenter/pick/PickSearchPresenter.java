/*
 * Runs the picker's keyword search on a worker thread. search() cancels any pending task and
 * ignores keywords that KeywordRecognizer does not categorize. Otherwise it schedules a task that
 * sleeps 500 ms and then, inside one database transaction, posts the keyword, queries the engines
 * enabled by the flags and posts the converted results. runSearch builds a composite engine and
 * returns sorted, de-duplicated SearchItems; dispatchResults routes each item by its result class
 * to an add method that builds a PickItem. The keyword event and the result bundle both go out on
 * the attached event bus.
 */
package com.renlelia.gzb.presenter.pick;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.localcontact.LocalContactHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.pick.PickItem;
import com.renlelia.gzb.presenter.BasePresenter;
import com.renlelia.gzb.search2.CompositeSearchingEngine;
import com.renlelia.gzb.search2.ContactSearchEngine;
import com.renlelia.gzb.search2.ConversationSearchingEngine;
import com.renlelia.gzb.search2.FriendSearchEngine;
import com.renlelia.gzb.search2.HighlightUtils;
import com.renlelia.gzb.search2.LocalContactSearchEngine;
import com.renlelia.gzb.search2.PublicAccountSearchEngine;
import com.renlelia.gzb.search2.RoomSearchingEngine;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.ResultDeduplicator;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PickSearchPresenter extends BasePresenter<Fragment> {
    private static final String TAG = PickSearchPresenter.class.getSimpleName();

    /**
     * Posted just before the engines are queried, so listeners know which keyword is in progress.
     */
    public static class SearchKeywordEvent {
        public CharSequence keyword;
    }
    /**
     * Result event: text is the keyword that was searched, and items are the PickItems in the
     * engines' sorted order.
     */
    public static class SearchResultBundle {
        public CharSequence text;
        public List<PickItem> items;
    }

    public PickSearchPresenter(Context ctx) {
        super(ctx, TAG);
    }

    /**
     * Holds only the most recently scheduled search; search() cancels it before scheduling
     * another.
     */
    private TaskRunnable searchTask;

    /**
     * Bit 1 adds contacts, with 0x200 switching that engine's cache on or off; 0x10 adds rooms,
     * 0x100 conversations, 0x40 public accounts, 8 friends and 0x20 local contacts. For example,
     * flags 0x211 searches contacts with the cache on, plus rooms.
     */
    private List<SearchItem> runSearch(final int flags, final List<String> filterJids, final CharSequence keyword) {
        List<SearchingEngine> engines = new LinkedList<>();
        if ((flags & 1) != 0) {
            // filterJids is passed only to the contact engine.
            ContactSearchEngine engine = new ContactSearchEngine(filterJids, Integer.MAX_VALUE, null);
            if ((flags & 0x200) != 0) {
                engine.setCacheEnabled(true);
            } else {
                engine.setCacheEnabled(false);
            }
            engines.add(engine);
        }
        if ((flags & 0x10) != 0) {
            engines.add(new RoomSearchingEngine());
        }
        if ((flags & 0x100) != 0) {
            engines.add(new ConversationSearchingEngine(Integer.MAX_VALUE));
        }
        if ((flags & 0x40) != 0) {
            engines.add(new PublicAccountSearchEngine());
        }
        if ((flags & 8) != 0) {
            engines.add(new FriendSearchEngine());
        }
        if ((flags & 0x20) != 0) {
            engines.add(new LocalContactSearchEngine());
        }

        CompositeSearchingEngine engine = new CompositeSearchingEngine(engines);
        SearchResultStore store = new SearchResultStore();

        // The categories cover name, English name, short and full pinyin, extension phone and
        // phone matches, and are handed to getSortedResults.
        List<SearchCategory> searchCategories = new LinkedList<>();
        searchCategories.add(SearchCategory.NAME);
        searchCategories.add(SearchCategory.ENGLISH_NAME);
        searchCategories.add(SearchCategory.SHORT_PY);
        searchCategories.add(SearchCategory.FULL_PY);
        searchCategories.add(SearchCategory.EXTPHONE);
        searchCategories.add(SearchCategory.PHONE);

        // the engines escape or bind the keyword themselves
        String escapedKeyword = String.valueOf(keyword);

        List<SearchItem> items = engine.search(escapedKeyword, store).getSortedResults(searchCategories);
        // Duplicates are removed from the sorted list in place, and that same list is returned.
        ResultDeduplicator.create().removeDuplicates(items);
        return items;
    }

    /**
     * Builds a visitor row from the contact's vcard; the last PickItem argument is always an empty
     * label here.
     */
    private void addVisitorResult(ContactSearchEngine.ContactSearchResult result, SearchResultBundle bundle) {
        Vcard vcard = result.getSource();
        String jid = vcard.getUserId();
        PickVisitorAccount pickOpt = new PickVisitorAccount(jid, vcard.getNickName(), true);

        CharSequence department = result.getDepartment();
        if (department == null) {
            department = "";
        }

        PickItem item;
        if(String.valueOf(department).contains("@wxpublicaccount")){
            getContext().getString(R.string.from_WeChat);
        }
         item = new PickItem(pickOpt, jid, vcard.getNickName(), vcard.getAvatarUrl(),vcard.getSex(), "");
        bundle.items.add(item);
    }

    /**
     * Contact rows select the vcard's work cell number as a VcardItem of type 2, pass the result's
     * position to the item, and show the department as extra text.
     */
    private void addContactResult(ContactSearchEngine.ContactSearchResult result, SearchResultBundle bundle) {
        Vcard vcard = result.getSource();
        String jid = vcard.getUserId();
        PickContact pickOpt = new PickContact(jid, new VcardItem(vcard.getWorkCell().getPhoneNumber(), 2), true);
        PickItem pickItem = new PickItem(pickOpt, jid, vcard.getNickName(), vcard.getAvatarUrl(), vcard.getSex(), result.getPosition());
        pickItem.setExtraText(String.valueOf(result.getDepartment()));
        bundle.items.add(pickItem);
    }

    /**
     * Extra text is set only for phone or extension-phone matches, as a highlighted form of the
     * matched text; every other match gets an empty string.
     */
    private void addFriendResult(FriendSearchEngine.FriendSearchResult result, SearchResultBundle bundle) {
        Vcard vcard = result.getSource();
        String jid = vcard.getUserId();
        PickContact pickOpt = new PickContact(jid, new VcardItem(vcard.getWorkCell().getPhoneNumber(), 2), true);
        String text = getContext().getString(R.string.friend);
        PickItem pickItem = new PickItem(pickOpt, jid, vcard.getNickName(), vcard.getAvatarUrl(), vcard.getSex(), result.getPosition());
        CharSequence extraText = "";
        if (result.getCategory() == SearchCategory.PHONE || result.getCategory() == SearchCategory.EXTPHONE) {
            extraText = HighlightUtils.highlight("", result.getMatchedText(), 0xffff0000);
        }
        pickItem.setExtraText(extraText);
        bundle.items.add(pickItem);
    }

    /**
     * The row uses the room subject as its title and is marked verified when the room is
     * certified.
     */
    private void addChatRoomResult(SearchItem searchResult, SearchResultBundle bundle) {
        ChatRoom chatRoom = (ChatRoom) searchResult.getSource();
        String jid = chatRoom.getChatRoomId().getId();
        PickChatRoom pickOpt = new PickChatRoom(jid, chatRoom.getSubject(), true);
        PickItem pickItem = new PickItem(pickOpt, jid, chatRoom.getSubject(), chatRoom.getAvatarUrl(), "0");
        pickItem.setVerified(chatRoom.isCertified());

        String text = null;
        switch (searchResult.getCategory()) {
            case NAME:
                text = chatRoom.getSubject();
                break;
            case SHORT_PY:
                text = chatRoom.getShortPinyin();
                break;
            case FULL_PY:
                text = chatRoom.getPinyin();
                break;
            default:
                text = null;
        }
        if (text != null) {
            HighlightUtils.highlight(text, searchResult.getMatchedText(), 0xffff0000);
        }
        bundle.items.add(pickItem);
    }
    /**
     * The selectable number comes from LocalContactHelper by jid, while the extra text shows
     * getPhoneNum(), highlighted only for PHONE matches.
     */
    private void addLocalContactResult(SearchItem searchResult, SearchResultBundle bundle) {
        LocalContact localContact = (LocalContact) searchResult.getSource();
        String jid = localContact.getUserId();
        VcardItem vcardItem = new VcardItem(LocalContactHelper.getLocalContactNumByJid(jid), 2);
        PickLocalContact pickOpt = new PickLocalContact(jid, localContact.getName(), vcardItem, true);
        PickItem pickItem = new PickItem(pickOpt, jid, localContact.getName(), "", "0", "");
        CharSequence phoneText = localContact.getPhoneNum();
        if (searchResult.getCategory() == SearchCategory.PHONE) {
            phoneText = HighlightUtils.highlight(phoneText, searchResult.getMatchedText(), 0xffff0000);
        }
        pickItem.setExtraText(phoneText);
        bundle.items.add(pickItem);
    }

    /**
     * The result's id is turned into a public-type jid and looked up again; only accounts found
     * this way and marked interactive are added, which matches the filter loadItems applies to
     * public-account conversations.
     */
    private void addPublicAccountResult(SearchItem searchResult, SearchResultBundle bundle) {
        PublicAccount pa = (PublicAccount) searchResult.getSource();
        String jid = pa.getJid().getId();

        GzbId publicAccountId = new GzbId(GzbIdUtils.generateJid(jid, GzbIdType.PUBLIC));
        PublicAccount account = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(publicAccountId);
        if (account != null && account.isInteractive()) {
            PickPublicAccount pickOpt = new PickPublicAccount(jid, pa.getName(), pa.getIconUrl(), true);
            PickItem pickItem = new PickItem(pickOpt, jid, pa.getName(), pa.getIconUrl(), "0");
            String text = null;
            switch (searchResult.getCategory()) {
                case NAME:
                    text = pa.getName();
                    break;
                case SHORT_PY:
                    text = pa.getShortPinyin();
                    break;
                case FULL_PY:
                    text = pa.getPinyin();
                    break;
                default:
                    text = null;
            }
            if (text != null) {
                HighlightUtils.highlight(text, searchResult.getMatchedText(), 0xffff0000);
            }
            bundle.items.add(pickItem);
        }
    }

    private void dispatchResults(List<SearchItem> searchItems, CharSequence text, int flags) {
        SearchResultBundle bundle = new SearchResultBundle();
        bundle.items = new ArrayList<>();
        bundle.text = text;
        for (SearchItem item : searchItems) {
            if (item instanceof ContactSearchEngine.ContactSearchResult) {
                ContactSearchEngine.ContactSearchResult contactSearchResult = (ContactSearchEngine.ContactSearchResult)item;
                if(!contactSearchResult.getSource().getStatus().equals("delete")) {
                    if(contactSearchResult.getSource().getJid().contains("@jevisitor")){
                        addVisitorResult((ContactSearchEngine.ContactSearchResult) item, bundle);
                    } else {
                        addContactResult((ContactSearchEngine.ContactSearchResult) item, bundle);
                    }
                }
            } else if (item instanceof FriendSearchEngine.FriendSearchResult) {
                FriendSearchEngine.FriendSearchResult friendSearchResult = (FriendSearchEngine.FriendSearchResult) item;
                if(!friendSearchResult.getSource().getStatus().equals("delete")){
                    addFriendResult((FriendSearchEngine.FriendSearchResult) item, bundle);
                }
            } else if (item instanceof RoomSearchingEngine.RoomResult) {
                if ((flags & 0x10) != 0) {
                    addChatRoomResult(item, bundle);
                }
            } else if (item instanceof LocalContactSearchEngine.LocalContactSearchResult) {
                addLocalContactResult(item, bundle);
            } else if (item instanceof PublicAccountSearchEngine.PublicAccountSearchResult) {
                addPublicAccountResult(item, bundle);
            }
        }
        // The bundle is posted even when no items were added, so listeners still receive the
        // keyword with an empty list.
        getAttachedEventBus().post(bundle);
    }

    private void postKeyword(String keyword) {
        SearchKeywordEvent event = new SearchKeywordEvent();
        event.keyword = keyword;
        getAttachedEventBus().post(event);
    }

    /**
     * The previous task is cancelled before the keyword check, so a rejected keyword still cancels
     * it and schedules nothing new.
     */
    public void search(final int flags, final List<String> filterJids, final CharSequence keyword) {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        if (!KeywordRecognizer.isCategorized(keyword)) {
            return;
        }
        searchTask = new TaskRunnable() {
            @Override
            protected void doRun() throws InterruptedException {
                // The 500 ms wait comes before any database work; an InterruptedException from the
                // sleep leaves doRun before the transaction begins.
                Thread.sleep(500);
                Logger.i(TAG, "pick member search wait for database");
                // Any exception while posting, searching or dispatching is logged, leaves the
                // transaction unsuccessful, and the transaction is still ended in finally.
                DBHelper.beginTransaction();
                try {
                    Logger.i(TAG, "begin pick member search");
                    // The keyword event is always posted before the result bundle for the same
                    // keyword.
                    postKeyword(String.valueOf(keyword));
                    List<SearchItem> searchItems = runSearch(flags, filterJids, keyword);
                    dispatchResults(searchItems, keyword, flags);
                    DBHelper.setTransactionSuccessful();
                    Logger.i(TAG, "end pick member search");
                } catch (Exception e) {
                    Logger.e(TAG, "pick member search failed:" + e);
                } finally {
                    DBHelper.endTransaction();
                }
            }
        };
        runOnWorkerThread(searchTask);
    }
}
