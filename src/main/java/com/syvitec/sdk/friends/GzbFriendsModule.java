package com.syvitec.sdk.friends;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardMeta;
import com.syvitec.sdk.dba.friends.FriendApplyMessageHelper;
import com.syvitec.sdk.dba.friends.FriendHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.friends.packet.AcceptFriendIQ;
import com.syvitec.sdk.smack.ext.friends.packet.AddFriendsIQ;
import com.syvitec.sdk.smack.ext.friends.packet.CancelAddFriendIQ;
import com.syvitec.sdk.smack.ext.friends.packet.CheckFriendApply;
import com.syvitec.sdk.smack.ext.friends.packet.DeleteFriendsIQ;
import com.syvitec.sdk.smack.ext.friends.packet.GetFriendApplyListIQ;
import com.syvitec.sdk.smack.ext.friends.packet.GetFriendsListIQ;
import com.syvitec.sdk.smack.ext.friends.packet.RefuseFriendIQ;
import com.syvitec.sdk.smack.ext.utils.packet.GetUsersWithAuthKeyIQ;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Description : 好友管理摸块
 */
public class GzbFriendsModule {
    private static final String TAG = "GzbFriendsModule";
    private IMLib imLib;
    private Context mContext;

    public GzbFriendsModule(Context context) {
        mContext = context;
    }

    public void onBind(IMLib imLib) {
        this.imLib = imLib;
        GzbIMClient.getInstance().addAsyncPacketListener(new FriendsListenerImpl(), new FriendsFilterImpl());
    }

    void onReceiveFriendMessage(String from, Message message) {
        FriendsHandlerFactory.handlerRecvMessage(mContext, from, message);
    }

