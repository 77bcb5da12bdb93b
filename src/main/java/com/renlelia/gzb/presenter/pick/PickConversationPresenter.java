/*
 * Builds the list of recent chats that can be picked. It gathers the conversation types enabled in
 * pickFlags and merges them with SIP call-log entries, grouped by peer id. Only the newest record
 * per peer is kept, the rows are sorted newest first, and each becomes a PickItem with name,
 * avatar and sex. All reads run inside one DBHelper transaction, which is marked successful only
 * when the whole load finishes and is always ended in finally. loadItems is annotated for worker
 * threads and builds a new list on every call.
 */
package com.renlelia.gzb.presenter.pick;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatroom.ChatRoomHelper;
import com.syvitec.sdk.dba.conversation.ConversationHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.pick.PickItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickConversationPresenter extends PickPresenter {
    private static final String TAG = PickConversationPresenter.class.getSimpleName();

    // bit mask of the conversation types that may be picked
    private int pickFlags = 1;

    /**
     * This is the only constructor, so the caller's flags always replace the initial value of 1
     * before loadItems can run.
     */
    public PickConversationPresenter(Context ctx, int flags) {
        super(ctx, TAG);
        this.pickFlags = flags;
    }

    @Override
    @WorkerThread
    List<PickItem> loadItems() {
        List<PickItem> items = new ArrayList<>();

        // Starts with Conversation objects only and later holds SipCallLog entries as well, which
        // is why the element type is Object and why TimestampComparator accepts both kinds.
        List<Object> conversationOrSipCallLogs = new ArrayList<>();
        // If any query throws, setTransactionSuccessful is skipped but endTransaction still runs
        // in finally, so the transaction is never left open.
        DBHelper.beginTransaction();
        try {
            // Bit 0x20 adds private chats, 4 adds chat rooms, 0x40 adds public accounts and 0x80
            // adds visitors; for example, flags 0x24 loads only private and room conversations.
            if ((pickFlags & 0x20) != 0) {
                List<Conversation> conversations = ConversationHelper.getInstance().getConversations(GzbConversationType.PRIVATE);
                conversationOrSipCallLogs.addAll(conversations);
            }
            if ((pickFlags & 4) != 0) {
                List<Conversation> conversations = ConversationHelper.getInstance().getConversations(GzbConversationType.CHATROOM);
                conversationOrSipCallLogs.addAll(conversations);
            }

            // A public-account conversation is kept only when its account is found and
            // interactive; the same check is repeated when the rows are built.
            if ((pickFlags & 0x40) != 0) {
                List<Conversation> conversations = ConversationHelper.getInstance().getConversations(GzbConversationType.PUBLIC);
                for (Conversation conversation : conversations) {
                    PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(conversation.getChatWithId());
                    if (publicAccount != null && publicAccount.isInteractive()) {
                        conversationOrSipCallLogs.add(conversation);
                    }
                }
            }
            if ((pickFlags & 0x80) != 0) {
                List<Conversation> conversations = ConversationHelper.getInstance().getConversations(GzbConversationType.VISITOR);
                conversationOrSipCallLogs.addAll(conversations);
            }

            // Groups records by peer id so that a peer with both a conversation and call logs ends
            // up as a single row; the raw List type lets both kinds share one bucket.
            Map<String, List> map = new HashMap<>();
            // The unchecked double cast holds at this point because only Conversation objects have
            // been added so far.
            for (Conversation conversation : (List<Conversation>) (List) conversationOrSipCallLogs) {
                List list = map.get(conversation.getChatWithId().getId());
                if (list == null) {
                    list = new ArrayList<Conversation>();
                    map.put(conversation.getChatWithId().getId(), list);
                }
                list.add(conversation);
            }
            // Call logs are merged whatever the pickFlags are, so peers reached by calls can
            // appear as private contacts even when bit 0x20 is clear.
            List<SipCallLog> logs = GzbVoIPClient.getInstance().sipCallModule().getCallLogHistory();
            for (SipCallLog log : logs) {
                // A log without a call jid has no key to group on, so it is skipped.
                if (TextUtils.isEmpty(log.getCallJid())) {
                    continue;
                }
                // The call jid is run through GzbId so it is keyed by the same getId() form that
                // the conversations use.
                List list = map.get(new GzbId(log.getCallJid()).getId());
                if (list == null) {
                    list = new ArrayList<SipCallLog>();
                    map.put(new GzbId(log.getCallJid()).getId(), list);
                }
                list.add(log);
            }
            // The list is reused to hold one winner per id. Example: a peer with a conversation
            // modified at 2000 and a call started at 3000 keeps only the call log, because the
            // comparator sorts in descending order.
            conversationOrSipCallLogs.clear();
            // HashMap iteration order is arbitrary, so the winners are sorted again afterwards.
            for (String key : map.keySet()) {
                List list = map.get(key);
                if (list.size() > 1) {
                    Collections.sort(list, new TimestampComparator());
                }
                conversationOrSipCallLogs.add(list.get(0));
            }
            Collections.sort(conversationOrSipCallLogs, new TimestampComparator());

            for (Object item : conversationOrSipCallLogs) {
                // Call-log winners are shown as private contacts, built the same way as private
                // conversations.
                if (!(item instanceof Conversation)) {
                    if (item instanceof SipCallLog) {
                        SipCallLog log = (SipCallLog)item;
                        String userId = new GzbId(log.getCallJid()).getId();
                        PickContact selectable = new PickContact(userId, true);
                        Vcard vcard = GzbIMClient.getInstance().contactModule().getSimpleVcardFromDB(userId, GzbIdType.PRIVATE);
                        if (vcard != null) {
                            // A contact whose vcard status is "delete" is dropped entirely, with
                            // no fallback to the log's own data.
                            if (!vcard.getStatus().equals("delete")) {
                                items.add(new PickItem(selectable, userId, vcard.getNickName(), vcard.getAvatarUrl(), vcard.getSex()));
                            }
                        } else {
                            // With no vcard, the log's name and avatar id are used; sex is looked
                            // up only when the avatar id is empty, and otherwise "0" is passed.
                            items.add(new PickItem(selectable, userId, log.getCallName(), log.getCallAvatarId(),
                                    TextUtils.isEmpty(log.getCallAvatarId()) ?  GzbIMClient.getInstance().contactModule().getUserSex(userId, GzbIdType.PRIVATE) : "0" ));
                        }
                    }
                    continue;
                }
                Conversation conversation = (Conversation)item;
                if (conversation.getConversationType() == GzbConversationType.PRIVATE) {
                    String userId = conversation.getChatWithId().getId();
                    PickContact selectable = new PickContact(userId, true);
                    Vcard vcard = GzbIMClient.getInstance().contactModule().getSimpleVcardFromDB(userId, GzbIdType.PRIVATE);
                    if (vcard != null) {
                        if (!vcard.getStatus().equals("delete")) {
                            items.add(new PickItem(selectable, userId, vcard.getNickName(), vcard.getAvatarUrl(), vcard.getSex()));
                        }
                    } else {
                        items.add(new PickItem(selectable, userId, conversation.getChatWithName(), conversation.getPortraitUrl(),
                                TextUtils.isEmpty(conversation.getPortraitUrl()) ? GzbIMClient.getInstance().contactModule().getUserSex(userId, GzbIdType.PRIVATE) : "0"));
                    }
                } else if (conversation.getConversationType() == GzbConversationType.CHATROOM) {
                    String roomId = conversation.getChatWithId().getId();
                    // The room name and avatar come from ChatRoomHelper by room id, not from the
                    // conversation record.
                    String roomName = ChatRoomHelper.getRoomNameById(GzbSdk.getInstance().getContext(), roomId);
                    String avatarUrl = ChatRoomHelper.getAvatarUrlByJid(GzbSdk.getInstance().getContext(), roomId);
                    PickChatRoom selectable = new PickChatRoom(roomId, roomName, true);
                    items.add(new PickItem(selectable, roomId, roomName, avatarUrl, "0"));
                } else if (conversation.getConversationType() == GzbConversationType.PUBLIC) {
                    // The account is fetched again because the filter above kept only the
                    // Conversation, not the account.
                    PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(conversation.getChatWithId());
                    if (publicAccount != null && publicAccount.isInteractive()) {
                        PickPublicAccount selectable = new PickPublicAccount(publicAccount.getJid().getId(), publicAccount.getName(), publicAccount.getIconUrl(), true);
                        items.add(new PickItem(selectable, publicAccount.getJid().getId(), publicAccount.getName(), publicAccount.getIconUrl(), "0"));
                    }
                } else if (conversation.getConversationType() == GzbConversationType.VISITOR) {
                    String userId = conversation.getChatWithId().getId();
                    // Visitors are looked up with GzbIdType.VISITOR; if no vcard is found, the
                    // conversation's own name and portrait are used.
                    Vcard vcard = GzbIMClient.getInstance().contactModule().getSimpleVcardFromDB(userId, GzbIdType.VISITOR);
                    if (vcard != null) {
                        PickVisitorAccount selectable = new PickVisitorAccount(userId, vcard.getNickName(), true);
                        // The extra label stays empty unless the vcard jid contains "@jevisitor"
                        // and a public-account jid is stored. A "@wxpublicaccount" jid gives the
                        // from_WeChat string, and any other jid gives the from string followed by
                        // the account name.
                        String publicName = "";
                        if(vcard.getJid().contains("@jevisitor")){
                            publicName = vcard.getPublicAccountJid();
                            if(!TextUtils.isEmpty(publicName)){
                                if(publicName.contains("@wxpublicaccount")){
                                    publicName = getContext().getString(R.string.from_WeChat);
                                } else {
                                    // If no public account is stored for this jid, the label
                                    // stays empty.
                                    PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(new GzbId(publicName));
                                    publicName = publicAccount != null ? getContext().getString(R.string.from) + publicAccount.getName() : "";
                                }
                            }
                        }
                        items.add(new PickItem(selectable, userId, vcard.getNickName(), vcard.getAvatarUrl(),vcard.getSex(), publicName));
                    } else {
                        PickVisitorAccount selectable = new PickVisitorAccount(userId, conversation.getChatWithName(), true);
                        items.add(new PickItem(selectable, userId, conversation.getChatWithName(), conversation.getPortraitUrl(),
                                TextUtils.isEmpty(conversation.getPortraitUrl()) ? GzbIMClient.getInstance().contactModule().getUserSex(userId, GzbIdType.VISITOR) : "0"));
                    }
                }
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
        return items;
    }

    /**
     * Sorts newest first: compare returns rhs compared with lhs, so with lhs=5 and rhs=9 the
     * result is positive and lhs is placed after rhs. Conversations use their modified timestamp
     * and call logs parse their start time as a long. An unparsable start time, or any other type,
     * counts as 0 and sorts last.
     */
    private static class TimestampComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            Long rhsTimestamp = 0L;
            Long lhsTimestamp = 0L;
            if (rhs instanceof Conversation) {
                rhsTimestamp = ((Conversation) rhs).getModifiedTimestamp();
            } else if (rhs instanceof SipCallLog) {
                try {
                    rhsTimestamp = Long.parseLong(((SipCallLog) rhs).getStartTime());
                } catch (NumberFormatException e) {
                }
            }
            if (lhs instanceof Conversation) {
                lhsTimestamp = ((Conversation) lhs).getModifiedTimestamp();
            } else if (lhs instanceof SipCallLog) {
                try {
                    lhsTimestamp = Long.parseLong(((SipCallLog) lhs).getStartTime());
                } catch (NumberFormatException e) {
                }
            }
            return rhsTimestamp.compareTo(lhsTimestamp);
        }
    }
}
