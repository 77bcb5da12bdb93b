/*
 * Builds the flat, sorted entry list for a contact picker. It holds fixed header entries (recent,
 * group trees, chat room, friends, phone contacts, subscriptions) plus any friend items the caller
 * sets. Header titles and icons come from UI config, with string-resource fallbacks. The flags bit
 * mask chosen at construction decides which headers appear. refreshItems rebuilds the list under a
 * lock on items whenever friends or the user entry change, then sorts by each item's order. The
 * getters read that list under the same lock, and getGroupTreeAt maps a position back to a group
 * tree by index arithmetic.
 */
package com.renlelia.gzb.model.pick;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.contact.pick.PickGroupTreeDataSource;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class PickDataSource implements IDataSource {
    private static final String TAG = PickDataSource.class.getSimpleName();
    /**
     * Holds one header per group tree. It stays empty when there is no group tree source or the
     * source has no trees.
     */
    private List<PickHeaderItem> groupItems;
    private PickHeaderItem chatRoomItem;
    private PickHeaderItem friendEntry;
    private PickHeaderItem contactsEntry;
    private PickHeaderItem recentEntry;
    private PickHeaderItem publicAccountEntry;
    private PickUserItem userEntry;

    /**
     * The raw IDataSource type makes this return Object; getItemAt gives the typed PickItem.
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Order matters here. context must be set before initCommonEntries, whose language lookups
     * read this.context. groupTreeSource must be set before initGroupTreeEntries reads it.
     * refreshItems runs last, once every entry exists. items is already non-null because field
     * initializers run before the constructor body.
     */
    public PickDataSource(Context context, int flags) {
        this.context = context;
        this.flags = flags;
        initCommonEntries(context);
        initSubscriptionEntry(context);
        groupTreeSource=GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource();
        initGroupTreeEntries(context);
        refreshItems();
    }

    private void initCommonEntries(Context context) {
        CropCircleTransformation imgTransformation=new CropCircleTransformation(context);

        String chatRoomTitle="";
        String iconUrl="";
        ContactExtraInfo.PersonalItem chatRoomConfig = UIConfig.getInstance(context).getPersonalItem("top");
        if(null!=chatRoomConfig){
            chatRoomTitle = LanguageUtils.getMatchedLanguageText(this.context, chatRoomConfig.getName(), chatRoomConfig.getNameEn(), chatRoomConfig.getNameTw());
            iconUrl=chatRoomConfig.getIcon();
        }
        // Falls back to the chat_room string when the config entry is missing or its localized
        // name is empty; without config the icon URL stays empty. The friend and contacts entries
        // below follow the same pattern with orders 2003 and 2004.
        chatRoomItem = PickHeaderItem.create(-1, TextUtils.isEmpty(chatRoomTitle)?context.getResources().getString(R.string.chat_room):chatRoomTitle,iconUrl, R.drawable.gzb_ic_default_group, 2002,"label_group");

        String friendIconUrl = "";
        String friendTitle = "";
        ContactExtraInfo.PersonalItem friendConfig = UIConfig.getInstance(context).getPersonalItem("friend");
        if (null != friendConfig) {
            friendTitle = LanguageUtils.getMatchedLanguageText(this.context, friendConfig.getName(), friendConfig.getNameEn(), friendConfig.getNameTw());
            friendIconUrl = friendConfig.getIcon();
        }
        friendEntry = PickHeaderItem.create(-1, TextUtils.isEmpty(friendTitle)?context.getResources().getString(R.string.my_friend):friendTitle,friendIconUrl, R.drawable.gzb_ic_default_friend, 2003,"label_friend");

        String contactsIconUrl = "";
        String contactsTitle = "";
        ContactExtraInfo.PersonalItem contactsConfig = UIConfig.getInstance(context).getPersonalItem("localContact");
        if (null != contactsConfig) {
            contactsTitle = LanguageUtils.getMatchedLanguageText(this.context, contactsConfig.getName(), contactsConfig.getNameEn(), contactsConfig.getNameTw());
            contactsIconUrl = contactsConfig.getIcon();
        }
        contactsEntry = PickHeaderItem.create(-1, TextUtils.isEmpty(contactsTitle)?context.getResources().getString(R.string.moblie_contacts):contactsTitle, contactsIconUrl,R.drawable.gzb_ic_default_contacts, 2004,"label_cellphone");
        // The recent entry has a fixed resource title, no icon URL and order -1, so sorting puts
        // it ahead of the group tree and other header entries.
        recentEntry= PickHeaderItem.create(-1, context.getResources().getString(R.string.label_recent_contact),null, R.drawable.gzb_ic_default_recent_contacts, -1, "label_recent_contact");
    }

    private void initSubscriptionEntry(Context context) {
        //add public account entry
        String subcriptionTitle="";
        String iconUrl="";
        ContactExtraInfo.PersonalItem subcriptionConfig = UIConfig.getInstance(context).getPersonalItem("subscription");
        if(null!=subcriptionConfig){
            subcriptionTitle= LanguageUtils.getMatchedLanguageText(this.context, subcriptionConfig.getName(), subcriptionConfig.getNameEn(), subcriptionConfig.getNameTw());
            iconUrl=subcriptionConfig.getIcon();
        }
        // Order 2005 places the subscription entry after the contacts entry (2004).
        publicAccountEntry = PickHeaderItem.create(-1, TextUtils.isEmpty(subcriptionTitle)?context.getString(R.string.subscription_account):subcriptionTitle, iconUrl,R.drawable.gzb_ic_default_public, 2005,"label_public_account");
    }

    private void initGroupTreeEntries(Context context) {
        groupItems=new ArrayList<PickHeaderItem>();
        // A null source or zero trees leaves groupItems empty, so refreshItems adds no group tree
        // headers.
        if(null!=groupTreeSource && groupTreeSource.getGroupTreeSize()!=0){
            // Orders count up from 1001 in source order. For example, three trees get 1001, 1002
            // and 1003, which sort in that order ahead of the chat room entry at 2002.
            int i=1001;
            for (PickGroupTreeDataSource.GroupTree gt:groupTreeSource.getGroupTrees()){
                PickHeaderItem groupItem = PickHeaderItem.create(-1, gt.getName(),"", R.drawable.gzb_ic_default_onduty, i,"label_group_tree");
                groupItems.add(groupItem);
                i++;
            }
        }
    }

    @Override
    public int getSize() {

        return CollectionUtils.isEmpty(items) ? 0 : items.size();
    }

    /**
     * The lock keeps this read from overlapping a rebuild in refreshItems. A position outside
     * 0..getSize()-1 throws IndexOutOfBoundsException from ArrayList.get.
     */
    public PickItem getItemAt(int position) {
        synchronized (items) {
            return items.get(position);
        }
    }

    @Override
    public int getItemType(int position) {
        synchronized (items) {
            return items.get(position).getType();
        }
    }

    @Override
    public long getItemId(int position) {
        synchronized (items) {
            return items.get(position).getId();
        }
    }

    /**
     * Flag bits: 2 friends; 4, 0x20 and 0x80 each show the recent entry; 8 chat room; 0x10 phone
     * contacts; 0x40 subscriptions; 0x100 group trees.
     */
    private boolean isChatRoomVisible() {
        return (flags & 8) != 0;
    }

    private boolean isGroupTreeVisible(){
        return (flags & 0x100) != 0;
    }

    public boolean isRecentFlagSet() {
        return (flags & 4) != 0;
    }

    private boolean isContactsVisible() {
        return (flags & 0x10) != 0;
    }

    private boolean isRecentVisible() {
        return (flags & 0x20) != 0;
    }

    private boolean isPublicAccountVisible() { return (flags & 0x40) != 0; }
    /**
     * Always false, so refreshItems never adds userEntry whatever the flags.
     */
    public boolean isUserEntryVisible(){
        return false;
    }

    public boolean isRecentFlagSet2() {
        return (flags & 0x80) != 0;
    }

    public boolean isFriendVisible() {
        return (flags & 2) != 0;
    }

    /**
     * Subtracts one when any recent bit is set, then subtracts the friend count. For example, with
     * the recent entry shown and 3 friends, position 5 maps to index 1.
     */
    private int toGroupTreeIndex(int position) {
        int index = (isRecentVisible() || isRecentFlagSet() || isRecentFlagSet2()) ? (position - 1) : position;
        index -= getFriendCount();
        return index;
    }

    public int getFriendCount() {
        return null != friendItems ? friendItems.size() : 0;
    }

    public List<PickFriendItem> getFriendItems() {
        return friendItems;
    }

    /**
     * Keeps the caller's list reference without copying, then rebuilds items. A null list counts
     * as zero friends and adds nothing.
     */
    public void setFriendItems(List<PickFriendItem> friendItems) {
        this.friendItems = friendItems;
        refreshItems();
    }

    private List<PickFriendItem> friendItems;

    public void setUserEntry(PickUserItem userEntry) {
        this.userEntry = userEntry;
        refreshItems();
    }

    /**
     * Rebuilds from scratch on each call, so entries never duplicate across refreshes. All work
     * happens under the items lock, so the locked getters never see a half-built list.
     */
    private void refreshItems() {
        synchronized (items) {
            items.clear();
            // Any of the three recent bits adds the entry once; toGroupTreeIndex uses the same
            // test.
            if (isRecentVisible() || isRecentFlagSet() || isRecentFlagSet2())
                items.add(recentEntry);

            if (!CollectionUtils.isEmpty(friendItems))
                items.addAll(friendItems);

            if (isGroupTreeVisible()) {
                items.addAll(groupItems);
            }

            if (isChatRoomVisible())
                items.add(chatRoomItem);

            if (isFriendVisible())
                items.add(friendEntry);

            if (isContactsVisible())
                items.add(contactsEntry);

            if (isPublicAccountVisible()) {
                items.add(publicAccountEntry);
            }

            if (isUserEntryVisible()) {
                items.add(userEntry);
            }

            // Sorts ascending by order. Collections.sort is stable, so items with equal order keep
            // their insertion order: recent, friends, group trees, then the other headers.
            Collections.sort(items,new Comparator() {
                @Override
                public int compare(Object o, Object o2) {
                    return compareByOrder((PickItem)o,(PickItem)o2);
                }

                public int compareByOrder(PickItem pickItem0,PickItem pickItem1){
                    return pickItem0.getOrder()-pickItem1.getOrder();
                }
            });
        }
    }

    /**
     * Taken from the contact module in the constructor; initGroupTreeEntries handles it being
     * null.
     */
    private PickGroupTreeDataSource groupTreeSource;
    // bit mask selecting which entries are shown
    private int flags = 1;
    /**
     * Created at declaration, so the constructor's refreshItems and every getter can lock on it.
     * The reference is never reassigned, which keeps the lock object the same throughout.
     */
    private List<PickItem> items = new ArrayList<PickItem>();
    private Context context;

    public PickGroupTreeDataSource.GroupTree getGroupTreeAt(int position) {
        int groupIndex = toGroupTreeIndex(position);
        return groupTreeSource.getGroupTrees().get(groupIndex);
    }
}
