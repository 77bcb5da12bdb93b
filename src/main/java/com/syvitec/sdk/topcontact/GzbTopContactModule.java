/*
 * Keeps the current user's pinned ("top") contacts and chat rooms in step across three places: the
 * local TopContactHelper store, per-id preference flags and the server. Local reads and writes go
 * straight to the helper. The list-based add and delete calls and the query calls send IQ stanzas
 * through GzbIMClient and report back through IResult callbacks. A full sync first asks the server
 * for its list version and downloads the whole list only when that version differs from the one
 * saved in preferences. onBind registers a TopContactMsgHandler, so pin and unpin events pushed by
 * the server update the same store.
 */
package com.syvitec.sdk.topcontact;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.dba.topcontact.TopContact;
import com.syvitec.sdk.dba.topcontact.TopContactHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactAddIQ;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactDelIQ;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactQueryIQ;
import com.syvitec.sdk.smack.ext.topcontact.packet.TopContactQueryVersionIQ;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 ** SDK对置顶的功能交互控制类
 *
 */
public class GzbTopContactModule {
    private static final String TAG = "GzbTopContactModule";
    private Context mContext;
    private final TopContactHelper mHelper;
    private final SerialExecutor mExecutor;
    /**
     * Set by onBind and cleared by onUnBind; isServiceReady reports whether it is non-null.
     */
    private IMLib mIMLib;
    /**
     * Created once per module with a back reference to it; the same object serves as both filter
     * and listener when registered in onBind.
     */
    private TopContactMsgHandler mTcMsgHandler;

    public GzbTopContactModule(Context context) {
        // Holding the application context rather than the one passed in keeps this long-lived
        // module from retaining a short-lived component such as an Activity.
        mContext = context.getApplicationContext();
        mHelper = TopContactHelper.getInstance();
        mExecutor = SerialExecutor.newInstance("For GzbTopContactModule");
        mTcMsgHandler = new TopContactMsgHandler(this, mContext);
    }

    /**
     * 获取Application的Context
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 服务是否初始化
     *
     * @return 服务是否初始化完成
     */
    public boolean isServiceReady() {
        return mIMLib != null;
    }

    public void onBind(IMLib imLib) {
        this.mIMLib = imLib;
        // The handler is passed as both listener and filter, so only stanzas its accept method
        // passes reach onReceive.
        this.mIMLib.addAsyncPacketListener(mTcMsgHandler, mTcMsgHandler);
    }

    public void onUnBind() {
        // Only the reference is dropped; afterwards isServiceReady returns false.
        mIMLib = null;
    }

    /**
     * 获取所有置顶联系人
     *
     * @return 置顶联系人集合
     */
    public List<TopContact> getTopContactList() {
        return mHelper.getAllTopContacts();
    }

    /**
     * 依据id获取置顶联系人
     *
     * @param id 置顶联系人id
     * @return 置顶联系人
     */
    public TopContact getTopContactBy(String id) {
        return mHelper.getTopContactBy(id);
    }

    /**
     * 添加置顶联系人
     *
     * @param topContact 置顶联系人
     * @return 是否添加成功
     */
    public boolean addTopContact(TopContact topContact) {
        // This and the other local add, update and delete methods only delegate to the helper with
        // the application context; no stanza is sent from them.
        return mHelper.addTopContact(getContext(), topContact);
    }

    /**
     * 添加置顶联系人(多个)
     *
     * @param topContacts 置顶联系人(多个)
     * @return 是否添加成功
     */
    public boolean addTopContacts(TopContact... topContacts) {
        return mHelper.addTopContacts(getContext(), topContacts);
    }

    /**
     * 更新联系人
     *
     * @param topContact 置顶联系人
     * @return 是否更新成功
     */
    public boolean updateTopContact(TopContact topContact) {
        return mHelper.updateTopContact(getContext(), topContact);
    }