    /**
     * 添加好友
     *
     * @param userIdList
     * @param callback
     */
    public void addFriends(final List<String> userIdList, final IResult<String, GzbErrorCode> callback) {
        AddFriendsIQ cmd = new AddFriendsIQ();
        cmd.setUserIdList(userIdList);
        cmd.setReturnDetail(true);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener<AddFriendsIQ>() {
            @Override
            public void onSuccess(AddFriendsIQ addFriendsIQ) {
                if (!addFriendsIQ.getResultList().isEmpty()) {
                    AddFriendsIQ.AddFriendResult addFriendResult = addFriendsIQ.getResultList().get(0);
                    if (addFriendResult.isDone()) {
                        if (callback != null) {
                            callback.onSuccess(addFriendResult.getUserId());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_NOT_ALLOWED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException ex) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(ex.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 通过手机号添加好友
     *
     * @param mobileList
     * @param callback
     */
    public void addFriendsForMobile(final List<String> mobileList, final IResult callback) {
        AddFriendsIQ cmd = new AddFriendsIQ();
        cmd.setUserMobiles(mobileList);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener<AddFriendsIQ>() {
            @Override
            public void onSuccess(AddFriendsIQ addFriendsIQ) {
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException ex) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(ex.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 取消好友申请
     *
     * @param userId
     * @param callback
     */
    public void cancelAddFriend(final String userId, final IResult callback) {
        CancelAddFriendIQ cancelAddFriendIQ = new CancelAddFriendIQ();
        cancelAddFriendIQ.setUserId(userId);
        GzbIMClient.getInstance().sendStanza(cancelAddFriendIQ, new IRequestListener<CancelAddFriendIQ>() {
            @Override
            public void onSuccess(CancelAddFriendIQ cancelAddFriendIQ) {
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException ex) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(ex.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 同意好友
     *
     * @param userId
     * @param callback
     */
    public void acceptFriend(final String userId, final IResult callback) {
        AcceptFriendIQ cmd = new AcceptFriendIQ();
        cmd.setUserId(userId);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException ex) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(ex.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 拒绝好友
     *
     * @param userId
     * @param callback
     */
    public void refuseFriend(final String userId, final IResult callback) {
        RefuseFriendIQ cmd = new RefuseFriendIQ();
        cmd.setUserId(userId);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener<RefuseFriendIQ>() {
            @Override
            public void onSuccess(RefuseFriendIQ refuseFriendIQ) {
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException ex) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(ex.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 删除好友（可批量）
     *
     * @param userList
     * @param callback
     */
    public void delFriend(final List<String> userList, final IResult callback) {
        DeleteFriendsIQ cmd = new DeleteFriendsIQ();
        cmd.addAllUserId(userList);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener<DeleteFriendsIQ>() {
            @Override
            public void onSuccess(DeleteFriendsIQ deleteFriendsIQ) {
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException ex) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(ex.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 获取好友
     *
     * @param startIndex
     * @param pageLimit
     * @param callback
     */
    public void getFriends(int startIndex, int pageLimit, final IResult callback) {
        final long begin = System.currentTimeMillis();
        GetFriendsListIQ cmd = new GetFriendsListIQ();
        cmd.setStartIndex(startIndex);
        cmd.setResultRows(pageLimit);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener<GetFriendsListIQ>() {
            @Override
            public void onSuccess(GetFriendsListIQ query) {
                List<String> friendIds = FriendHelper.getFriendIds();
                List<VcardMeta> getContacts = new ArrayList<>();
                List<String> tempFriendIds = new ArrayList<>();
                tempFriendIds.addAll(query.getFriendIdList());
                tempFriendIds.removeAll(friendIds);
                for (String userId : tempFriendIds) {
                    String version = "0";
                    if (VcardHelper.isVcardExist(userId)) {
                        Vcard vcard = VcardHelper.getVcardByUserId(userId);
                        FriendHelper.insert(mContext, vcard);
                        version = vcard.getVersion();
                    }
                    getContacts.add(new VcardMeta(userId, version));
                }
                friendIds.removeAll(query.getFriendIdList());
                FriendHelper.delFriends(mContext, friendIds);
                GzbIMClient.getInstance().contactModule().getFriendsVcards(getContacts, null);
                if (callback != null) {
                    callback.onSuccess("");
                }
                Logger.w(TAG, "[syncAllData] getFriends time " + (System.currentTimeMillis() - begin) + "ms");
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(e.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 获取好友申请列表
     *
     * @param startTime
     * @param filterState
     * @param callback
     */
    public void getFriendApplyList(String startTime, String filterState, final IResult callback) {
        GetFriendApplyListIQ cmd = new GetFriendApplyListIQ();
        cmd.setStartTime(startTime);
        if (TextUtils.isEmpty(filterState)) {
            filterState = "applying";
        }
        cmd.setApplyStatus(filterState);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                List<FriendApplyMessage> friendApplyMessageList = ((GetFriendApplyListIQ) stanza).getFriendApplyList();
                // 把friendApplyMessageList 中不存在名片缓存的 向服务端同步一下，把空缺的名片补齐
                for (FriendApplyMessage message : friendApplyMessageList) {
                    String userId = message.getOperatorId().getId();
                    if (!VcardHelper.isVcardExist(message.getOperatorId().getId())) {
                        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(userId, null);
                    }
                }
                FriendApplyMessageHelper.bulkInsertFriendApplyMessage(mContext, friendApplyMessageList);
                Date newStamp = new Date(new Date().getTime() + UserPreHelper.getTimeOffset(mContext));
                UserPreHelper.setLastGetFriendApplyStamp(mContext, newStamp);
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(e.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    /**
     * 多好友请求，单独上报回执
     *
     * @param stampInfos
     */
    public void checkFriendApply(List<FriendApplyMessage> stampInfos) {
        if (!CollectionUtils.isEmpty(stampInfos)) {
            try {
                FriendApplyMessageHelper.updateAllChecked(mContext);
                String userId = "jeprivatecontact." + GzbIMClient.getInstance().getDomain();
                Message stanza = new Message();
                stanza.setStanzaId(StanzaIdUtil.newStanzaId());
                stanza.setTo(JidCreate.from(userId));
                stanza.setType(Message.Type.normal);
                CheckFriendApply checkExt = new CheckFriendApply();
                checkExt.addFriendApplyList(stampInfos);
                stanza.addExtension(checkExt);
                GzbIMClient.getInstance().sendStanza(stanza);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 搜索通讯录联系人
     *
     * @param phones
     * @param callback
     */
    public void searchFriends(List<String> phones, final IResult<List<LocalContact>, GzbErrorCode> callback) {
        GetUsersWithAuthKeyIQ cmd = new GetUsersWithAuthKeyIQ();
        cmd.setPhoneNums(phones);
        GzbIMClient.getInstance().sendStanza(cmd, new IRequestListener<GetUsersWithAuthKeyIQ>() {
            @Override
            public void onSuccess(GetUsersWithAuthKeyIQ getUsersWithAuthKeyIQ) {
                List<LocalContact> localContacts = getUsersWithAuthKeyIQ.getLocalContacts();
                if (localContacts == null) {
                    localContacts = Collections.emptyList();
                }
                if (callback != null) {
                    callback.onSuccess(localContacts);
                }
            }

            @Override
            public void onFailure(PacketException ex) {
                if (callback != null) {
                    GzbErrorCode gzbErrorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    gzbErrorCode.setDescription(ex.getMessage());
                    callback.onError(gzbErrorCode);
                }
            }
        });
    }

    public List<Vcard> getFriends() {
        return FriendHelper.getFriends();
    }

    public boolean isFriendExist(String userId) {
        return FriendHelper.isFriendExist(userId);
    }

    public void clearAllFriendApplyMsg() {
        FriendApplyMessageHelper.deleteAllApplyFriends(mContext);
    }

    public List<FriendApplyData> getApplyFriends() {
        return FriendApplyMessageHelper.getFriendApplyMessageList();
    }

    public void delAllApplys() {
        FriendApplyMessageHelper.deleteAllApplyFriends(mContext);
    }

    public void setApplyFriendStatus(String messageId, int applyStatus) {
        FriendApplyMessageHelper.updateApplyStatus(mContext, messageId, applyStatus);
    }

    public List<Vcard> searchFriendsByKey(String key, int pageLimit) {
        return FriendHelper.searchFriendsByKey(key, pageLimit);
    }

    public List<Vcard> searchFriendsByPhone(String key, int pageLimit) {
        return FriendHelper.searchFriendsByPhone(key, pageLimit);
    }

    public List<Vcard> searchFriendsByT9Key(String key, int pageLimit) {
        return FriendHelper.searchFriendsByT9Key(key, pageLimit);
    }
}