    /**
     * 更新联系人(多条)
     *
     * @param topContacts 联系人(多条)
     * @return 是否更新成功
     */
    public boolean updateTopContacts(TopContact... topContacts) {
        return mHelper.updateTopContacts(getContext(), topContacts);
    }

    /**
     * 删除置顶联系人
     *
     * @param topContact 置顶联系人
     * @return 是否删除成功
     */
    public boolean deleteTopContact(TopContact topContact) {
        return mHelper.deleteTopContact(getContext(), topContact);
    }

    /**
     * 删除置顶联系人(多个)
     *
     * @param topContacts 置顶联系人
     * @return 是否删除成功
     */
    public boolean deleteTopContacts(TopContact... topContacts) {
        return mHelper.deleteTopContacts(getContext(), topContacts);
    }

    /**
     * 置顶联系人是否存在
     *
     * @param infId 置顶联系人id
     * @return 是否存在
     */
    public boolean isTopContactExist(String infId) {
        return mHelper.isTopContactExist(infId);
    }

    /**
     * 按关键字搜索置顶的聊天室
     *
     * @param keyword 关键字
     * @param limit   数量上限
     * @return 聊天室集合
     */
    public List<ChatRoom> searchTopContactChatRoomByKeyword(String keyword, int limit) {
        return mHelper.searchTopContactChatRoomByKeyword(keyword, limit);
    }

    /**
     * 添加置顶联系人
     *
     * @param userIdList 联系人id
     * @param callback   业务回调
     */
    public void addTopContacts(final List<GzbId> userIdList, final IResult<Void, GzbErrorCode> callback) {
        // Each GzbId becomes a user JID for the request; the helper store is not written here,
        // only the preference flags once the server confirms.
        TopContactAddIQ topContactAddIQ = new TopContactAddIQ(GzbIdUtils.generateUserJidList(userIdList));

        GzbIMClient.getInstance().sendStanza(topContactAddIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                // A response that is not a result-type IQ returns without calling the callback at
                // all.
                if (response instanceof IQ) {
                    IQ iq = (IQ) response;
                    if (iq != null && IQ.Type.result.equals(iq.getType())) {
                        for (GzbId gzbId : userIdList) {
                            // Flags are written only after the server confirms, so a failed
                            // request leaves every flag as it was.
                            UserPreHelper.saveTopContactFlagToPreference(mContext, gzbId.getId(), true);
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "#addTopContacts : " + exception);
                if (callback != null) {
                    // A request failure reaches the caller as ERROR_REQUEST_FAILED, with the
                    // exception message as its description.
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(exception.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * 删除置顶联系人
     *
     * @param userIdList 联系人id
     * @param callback   业务回调
     */
    public void deleteTopContacts(final List<GzbId> userIdList, final IResult<Void, GzbErrorCode> callback) {
        // Mirrors addTopContacts, but a confirmed result clears the flag for each id instead of
        // setting it.
        TopContactDelIQ topContactDelIQ = new TopContactDelIQ(GzbIdUtils.generateUserJidList(userIdList));

        GzbIMClient.getInstance().sendStanza(topContactDelIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                if (response instanceof IQ) {
                    IQ iq = (IQ) response;
                    if (iq != null && IQ.Type.result.equals(iq.getType())) {
                        for (GzbId gzbId : userIdList) {
                            UserPreHelper.saveTopContactFlagToPreference(mContext, gzbId.getId(), false);
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "#deleteTopContacts : " + exception);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(exception.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * 查询云端置顶联系人
     *
     * @param callBack 业务回调
     */
    public void queryTopContact(final IResult<Void, GzbErrorCode> callBack) {
        // Start time for the duration logged once the full fetch has been requested.
        final long t1 = System.currentTimeMillis();
        // Two round trips run in sequence: the version query goes first, and only its success can
        // start the full list query; a version query failure is passed straight to callBack.
        queryTopContactVersion(new IResult<String, GzbErrorCode>() {
            @Override
            public void onError(GzbErrorCode errorCode) {
                if (callBack != null) {
                    callBack.onError(errorCode);
                }
            }

            @Override
            public void onSuccess(final String newVersion) {
                String localVersion = UserPreHelper.getTopContactVersionFromPreference(mContext);
                // A full fetch runs when the server version is empty, no local version is stored,
                // or the two differ. For example, local "5" and server "5" skip the fetch, while
                // local "" and server "5" fetch. When the versions match, callBack succeeds
                // without a fetch.
                if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(localVersion) || !localVersion.equals(newVersion)) {
                    TopContactQueryIQ topContactQuery = new TopContactQueryIQ();
                    queryTopContact(topContactQuery, new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void data) {
                            // The version is saved only after the full list has been stored, so a
                            // failed fetch keeps the old local version and the next call fetches
                            // again.
                            UserPreHelper.saveTopContactVersionToPreference(mContext, newVersion);
                            if (callBack != null) {
                                callBack.onSuccess(data);
                            }
                        }

                        @Override
                        public void onError(GzbErrorCode errorCode) {
                            if (callBack != null) {
                                callBack.onError(errorCode);
                            }
                        }
                    });
                    Logger.d(TAG, "[syncAllData] queryTopContact time " + (System.currentTimeMillis() - t1) + "ms");
                } else if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }
        });
    }

    /**
     * Replaces the local list wholesale: every stored top contact is deleted, then the server's
     * chat rooms and contacts are added back, each with its preference flag set to true.
     * Package-private; queryTopContact(IResult) calls it with a fresh TopContactQueryIQ.
     */
    void queryTopContact(TopContactQueryIQ topContactQuery, final IResult<Void, GzbErrorCode> callBack) {
        GzbIMClient.getInstance().sendStanza(topContactQuery, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                // A response of any other class returns without invoking callBack.
                if (response instanceof TopContactQueryIQ) {
                    TopContactQueryIQ topContactQueryIQ = (TopContactQueryIQ) response;
                    // Clearing first means entries removed on the server disappear locally; for
                    // example, a local list {a, b} and a server list {b, c} end as {b, c}.
                    TopContactHelper.getInstance().delAllTopContacts();
                    // Chat rooms are inserted before contacts; both go through the same TopContact
                    // constructor and flag update.
                    for (String id : topContactQueryIQ.topChatRooms) {
                        GzbId gzbId = new GzbId(id);
                        TopContactHelper.getInstance().addTopContact(mContext, new TopContact(gzbId));
                        UserPreHelper.saveTopContactFlagToPreference(mContext, gzbId.getId(), true);
                    }
                    for (String id : topContactQueryIQ.topContacts) {
                        GzbId gzbId = new GzbId(id);
                        TopContactHelper.getInstance().addTopContact(mContext, new TopContact(gzbId));
                        UserPreHelper.saveTopContactFlagToPreference(mContext, gzbId.getId(), true);
                    }
                    if (callBack != null) {
                        callBack.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "#queryTopContact : " + exception);
                if (callBack != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(exception.getMessage());
                    callBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Reports the server's current list version as a string; queryTopContact treats an empty value
     * as a reason to fetch the full list.
     */
    public void queryTopContactVersion(final IResult<String, GzbErrorCode> callback) {
        TopContactQueryVersionIQ topContactQueryVersionIQ = new TopContactQueryVersionIQ();
        GzbIMClient.getInstance().sendStanza(topContactQueryVersionIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                // Only a TopContactQueryVersionIQ reply reaches the callback; any other stanza
                // type returns silently.
                if (response instanceof TopContactQueryVersionIQ) {
                    TopContactQueryVersionIQ resIq = (TopContactQueryVersionIQ) response;
                    if (callback != null) {
                        callback.onSuccess(resIq.getQueryVersion());
                    }
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "#queryTopContactVersion : " + exception);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(exception.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }
}
