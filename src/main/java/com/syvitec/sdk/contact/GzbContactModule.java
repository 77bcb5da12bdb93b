/*
 * Serves as the contact and organization layer: once bound, it registers packet listeners and a
 * connection callback, turns incoming presence packets into PresenceEvent posts on the default
 * EventBus, and forwards most server requests to a lazily created NativeXMPPInterface. Vcards that
 * come back are written in one database transaction per batch, covering positions, tenement icons,
 * extended attributes, metas and vcard rows, before the caller's IResult runs on an executor
 * thread. mTaskCache holds jids with a fetch in flight and mSubScribeList holds vcard
 * subscriptions; both are emptied on connection loss and on unbind. Lookup methods read the local
 * tables, often through fallback chains.
 */
package com.syvitec.sdk.contact;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.data.ClientStatus;
import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.data.PresenceFilterImpl;
import com.syvitec.sdk.contact.data.PresenceListenerImpl;
import com.syvitec.sdk.contact.data.Tenement;
import com.syvitec.sdk.contact.data.UserOnLineStatus;
import com.syvitec.sdk.contact.data.UtilsEventFilterImpl;
import com.syvitec.sdk.contact.data.UtilsEventListenerImpl;
import com.syvitec.sdk.contact.pick.PickGroupTreeDataSource;
import com.syvitec.sdk.contact.pick.PickList;
import com.syvitec.sdk.contact.taskmanager.TaskManager;
import com.syvitec.sdk.contact.taskmanager.TaskQueue;
import com.syvitec.sdk.contact.vcard.ExtAttr;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.OrgEventFilterImpl;
import com.syvitec.sdk.contact.vcard.OrgEventListenerImpl;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.contact.vcard.VcardMeta;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.friends.FriendHelper;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.dba.organization.ExtAttrHelper;
import com.syvitec.sdk.dba.organization.MetaHelper;
import com.syvitec.sdk.dba.organization.OrgUpdateListHelper;
import com.syvitec.sdk.dba.organization.PositionsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.event.OrgManagerEvent;
import com.syvitec.sdk.event.PresenceEvent;
import com.syvitec.sdk.exception.NotFoundException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.lang.LangEntityIdHelper;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.smack.ext.organization.packet.OrgEvent;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceSubscribeIQ;
import com.syvitec.sdk.smack.ext.utils.packet.UtilsEvent;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class GzbContactModule {
    private static final String TAG = "GzbContactModule";
    /**
     * Log tags for organization sync work; updateOrg logs under ORG_DCMAP_TAG and updateMainVcards
     * under ORGANALY_TAG.
     */
    private static final String ORGANALY_TAG = "OrgAnaly_" + TAG;
    private static final String ORG_MVCARD_TAG = "OrgAnaly_MVcard_" + TAG;
    private static final String ORG_DCMAP_TAG = "OrgAnaly_DCMap_" + TAG;
    private static final String ORG_DLIST_TAG = "OrgAnaly_DList_" + TAG;

    /**
     * Holds the application context taken in the constructor, not the context passed in, so the
     * module does not keep an Activity alive.
     */
    private Context mContext;
    private IMLib mIMLib;
    /**
     * Created in the constructor and rebuilt by getNativeInterface if it is ever null; every
     * server call in this class goes through that getter rather than this field.
     */
    private NativeXMPPInterface mNativeInterface;
    private GzbConnection.IConnChangeCallback mConnChangeCallback = null;
    /**
     * Jids whose vcard request is in flight, used to turn away a second request for the same jid.
     * A copy-on-write list lets executor threads and network callbacks add, test and remove
     * entries without an explicit lock.
     */
    private CopyOnWriteArrayList<String> mTaskCache = new CopyOnWriteArrayList<>();
    /**
     * Strings returned by successful subscribeVCard calls; subscribeVCard skips a jid that is
     * already in this list.
     */
    private CopyOnWriteArrayList<String> mSubScribeList = new CopyOnWriteArrayList<>();
    /**
     * Starts false and is not assigned anywhere else in this class; while it is false,
     * subscribeVCard and unSubscribeVCard do nothing.
     */
    private boolean mSubScribeVcardEnabled = false;

    /**
     * Set by onBind and cleared by onUnBind; massGetVcardFromServer returns at once while it is
     * false.
     */
    private boolean isModuleHadBind = false;

    /**
     * Stores the application context but hands the given context to NativeXMPPInterface, whereas
     * getNativeInterface rebuilds it from the application context.
     */
    public GzbContactModule(Context context) {
        mContext = context.getApplicationContext();
        mNativeInterface = new NativeXMPPInterface(context);
    }

    /**
     * Has to run before this module receives packets: it registers the org, presence and utils
     * listeners on the IMLib, each paired with its filter. It also initialises the TaskManager
     * singleton with a MainVcardDownLoadTask and adds a connection callback through GzbIMClient.
     */
    public void onBind(IMLib imlib) {
        isModuleHadBind = true;
        mIMLib = imlib;
        TaskManager.initInstance(new MainVcardDownLoadTask(mContext));
        mIMLib.addAsyncPacketListener(new OrgEventListenerImpl(), new OrgEventFilterImpl());
        mIMLib.addAsyncPacketListener(new PresenceListenerImpl(), new PresenceFilterImpl());
        mIMLib.addAsyncPacketListener(new UtilsEventListenerImpl(mContext), new UtilsEventFilterImpl());
        mConnChangeCallback = new GzbConnection.IConnChangeCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onAuthenticated() {
            }

            @Override
            public void finishReconnection() {
            }

            // Only the two closing events do work. On a clean close or an error close, the pending
            // fetch marks and vcard subscriptions are dropped. Otherwise a jid whose request never
            // answered would stay marked, and asyncGetVcardFromServer and getVcards would keep
            // skipping it after reconnection.
            @Override
            public void connectionClosed() {
                mTaskCache.clear();
                mSubScribeList.clear();
            }

            @Override
            public void connectionClosedOnError(GzbErrorCode e) {
                mTaskCache.clear();
                mSubScribeList.clear();
            }
        };
        // Kept in mConnChangeCallback so that onUnBind can remove this same instance.
        GzbIMClient.getInstance().addConnChangeCallback(mConnChangeCallback);
    }

    /**
     * Undoes the batching and callback parts of onBind: it stops the handler thread used by
     * massGetVcardFromServer, clears the shared lists and removes the connection callback.
     */
    public void onUnBind() {
        isModuleHadBind = false;
        Logger.w(TAG, "onUnBind");
        // Takes the same class lock as massGetVcardFromServer and DelayVcardTask.run, so no batch
        // can be posted to a handler that is being torn down. quitSafely still delivers messages
        // that are already due but drops the delayed batch if it is still waiting.
        synchronized(GzbContactModule.class){
            if(delayVcardTask != null && handler != null){
                handler.removeCallbacks(delayVcardTask);
            }
            if(handler != null){
                handler.getLooper().quitSafely();
            }
            handler = null;
        }
        clear();
        if (mConnChangeCallback != null) {
            GzbIMClient.getInstance().removeConnChangeCallback(mConnChangeCallback);
        }
    }

    /**
     * Empties the pending-fetch and subscription lists. Unlike onUnBind, it leaves the handler
     * thread and the connection callback in place.
     */
    public void clear(){
        mTaskCache.clear();
        mSubScribeList.clear();
    }

    /**
     * from event, command and result
     */
    public void onReceiveOrgEvent(OrgEvent orgEvent) {
        // Hands every org event to the OrgMsgEventHandler singleton obtained with the application
        // context.
        OrgMsgEventHandler.getInstance(mContext).onReceiveOrgEvent(orgEvent);
    }

    /**
     * Only logs at error level; this method passes no utils event on for further processing.
     */
    public void onReceiveUtilsEvent(UtilsEvent utilsEvent) {
        Logger.e(TAG, "[ATTENTION] UNKnown event instanceof UtilsEvent received");
    }

    /**
     * Turns a presence packet into PresenceEvent posts. A PresenceSubscribeIQ carries many users,
     * and each is posted with its UserOnLineStatus. A plain Presence carries one sender, posted
     * with a ClientStatus derived from the packet. Other stanza types are ignored.
     */
    public void onReceivePresence(Stanza presence) {
        if (presence instanceof PresenceSubscribeIQ) {
            Map<String, UserOnLineStatus> statuses = ((PresenceSubscribeIQ) presence).getUserOnLineStatusMap();
            // Posts one event per map entry, with the key converted to a user id by GzbIdUtils.
            for (String user : statuses.keySet()) {
                final UserOnLineStatus userOnLineStatus = statuses.get(user);
                PresenceEvent event = new PresenceEvent();
                event.setUserId(GzbIdUtils.generateUserId(user));
                event.setUserOnLineStatus(userOnLineStatus);
                triggerEvent(event);
            }
            // Empties the packet's own map after posting, so anything that reads this IQ
            // afterwards sees no statuses.
            statuses.clear();
        } else if (presence instanceof Presence) {
            Presence singlePresence = (Presence) presence;
            // A presence without a from address has no user to report and is dropped.
            if (TextUtils.isEmpty(singlePresence.getFrom())) {
                return;
            }
            // Taking the bare jid drops any resource part, so presences from different devices of
            // one user map to the same user id.
            String user = singlePresence.getFrom().asEntityBareJidIfPossible().toString();

            PresenceEvent event = new PresenceEvent();
            event.setUserId(GzbIdUtils.generateUserId(user));
            event.setClientStatus(ClientStatus.fromPresence(singlePresence));
            triggerEvent(event);
        }
    }

    /**
     * Posts on the default EventBus; package-private, so classes in this package can post through
     * it too.
     */
    void triggerEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * start organization manager functions
     */
    private NativeXMPPInterface getNativeInterface() {
        // Rebuilds the interface from the application context if the field has been cleared.
        if (mNativeInterface == null) {
            mNativeInterface = new NativeXMPPInterface(mContext);
        }
        return mNativeInterface;
    }

    /**
     * Both pick objects are created once per module, and every caller receives the same instances.
     */
    private PickGroupTreeDataSource mPickGroupTreeDataSource = new PickGroupTreeDataSource();
    private PickList mPickList = new PickList();

    /**
     * Synchronized on this module, while getPickGroupTreeDataSource is not; all callers share the
     * one PickList instance.
     */
    public synchronized PickList getPickList() {
        return mPickList;
    }

    public PickGroupTreeDataSource getPickGroupTreeDataSource() {
        return mPickGroupTreeDataSource;
    }

    /**
     * Posted on the default EventBus by DelayVcardTask after a batch from massGetVcardFromServer
     * succeeds with a non-null list.
     */
    public static class RefreshMassVcardInfoEvent {
        @NonNull
        public List<Vcard> result;
    }

    /**
     * The batch that massGetVcardFromServer is currently filling, or null once that batch has
     * started running; it is read and written under the GzbContactModule class lock.
     */
    private DelayVcardTask delayVcardTask;
    /**
     * Handler on the HandlerThread that runs delayed batches; created by the first
     * massGetVcardFromServer call and set back to null by onUnBind.
     */
    private Handler handler = null;

    /**
     * Fetches the given vcards from the server, stores them and refreshes the friend rows. On
     * success the callback gets an empty string, including when nothing came back; on failure it
     * gets the server error. It is not called if a database write throws.
     */
    public void getFriendsVcards(List<VcardMeta> vcardMetas, final IResult callback) {
        // The callers write the row of a friend whose card is stored before asking; a friend who
        // has a row now and none when the cards arrive was deleted meanwhile.
        final List<String> friendIds = FriendHelper.getFriendIds();
        getNativeInterface().getVcards(vcardMetas, true, new IResult<List<Vcard>, GzbErrorCode>() {
            @Override
            public void onSuccess(List<Vcard> vcards) {
                // A null or empty reply still reports success, and nothing is written.
                if (vcards == null || vcards.isEmpty()) {
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                    return;
                }
                // The writes run on the parallel executor, not on the thread that delivered the
                // network reply.
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        DBHelper.beginTransaction();
                        try {
                            for (final Vcard vcard : vcards) {
                                // A card with status delete is still stored. Its nickname gets the
                                // SDK's deleted-user prefix and its department maps are removed,
                                // so the user leaves the org tree but still resolves by jid.
                                // Example: nickname Lee becomes the prefix followed by Lee.
                                if (vcard.getStatus().equals("delete")) {
                                    vcard.setNickName(GzbSdk.getInstance().getStrUserDeleted() + vcard.getNickName());
                                    DCMapsHelper.deleteByJid(vcard.getJid());
                                }
                                // Positions are replaced, not merged: every position row of the
                                // jid is removed before the card's tenements are inserted, so a
                                // tenement that is missing from the new card loses its row. Each
                                // tenement's icon is also written to the tenement table.
                                PositionsHelper.delete(vcard.getJid());
                                List<TenementInfo> tenements = vcard.getTenementList();
                                if (tenements != null && !tenements.isEmpty()) {
                                    PositionsHelper.bulkInsert(mContext, vcard.getJid(), tenements);
                                    for (TenementInfo tenementInfo : tenements) {
                                        TenementHelper.setIcon(tenementInfo.getTid(), tenementInfo.getIcon());
                                    }
                                }
                                // Copies the show mode of the meta whose id is mobile onto the
                                // card before it is stored, so the stored card records whether its
                                // work cell may be shown; the loop stops at the first match.
                                Map<String, Meta> metaMap = vcard.getMetaMap();
                                for (String metaId : metaMap.keySet()) {
                                    Meta meta = metaMap.get(metaId);
                                    if (meta.getId().equals("mobile")) {
                                        vcard.setMobileShowMode(meta.getShowMode());
                                        break;
                                    }
                                }
                            }
                            // These three bulk writes take the whole batch after the loop, so they
                            // see the adjusted nicknames and mobile show modes.
                            ExtAttrHelper.batchUpdateWithVcard(vcards);
                            MetaHelper.bulkInsertWithVcards(vcards);
                            VcardHelper.bulkInsert(mContext, vcards);
                            // Checked in this transaction, so a delete cannot land between the
                            // check and the write; a deleted friend is not written back.
                            List<Vcard> friends = new ArrayList<>();
                            // Example: the snapshot holds a and b, the reply holds a, b and c, and
                            // b's friend row was removed in the meantime. a is kept because it
                            // still exists, b is dropped, and c is kept because it was never in
                            // the snapshot.
                            for (Vcard vcard : vcards) {
                                if (!friendIds.contains(vcard.getJid()) || FriendHelper.isFriendExist(vcard.getJid())) {
                                    friends.add(vcard);
                                }
                            }
                            FriendHelper.bulkInsert(mContext, friends);
                            // If any earlier write throws, this line is skipped, the finally block
                            // still ends the transaction, and the callback below is not reached.
                            DBHelper.setTransactionSuccessful();
                        } finally {
                            DBHelper.endTransaction();
                        }
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    }
                });
            }

            @Override
            public void onError(GzbErrorCode e) {
                Logger.e(TAG, "getFriendsVcards error: " + e);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * get vcards from local database
     */
    public Vcard getFullVcardFromDB(String jid) {
        // Builds a display vcard from the local tables. It reads the vcard row, the positions with
        // the flag false, the tenement name and icon through fallback chains, each tenement's
        // extended attributes and the system metas. Returns null for an empty jid or a missing
        // row. Any exception is logged, and the card is returned as far as it was filled.
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid)) {
            DBHelper.beginTransaction();
            try {
                vcard = VcardHelper.getVcardByUserId(jid);
                if (vcard != null) {
                    vcard.clearTenementList();
                    vcard.setTenementList(PositionsHelper.getTenementInfosByUserId(jid, false));
                    // A non-empty language-matched name replaces whatever name the position row
                    // had. Otherwise the stored name is kept and, if empty, filled from the
                    // tenement table and then from the positions table. Example: with no language
                    // entry and an empty stored name, the tenement table's name is used.
                    for (TenementInfo tenementInfo : vcard.getTenementList()) {
                        String langId = LangEntityIdHelper.getOrgNameId(tenementInfo.getTid());
                        String matchTenementName = getTenementMatchedName(langId);
                        if (!TextUtils.isEmpty(matchTenementName)) {
                            tenementInfo.setCompanyName(matchTenementName);
                        }
                        if (TextUtils.isEmpty(tenementInfo.getCompanyName())) {
                            tenementInfo.setCompanyName(TenementHelper.getTenementNameByTid(tenementInfo.getTid()));
                        }
                        if (TextUtils.isEmpty(tenementInfo.getCompanyName())) {
                            tenementInfo.setCompanyName(PositionsHelper.getCompanyNameByTid(tenementInfo.getTid()));
                        }
                        // The icon is the first non-empty value of the position's own icon, the
                        // tenement table's icon, then the positions table's icon.
                        if (TextUtils.isEmpty(tenementInfo.getIcon())) {
                            tenementInfo.setIcon(TenementHelper.getIconUrl(tenementInfo.getTid()));
                        }
                        if (TextUtils.isEmpty(tenementInfo.getIcon())) {
                            tenementInfo.setIcon(PositionsHelper.getTenementIconUrl(tenementInfo.getTid()));
                        }
                        // Extended attributes read with the flag false are added to those already
                        // on the tenement, and the tenement is then sorted.
                        tenementInfo.addAllExtAttrs(ExtAttrHelper.getExtAttrs(tenementInfo.getTid(), jid, false));
                        tenementInfo.sort();
                    }
                    // The meta map is replaced by the user's system metas from the meta table.
                    vcard.clearMetaMap();
                    vcard.setMetaMap(MetaHelper.getSystemMetaMap(jid));
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "getFullVcardFromDB failed:" + e);
            } finally {
                DBHelper.endTransaction();
            }
        }
        return vcard;
    }

    /**
     * Does the same lookup as getFullVcardFromDB, except that positions and extended attributes
     * are read with the flag true and each tenement's attribute list is rebuilt as described
     * below. Null, empty and exception behaviour is the same.
     */
    public Vcard getEditableVcardFromDB(String jid) {
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid)) {
            DBHelper.beginTransaction();
            try {
                vcard = VcardHelper.getVcardByUserId(jid);
                if (vcard != null) {
                    vcard.clearTenementList();
                    vcard.setTenementList(PositionsHelper.getTenementInfosByUserId(jid, true));
                    for (TenementInfo tenementInfo : vcard.getTenementList()) {
                        String langId = LangEntityIdHelper.getOrgNameId(tenementInfo.getTid());
                        String matchTenementName = getTenementMatchedName(langId);
                        if (!TextUtils.isEmpty(matchTenementName)) {
                            tenementInfo.setCompanyName(matchTenementName);
                        }
                        if (TextUtils.isEmpty(tenementInfo.getCompanyName())) {
                            tenementInfo.setCompanyName(TenementHelper.getTenementNameByTid(tenementInfo.getTid()));
                        }
                        if (TextUtils.isEmpty(tenementInfo.getCompanyName())) {
                            tenementInfo.setCompanyName(PositionsHelper.getCompanyNameByTid(tenementInfo.getTid()));
                        }
                        if (TextUtils.isEmpty(tenementInfo.getIcon())) {
                            tenementInfo.setIcon(TenementHelper.getIconUrl(tenementInfo.getTid()));
                        }
                        if (TextUtils.isEmpty(tenementInfo.getIcon())) {
                            tenementInfo.setIcon(PositionsHelper.getTenementIconUrl(tenementInfo.getTid()));
                        }
                        // The attribute list becomes the database list, with each value
                        // overwritten by the value of the tenement's attribute of the same id.
                        // Example: the database lists a and b, the tenement holds a=1 and c=2; the
                        // result is a=1, b with its database value, and c is dropped.
                        List<ExtAttr> dbAttrs = ExtAttrHelper.getExtAttrs(tenementInfo.getTid(), jid, true);
                        for (ExtAttr attr : dbAttrs) {
                            for (ExtAttr extAttr : tenementInfo.getExtAttrs()) {
                                if (attr.getId().equals(extAttr.getId())) {
                                    attr.setValue(extAttr.getValue());
                                    break;
                                }
                            }
                        }
                        tenementInfo.setExtAttrs(dbAttrs);
                        tenementInfo.sort();
                    }
                    vcard.clearMetaMap();
                    vcard.setMetaMap(MetaHelper.getSystemMetaMap(jid));
                }
                DBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "getEditableVcardFromDB failed:" + e);
            } finally {
                DBHelper.endTransaction();
            }
        }
        return vcard;
    }

    /**
     * Batches stranger vcard requests: each call adds the user to the pending batch and moves its
     * start to ten seconds after this call. Example: calls at 0 s, 4 s and 7 s with users x, y and
     * x again produce one batch [x, y] that runs at 17 s. Does nothing before onBind or after
     * onUnBind.
     */
    public void massGetVcardFromServer(String user) {
        if(!isModuleHadBind)
            return;

        // The class lock guards delayVcardTask, its user list and handler against
        // DelayVcardTask.run and onUnBind.
        synchronized(GzbContactModule.class){
            if(delayVcardTask == null){
                delayVcardTask = new DelayVcardTask();
            }
            delayVcardTask.addVcardTask(user);

            if(handler != null) {
                // Removing and then posting the same Runnable restarts the ten-second wait instead
                // of queuing a second run.
                handler.removeCallbacks(delayVcardTask);
                handler.postDelayed(delayVcardTask, 10000);
            } else {
                // The first call has no handler yet. It starts a looper thread and posts the task
                // there. The thread keeps running until the looper is quit.
                HandlerThread handlerThread = new HandlerThread(TAG);
                // The handler is bound to the new thread's looper, so batches run on that thread
                // rather than on the caller's.
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
                handler.postDelayed(delayVcardTask, 10000);
            }
        }
    }

    /**
     * Passes an empty version, which makes the main overload ask with the locally stored version.
     */
    public void asyncGetVcardFromServer(String jid, final IResult<Vcard, GzbErrorCode> callback) {
        asyncGetVcardFromServer(jid, "", callback);
    }

    /**
     * Passes a time argument of 0 to the main overload.
     */
    public void asyncGetVcardFromServer(String jid, String version, final IResult<Vcard, GzbErrorCode> callback) {
        asyncGetVcardFromServer(jid, version, callback, 0);
    }

    /**
     * Fetches and stores one user's vcard. The user is turned into a private jid. If a fetch for
     * that jid is already in flight, the call returns at once and this callback is never called.
     * time is passed through to NativeXMPPInterface.getVcards. On success the callback gets the
     * stored card, or null for an empty reply.
     */
    public void asyncGetVcardFromServer(final String user, final String version, final IResult<Vcard, GzbErrorCode> callback, final int time) {
        final String jid = GzbIdUtils.generateJid(user, GzbIdType.PRIVATE);
        if (mTaskCache.contains(jid)) {
            return;
        }
        // Marked before the executor runs, so a second call made right after this one is turned
        // away.
        mTaskCache.add(jid);
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final List<VcardMeta> list = new ArrayList<>();
                // An empty version asks with the stored card's version, or "0" when the user has
                // no local card. A non-empty version, such as the "0" passed by getCachedVcard, is
                // sent as given.
                if (TextUtils.isEmpty(version)) {
                    Vcard selfVcard = VcardHelper.getVcardByUserId(user);
                    if (selfVcard == null) {
                        list.add(new VcardMeta(jid, "0"));
                    } else {
                        list.add(new VcardMeta(jid, selfVcard.getVersion()));
                    }
                } else {
                    list.add(new VcardMeta(jid, version));
                }
                getNativeInterface().getVcards(list, true, new IResult<List<Vcard>, GzbErrorCode>() {
                    @Override
                    public void onSuccess(List<Vcard> vcards) {
                        // The pending mark is cleared before the reply is checked, on both the
                        // success and the error path, so a later call for this user can fetch
                        // again.
                        for (VcardMeta vcardMeta : list) {
                            mTaskCache.remove(vcardMeta.getJid());
                        }
                        if (vcards == null || vcards.isEmpty()) {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                            return;
                        }
                        ExecutorHelper.executeParallel(new Runnable() {
                            @Override
                            public void run() {
                                // Only the first returned card gets its positions, its vcard row
                                // and the callback; the extended attribute and meta writes take
                                // the whole reply.
                                final Vcard vcard = vcards.get(0);
                                DBHelper.beginTransaction();
                                try {
                                    if (vcard.getStatus().equals("delete")) {
                                        DCMapsHelper.deleteByJid(vcard.getJid());
                                        vcard.setNickName(GzbSdk.getInstance().getStrUserDeleted() + vcard.getNickName());
                                    }
                                    PositionsHelper.delete(vcard.getJid());
                                    List<TenementInfo> tenements = vcard.getTenementList();
                                    if (tenements != null && !tenements.isEmpty()) {
                                        PositionsHelper.bulkInsert(mContext, vcard.getJid(), tenements);

                                        for (TenementInfo tenementInfo : tenements) {
                                            TenementHelper.setIcon(tenementInfo.getTid(), tenementInfo.getIcon());
                                        }
                                    }
                                    ExtAttrHelper.batchUpdateWithVcard(vcards);
                                    MetaHelper.bulkInsertWithVcards(vcards);
                                    Map<String, Meta> metaMap = vcard.getMetaMap();
                                    for (String metaId : metaMap.keySet()) {
                                        Meta meta = metaMap.get(metaId);
                                        if (meta.getId().equals("mobile")) {
                                            vcard.setMobileShowMode(meta.getShowMode());
                                            break;
                                        }
                                    }
                                    VcardHelper.insert(mContext, vcard);
                                    DBHelper.setTransactionSuccessful();
                                } finally {
                                    DBHelper.endTransaction();
                                }
                                if (callback != null) {
                                    callback.onSuccess(vcard);
                                }
                            }
                        });

                    }

                    @Override
                    public void onError(GzbErrorCode e) {
                        for (VcardMeta vcardMeta : list) {
                            mTaskCache.remove(vcardMeta.getJid());
                        }
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                }, time);
            }
        });
    }

    /**
     * Returns the local card at once, or null if there is none or the jid is empty. It also starts
     * a server fetch with version "0"; the callback receives the fetched card later, unless a
     * fetch for this jid was already running.
     */
    public Vcard getCachedVcard(String jid, final IResult<Vcard, GzbErrorCode> callback) {
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid)) {
            vcard = getFullVcardFromDB(jid);
            asyncGetVcardFromServer(jid, "0", callback);
        }
        return vcard;
    }

    /**
     * Same as getCachedVcard, but passes time through to the server fetch.
     */
    public Vcard getCachedVcardWithRetry(String jid, final IResult<Vcard, GzbErrorCode> callback, final int time) {
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid)) {
            vcard = getFullVcardFromDB(jid);
            asyncGetVcardFromServer(jid, "0", callback, time);
        }
        return vcard;
    }

    /**
     * Reads only the vcard row and starts a fetch with no callback when the row is missing. The
     * caller gets null now and has to read again once the fetch has stored the card.
     */
    public Vcard getCachedSimpleVcard(String jid) {
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid)) {
            vcard = getSimpleVcardFromDB(jid, GzbIdType.PRIVATE);
            if (vcard == null) {
                asyncGetVcardFromServer(jid, "0", null);
            }
        }
        return vcard;
    }

    /**
     * Looks a user up on the server by phone number: the request meta carries the number as its
     * key instead of a jid. It bypasses mTaskCache, so repeated calls each go to the server. An
     * empty number is logged and the callback is never called.
     */
    public void getVcardsByNum(final String cellNum, final IResult<Vcard, GzbErrorCode> callback) {
        if (TextUtils.isEmpty(cellNum)) {
            Logger.e(TAG, "getVcardsByNum, but num is empty, so return !");
            return;
        }
        final List<VcardMeta> vcardMetas = new ArrayList<>();
        VcardMeta meta = new VcardMeta();
        meta.setKey(cellNum);
        vcardMetas.add(meta);
        getNativeInterface().getVcards(vcardMetas, true, new IResult<List<Vcard>, GzbErrorCode>() {
            @Override
            public void onSuccess(List<Vcard> vcards) {
                if (vcards == null || vcards.isEmpty()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    return;
                }
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        // As in asyncGetVcardFromServer, the positions, the mobile show mode and
                        // the callback use the first card, but here every returned card is stored
                        // as a vcard row.
                        final Vcard vcard = vcards.get(0);
                        DBHelper.beginTransaction();
                        try {
                            if (vcard.getStatus().equals("delete")) {
                                vcard.setNickName(GzbSdk.getInstance().getStrUserDeleted() + vcard.getNickName());
                                DCMapsHelper.deleteByJid(vcard.getJid());
                            }
                            PositionsHelper.delete(vcard.getJid());
                            List<TenementInfo> tenements = vcard.getTenementList();
                            if (tenements != null && !tenements.isEmpty()) {
                                PositionsHelper.bulkInsert(mContext, vcard.getJid(), tenements);
                                for (TenementInfo tenementInfo : tenements) {
                                    TenementHelper.setIcon(tenementInfo.getTid(), tenementInfo.getIcon());
                                }
                            }
                            Map<String, Meta> metaMap = vcard.getMetaMap();
                            for (String metaId : metaMap.keySet()) {
                                Meta meta = metaMap.get(metaId);
                                if (meta.getId().equals("mobile")) {
                                    vcard.setMobileShowMode(meta.getShowMode());
                                    break;
                                }
                            }
                            ExtAttrHelper.batchUpdateWithVcard(vcards);
                            MetaHelper.bulkInsertWithVcards(vcards);
                            VcardHelper.bulkInsert(mContext, vcards);
                            DBHelper.setTransactionSuccessful();
                        } finally {
                            DBHelper.endTransaction();
                        }
                        if (callback != null) {
                            callback.onSuccess(vcard);
                        }
                    }
                });
            }

            @Override
            public void onError(GzbErrorCode e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Forwards to NativeXMPPInterface; results and errors reach the callback without local
     * processing.
     */
    public void getVCardMetas(boolean isActive, final IResult<List<Meta>, GzbErrorCode> callback) {
        getNativeInterface().getVCardMetas(isActive, callback);
    }

    @Deprecated
    public void getVCardMetas(String jid, boolean isActive, final IResult<Map<String, Meta>, GzbErrorCode> callback) {
        getNativeInterface().getVCardMetas(jid, isActive, callback);
    }

    @Deprecated
    public void getVCardMetasByTenement(String tid, List<String> list, final IResult<Map<String, Map<String, Meta>>, GzbErrorCode> callback) {
        getNativeInterface().getVCardMetasByTenement(tid, list, callback);
    }

    /**
     * Sends the edited items to the server; this method writes nothing to the local tables.
     */
    public void updateVcard(List<VcardItem> vcardItemList, final IResult<String, GzbErrorCode> callback) {
        getNativeInterface().updateVcard(vcardItemList, callback);
    }

    public void upLoadAvatar(String oauthKey, String path, final IResult<String, GzbErrorCode> callback) {
        getNativeInterface().upLoadAvatar(oauthKey, path, callback);
    }

    public void bindAuthKey(String authKey, String oauthKey, String turingNum, final IResult<Void, GzbErrorCode> callback) {
        getNativeInterface().bindAuthKey(authKey, oauthKey, turingNum, callback);
    }

    /**
     * Fetches cards for users who may have no local copy, asking with version "0" for each. Users
     * whose jid is already pending are left out of the request. An empty users list returns
     * without calling the callback.
     */
    public void getStrangerVcards(final List<String> users, final IResult<List<Vcard>, GzbErrorCode> callback) {
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        final List<VcardMeta> params = new ArrayList<>();
        for (String user : users) {
            String jid = GzbIdUtils.generateUserJid(user, GzbConversationType.PRIVATE);
            if (!mTaskCache.contains(jid)) {
                mTaskCache.add(jid);
                VcardMeta vcardMeta = new VcardMeta(jid, "0");
                params.add(vcardMeta);
            }
        }
        performGetVcards(users, callback, params);
    }

    /**
     * Like getStrangerVcards, but asks with each jid's locally stored version from VcardHelper.
     */
    public void getVcards(final List<String> users, final IResult<List<Vcard>, GzbErrorCode> callback) {
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        final List<VcardMeta> params = new ArrayList<>();
        for (String user : users) {
            String jid = GzbIdUtils.generateUserJid(user, GzbConversationType.PRIVATE);
            if (!mTaskCache.contains(jid)) {
                mTaskCache.add(jid);
                String version = VcardHelper.getVersion(jid);
                VcardMeta vcardMeta = new VcardMeta(jid, version);
                params.add(vcardMeta);
            }
        }
        performGetVcards(users, callback, params);
    }

    /**
     * Sends the prepared metas and stores the reply. When params is empty, for example because
     * every user was already pending, it returns and the callback is not called. On success the
     * callback gets the stored list, or the raw reply when that is null or empty.
     */
    private void performGetVcards(final List<String> users, final IResult<List<Vcard>, GzbErrorCode> callback, final List<VcardMeta> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        getNativeInterface().getVcards(params, true, new IResult<List<Vcard>, GzbErrorCode>() {
            @Override
            public void onSuccess(final List<Vcard> vcards) {
                // Clears the pending mark of each user in users before looking at the reply, on
                // both paths.
                for (String user : users) {
                    mTaskCache.remove(GzbIdUtils.generateUserJid(user, GzbConversationType.PRIVATE));
                }
                if (vcards == null || vcards.isEmpty()) {
                    if (callback != null) {
                        callback.onSuccess(vcards);
                    }
                    return;
                }
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        DBHelper.beginTransaction();
                        try {
                            // Same per-card preparation as getFriendsVcards, without the friend
                            // rows.
                            for (final Vcard vcard : vcards) {
                                if (vcard.getStatus().equals("delete")) {
                                    vcard.setNickName(GzbSdk.getInstance().getStrUserDeleted() + vcard.getNickName());
                                    DCMapsHelper.deleteByJid(vcard.getJid());
                                }
                                PositionsHelper.delete(vcard.getJid());
                                List<TenementInfo> tenements = vcard.getTenementList();
                                if (tenements != null && !tenements.isEmpty()) {
                                    PositionsHelper.bulkInsert(mContext, vcard.getJid(), tenements);
                                    for (TenementInfo tenementInfo : tenements) {
                                        TenementHelper.setIcon(tenementInfo.getTid(), tenementInfo.getIcon());
                                    }
                                }
                                Map<String, Meta> metaMap = vcard.getMetaMap();
                                for (String metaId : metaMap.keySet()) {
                                    Meta meta = metaMap.get(metaId);
                                    if (meta.getId().equals("mobile")) {
                                        vcard.setMobileShowMode(meta.getShowMode());
                                        break;
                                    }
                                }
                            }
                            ExtAttrHelper.batchUpdateWithVcard(vcards);
                            MetaHelper.bulkInsertWithVcards(vcards);
                            VcardHelper.bulkInsert(mContext, vcards);
                            DBHelper.setTransactionSuccessful();
                        } finally {
                            DBHelper.endTransaction();
                        }
                        if (callback != null) {
                            callback.onSuccess(vcards);
                        }
                    }
                });
            }

            @Override
            public void onError(GzbErrorCode e) {
                for (String user : users) {
                    mTaskCache.remove(GzbIdUtils.generateUserJid(user, GzbConversationType.PRIVATE));
                }
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Sends a single request with the stored version and hands the raw reply to the callback;
     * nothing is stored and mTaskCache is not used.
     */
    @Deprecated
    public void getVcard(String jid, final IResult callback) {
        if (TextUtils.isEmpty(jid)) {
            return;
        }
        jid = GzbIdUtils.generateUserJid(jid, GzbConversationType.PRIVATE);
        List<VcardMeta> params = new ArrayList<>();
        String version = VcardHelper.getVersion(jid);
        VcardMeta vcardMeta = new VcardMeta(jid, version);
        params.add(vcardMeta);
        getNativeInterface().getVcards(params, true, callback);
    }

    /**
     * Returns null for an empty jid; otherwise reads the private-user row.
     */
    @Deprecated
    public Vcard getSimpleVcardFromDB(@NonNull String jid) {
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid)) {
            vcard = VcardHelper.getVcardByUserId(jid, GzbIdType.PRIVATE);
        }
        return vcard;
    }

    /**
     * Reads the row for the given id type, without the empty check of the overload above.
     */
    public Vcard getSimpleVcardFromDB(@NonNull String jid, GzbIdType userType) {
        return VcardHelper.getVcardByUserId(jid, userType);
    }

    /**
     * Forwards the paging arguments unchanged; count and offset are passed as strings.
     */
    public void getChangedVCardsByJson(String count, String offset, String p, int status, final IResult<Void, GzbErrorCode> callback) {
        getNativeInterface().getChangedVCardsByJson(count, offset, p, status, callback);
    }

    //subscribe user's presence status
    public void subscribePresence(String jid, GzbConversationType gzbConversationType) {
        // Both presence calls go straight to the native interface without local bookkeeping,
        // unlike the vcard subscriptions below.
        getNativeInterface().subscribePresence(jid, gzbConversationType);
    }

    public void unSubscribePresence(String jid, GzbConversationType gzbConversationType) {
        getNativeInterface().unSubscribePresence(jid, gzbConversationType);
    }

    //subscribe user's vCard
    public void subscribeVCard(String jid) {
        // Subscribes only when enabled and not already listed. A success adds the server's
        // returned string to the list, not the argument. A failure leaves the list unchanged, so a
        // later call tries again.
        if (mSubScribeVcardEnabled && !mSubScribeList.contains(jid)) {
            getNativeInterface().subscribeVCard(jid, new IResult<String, GzbErrorCode>() {
                @Override
                public void onSuccess(String result) {
                    mSubScribeList.add(result);
                }

                @Override
                public void onError(GzbErrorCode e) {
                }
            });
        }
    }

    /**
     * When enabled, it drops the jid from the list and sends the unsubscribe even if the jid was
     * never listed.
     */
    public void unSubscribeVCard(String jid) {
        if (mSubScribeVcardEnabled) {
            if (mSubScribeList.contains(jid)) {
                mSubScribeList.remove(jid);
            }
            getNativeInterface().unSubscribeVCard(jid);
        }
    }

    /**
     * Sending online status to tenement bubble
     *
     * @param OnlineStatus the status of the user device
     * @param tid          tenement id
     */
    public void sendStatusPresence(ClientStatus.Status OnlineStatus, String tid) {
        // Forwards the status and tenement id unchanged to the native interface.
        getNativeInterface().sendStatusPresence(OnlineStatus, tid);
    }

    /**
     * Uses the private conversation type.
     */
    public String getUserAvatarUrl(String userJid) {
        return getUserAvatarUrl(userJid, GzbConversationType.PRIVATE);
    }

    /**
     * Reads the stored avatar URL and, when it is non-empty, rewrites its domain through
     * GzbIMClient.mServerAddr; an empty result is returned as it is.
     */
    public String getUserAvatarUrl(String userJid, GzbConversationType gzbConversationType) {
        String iconUrl = VcardHelper.getAvatarUrl(userJid, gzbConversationType);
        if (!TextUtils.isEmpty(iconUrl)) {
            iconUrl = GzbIMClient.mServerAddr.replaceUrlDomain(iconUrl);
        }
        return iconUrl;
    }

    /**
     * Does nothing if either argument is empty.
     */
    public void updateUserAvatarUrl(String userJid, String url) {
        if (!TextUtils.isEmpty(userJid) && !TextUtils.isEmpty(url)) {
            VcardHelper.updateAvatarUrl(mContext, url, userJid);
        }
    }

    /**
     * Removes every stored vcard row whose status is delete, the same status the fetch paths mark
     * with the deleted-user prefix.
     */
    public void deleteAllDeletedUser() {
        VcardHelper.deleteByStatus("delete");
    }

    /**
     * Returns the stored nickname. When it is empty, it starts a background fetch without a
     * callback and returns the user id made from the jid, so the name appears on a later call once
     * the card is stored.
     */
    public String getUserName(String jid) {
        String name = VcardHelper.getNickName(jid);
        if (TextUtils.isEmpty(name)) {
            asyncGetVcardFromServer(jid, null);
        }
        return TextUtils.isEmpty(name) ? GzbIdUtils.generateUserId(jid) : name;
    }

    public String getUserEnName(String jid) {
        return VcardHelper.getEngName(jid);
    }

    public String getUserSignature(String jid) {
        return VcardHelper.getSignatrue(jid);
    }

    public String getUserSex(String jid, GzbIdType type) {
        return VcardHelper.getSex(jid, type);
    }

    public String getSipAccount(String userJid) {
        return VcardHelper.getSipAccountByJid(userJid);
    }

    public String getSipAccountByWorkCell(String workCell) {
        return VcardHelper.getSipAccountByWorkCell(workCell);
    }

    public String getWorkCell(String jid) {
        return VcardHelper.getWorkCellByUserId(jid);
    }

    public String getWorkCellBySip(String sip) {
        return VcardHelper.getWorkCellBySipAccount(sip);
    }

    /**
     * Resolves a SIP account or work cell to a jid, then converts that jid to a user id.
     */
    public String getUserIdBySipOrWorkCell(String sipOrWorkCell) {
        String jid = VcardHelper.getJidFromSipAccountOrWorkCell(sipOrWorkCell);
        return GzbIdUtils.generateUserId(jid);
    }

    /**
     * Returns null when no jid matches the number.
     */
    public Vcard getVcardBySipOrWorkCell(String sipOrWorkCell) {
        String jid = VcardHelper.getJidFromSipAccountOrWorkCell(sipOrWorkCell);
        Vcard vcard = null;
        if (!TextUtils.isEmpty(jid)) {
            vcard = VcardHelper.getVcardByUserId(jid);
        }
        return vcard;
    }

    public Map<String, Meta> getSystemMetaMap(String jid) {
        return MetaHelper.getSystemMetaMap(jid);
    }

    /**
     * Returns the system meta stored under key mobile, or null after logging when the user has
     * none.
     */
    public Meta getWorkcellMeta(String jid) {
        Map<String, Meta> systemMetaMap = getSystemMetaMap(jid);
        Meta workcellMeta = null;
        if (systemMetaMap.containsKey("mobile")) {
            workcellMeta = systemMetaMap.get("mobile");
        } else {
            Logger.e(TAG, "has no Meta with id: mobile");
        }
        return workcellMeta;
    }

    public void getTenements(final IResult<String, GzbErrorCode> callback) {
        getNativeInterface().getTenements(callback);
    }

    /**
     * Reads the tenement through the native interface, fills an empty short name with the full
     * name and writes the result to the tenement table; returns null when nothing is found.
     */
    public Tenement getTenementByTid(String id) {
        Tenement tenement = getNativeInterface().getTenementByTid(id);
        if (tenement != null) {
            if (TextUtils.isEmpty(tenement.getShortName())) {
                tenement.setShortName(tenement.getName());
            }
            TenementHelper.addORupdateTenement(mContext, tenement);
        }
        return tenement;
    }

    /**
     * Same as getTenementByTid but leaves the tenement table untouched; synchronized on this
     * module.
     */
    synchronized Tenement getTempTenementByTid(String id) {
        Tenement tenement = getNativeInterface().getTenementByTid(id);
        if (tenement != null) {
            if (TextUtils.isEmpty(tenement.getShortName())) {
                tenement.setShortName(tenement.getName());
            }
        }
        return tenement;
    }

    /**
     * Returns the native interface's boolean result unchanged.
     */
    public boolean getMainVcards(Map<String, String> map, boolean urgent) {
        return getNativeInterface().getMainVcards(map, urgent);
    }

    /**
     * Refreshes organization data for the given tenements. The department list request is issued
     * on the caller's thread. The department member maps are then fetched tenement by tenement on
     * the serial executor. A tenement's local version is set to its remote version only when its
     * map fetch fully succeeded.
     */
    public void updateOrg(final List<String> tids) {
        getNativeInterface().getDepartmentList(tids);

        ExecutorHelper.executeSerial(new Runnable() {
            @Override
            public void run() {
                Logger.i(ORG_DCMAP_TAG, "[>>>>>>>>>>] getDCMap");
                long cost = System.currentTimeMillis();
                for (String tid : tids) {
                    // A tenement with no map rows gets a full fetch keyed by its own id; otherwise
                    // only the departments listed as renewable are fetched.
                    int mapCount = DCMapsHelper.getCountByTid(tid);
                    if (mapCount == 0) {
                        List<String> lowToHigh = new ArrayList<>();
                        lowToHigh.add(tid);
                        boolean full = getNativeInterface().getDCMap(lowToHigh, Collections.<String, String>emptyMap());
                        if (full) {
                            String rVersion = TenementHelper.getRVersion(tid);
                            TenementHelper.setLVersion(mContext, tid, rVersion);
                        }
                    } else {
                        Map<String, String> newerDepartments = OrgUpdateListHelper.getRenewableDepartMap(tid);
                        boolean integrity = false;
                        if (!newerDepartments.isEmpty()) {
                            // partition into batches of 1000
                            List<String> keys = new ArrayList<>();
                            keys.addAll(newerDepartments.keySet());
                            integrity = true;
                            // The loop runs keys.size() / 1000 + 1 times, and the last pass takes
                            // the remainder. Example: 2500 keys give passes 0, 1 and 2, covering
                            // indexes 0 to 999, 1000 to 1999 and 2000 to 2499.
                            for (int times = 0; times < keys.size() / 1000 + 1; times++) {
                                List<String> sub;
                                if (times == keys.size() / 1000) {
                                    sub = keys.subList(times * 1000, keys.size());
                                } else {
                                    sub = keys.subList(times * 1000, (times + 1) * 1000);
                                }
                                Map<String, String> upperToLower = new HashMap<>();
                                for (String key : sub) {
                                    // Each key moves from newerDepartments into the batch map
                                    // together with its value, so the renewable map is empty after
                                    // the last pass.
                                    upperToLower.put(key, newerDepartments.remove(key));
                                }
                                // stop requesting once a batch has failed
                                integrity = integrity && getNativeInterface().getDCMap(Collections.<String>emptyList(), upperToLower);
                            }
                        } else {
                            // With nothing renewable, the tenement counts as complete and its
                            // version is still advanced.
                            integrity = true;
                            Logger.i(ORG_DCMAP_TAG, "no newer departments in tenement[" + tid + "]");
                        }
                        if (integrity) {
                            String newerVersion = TenementHelper.getRVersion(tid);
                            TenementHelper.setLVersion(mContext, tid, newerVersion);  // update version only if full data synchronized.
                        }
                    }
                }  // for each tid
                Logger.i(ORG_DCMAP_TAG, "[<<<<<<<<<<] getDCMap, total time spend: " + (System.currentTimeMillis() - cost) + "ms");
            }
        });
    }

    /**
     * On the serial executor, queues an UpdateDepartTask with the argument 1 for each renewable
     * department whose count is above zero; departments with a count of zero get no task.
     */
    public void updateMainVcards() {
        ExecutorHelper.executeSerial(new Runnable() {
            @Override
            public void run() {
                long cost = System.currentTimeMillis();
                int count = 0;
                List<Department> renewableDepartments = DepartmentsHelper.getRenewableDepartments("");
                for (Department department : renewableDepartments) {
                    if (department.getCount() > 0) {
                        TaskQueue.getInstance().push(new UpdateDepartTask(department.getID(), department, 1));
                        count++;
                    }
                }
                Logger.i(ORGANALY_TAG, "<<< generate low tasks: [" + count + "], total time spend: " + (System.currentTimeMillis() - cost) + "ms");
            }
        });
    }

    public void createTenement(String name, final IResult<String, GzbErrorCode> callback) {
        getNativeInterface().createTenement(name, callback);
    }

    /**
     * On success the callback runs right away, while the org refresh, the main vcard update and
     * the app info pull run on the parallel executor. A caller reading local data straight after
     * the callback may still see the old organization. Errors are passed through unchanged.
     */
    public void inviteUsers(final String tenementId, List<User> list, final IResult<List<String>, GzbErrorCode> callback) {
        getNativeInterface().inviteUsers(tenementId, list, new IResult<List<String>, GzbErrorCode>() {
            @Override
            public void onSuccess(List<String> result) {
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        List<String> tids = new ArrayList<>();
                        tids.add(tenementId);
                        updateOrg(tids);
                        updateMainVcards();
                        GzbIMClient.getInstance().appAgentModule().pullAllAppInfos();
                    }
                });
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(GzbErrorCode e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void cancelInviteUser(String tenementId, String userId, final IResult<Void, GzbErrorCode> callback) {
        getNativeInterface().cancelInviteUser(tenementId, userId, callback);
    }

    /**
     * The tenement name is read before the request because removeTenement deletes the tenement row
     * and the exit event still carries the name. On success, the current user's rows in that
     * tenement and the tenement's data are removed before the event and the callback. On failure,
     * both receive ERROR_CONTACT_EXIT_FAILED instead of the server's error.
     */
    public void exitTenement(final String tenementId, final IResult<Void, GzbErrorCode> callback) {
        final String tenementName = TenementHelper.getTenementNameByTid(tenementId);
        getNativeInterface().exitTenement(tenementId, new IResult<Void, GzbErrorCode>() {
            @Override
            public void onSuccess(Void result) {
                removeUserFromTenement(tenementId, GzbIMClient.getInstance().getCurrentUserJid());
                removeTenement(tenementId);
                OrgManagerEvent orgManagerEvent = new OrgManagerEvent(OrgManagerEvent.EventType.exit);
                orgManagerEvent.setResult(true);
                orgManagerEvent.setTid(tenementId);
                orgManagerEvent.setTname(tenementName);
                EventBus.getDefault().post(orgManagerEvent);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(GzbErrorCode e) {
                OrgManagerEvent orgManagerEvent = new OrgManagerEvent(OrgManagerEvent.EventType.exit);
                orgManagerEvent.setResult(false);
                orgManagerEvent.setTid(tenementId);
                orgManagerEvent.setTname(tenementName);
                orgManagerEvent.setErrorCode(GzbErrorCode.ERROR_CONTACT_EXIT_FAILED);
                EventBus.getDefault().post(orgManagerEvent);
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_CONTACT_EXIT_FAILED);
                }
            }
        });
    }

    /**
     * Reads the name first for the same reason as exitTenement. Unlike exit, it leaves the current
     * user's position rows in place and passes the server's error through unchanged.
     */
    public void deleteTenement(final String tenementId, final IResult<Void, GzbErrorCode> callback) {
        final String tenementName = TenementHelper.getTenementNameByTid(tenementId);
        getNativeInterface().deleteTenement(tenementId, new IResult<Void, GzbErrorCode>() {
            @Override
            public void onSuccess(Void result) {
                // The deleter's own copy goes as on exit; the server's delete event reaches the other members.
                removeTenement(tenementId);
                OrgManagerEvent orgManagerEvent = new OrgManagerEvent(OrgManagerEvent.EventType.delete);
                orgManagerEvent.setResult(true);
                orgManagerEvent.setTid(tenementId);
                orgManagerEvent.setTname(tenementName);
                EventBus.getDefault().post(orgManagerEvent);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(GzbErrorCode e) {
                OrgManagerEvent orgManagerEvent = new OrgManagerEvent(OrgManagerEvent.EventType.delete);
                orgManagerEvent.setResult(false);
                orgManagerEvent.setTid(tenementId);
                orgManagerEvent.setTname(tenementName);
                orgManagerEvent.setErrorCode(e);
                EventBus.getDefault().post(orgManagerEvent);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void getFullDepartment(String tid, String departId, final IResult<List<String>, GzbErrorCode> callback) {
        getNativeInterface().getFullDepartment(tid, departId, callback);
    }

    public void setMainCorp(String tid, IResult<String, GzbErrorCode> callback) {
        getNativeInterface().setMainCorp(tid, callback);
    }

    /**
     * The account and search requests from here on forward their arguments to the native interface
     * and deliver the JSON-RPC response or error through the callback.
     */
    public void searchUserName(String key, IResult<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>, GzbErrorCode> callback) {
        getNativeInterface().searchUserName(key, callback);
    }

    public void requestAuthCodeByAuthKey(String region, String phoneNumber, String scope, String tenementId, IResult<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>, GzbErrorCode> callback) {
        getNativeInterface().requestAuthCodeByAuthKey(region, phoneNumber, scope, tenementId, callback);
    }

    public void requestVerifyCodeByAuthKey(String region, String phoneNumber, IResult<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>, GzbErrorCode> callback) {
        getNativeInterface().requestVerifyCodeByAuthKey(region, phoneNumber, callback);
    }

    public void requestUserRegister(String authKey, String userName, String pwd, String authKeyCode, IResult<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>, GzbErrorCode> callback) {
        getNativeInterface().requestUserRegister(authKey, userName, pwd, authKeyCode, callback);
    }

    public void requestModifyPwd(String userId,String oldPwd, String newPwd, IResult<GzbApisService.JsonRpcResponse<GzbApisService.ModifyPwdApisService.ModifyPwdResult, GzbApisService.ModifyPwdApisService.ModifyPwdError>, GzbErrorCode> callback) {
        getNativeInterface().requestModifyPwd(userId, oldPwd, newPwd, callback);
    }

    public void checkPassword(String pwd, IResult<GzbApisService.JsonRpcResponse<GzbApisService.CheckPwdApisService.CheckPwdResult, GzbApisService.CheckPwdApisService.CheckPwdError>, GzbErrorCode> callback) {
        getNativeInterface().checkPassword(pwd, callback);
    }

    /**
     * check conference admin privilege
     *
     * @param gzbConfId the jid of conference
     */
    public void checkConfAdminPrivilege(String gzbConfId, IResult<Boolean, GzbErrorCode> callback) {
        // Checks the conference business privilege for the current user on the given conference.
        checkPrivilege(gzbConfId, "conference", callback);
    }

    /**
     * Sends from, the current user's jid and businessId; the answer arrives as a Boolean on the
     * callback.
     */
    public void checkPrivilege(String from, String businessId, IResult<Boolean, GzbErrorCode> callback) {
        getNativeInterface().checkPrivilege(from, GzbIMClient.getInstance().getCurrentUserJid(), businessId, callback);
    }

    /**
     * methods for xmpp push to update local database
     */
    void removeUserFromTenement(String tenementId, String userJid) {
        // Drops one user's positions, extended attributes and department maps within one tenement;
        // the user's vcard row stays.
        Logger.i(TAG, "remove user [" + userJid + "] from tenement [" + tenementId + "]");
        PositionsHelper.delete(tenementId, userJid);
        ExtAttrHelper.delete(tenementId, userJid);
        DCMapsHelper.deleteFromTenement(tenementId, userJid);
    }

    /**
     * Deletes the tenement's departments, then the department maps that deleteInvalidMap removes,
     * then the tenement row and its app agents. exitTenement and deleteTenement both call this
     * after the server confirms.
     */
    void removeTenement(String tenementId) {
        DepartmentsHelper.deleteByTid(tenementId);
        DCMapsHelper.deleteInvalidMap();
        TenementHelper.delete(mContext, tenementId);
        GzbIMClient.getInstance().appAgentModule().deleteAllAppAgents(tenementId);
    }

    /**
     * Like removeTenement, but the tenement row is kept with status lock instead of being deleted.
     */
    void inactiveTenement(String tenementId) {
        DepartmentsHelper.deleteByTid(tenementId);
        DCMapsHelper.deleteInvalidMap();
        TenementHelper.updateStatus(tenementId, "lock");
        GzbIMClient.getInstance().appAgentModule().deleteAllAppAgents(tenementId);
    }

    public List<String> getTenementIds() {
        return TenementHelper.getTenementIds();
    }

    /**
     * Converts the given id to a private jid before looking up the department.
     */
    public String getDepartmentIdByTidAndUserId(String tid, String jid) {
        return DCMapsHelper.getDepartmentId(tid, GzbIdUtils.generateJid(jid, GzbIdType.PRIVATE));
    }

    /**
     * Asks the language module for the entry and returns the value matched to the context; callers
     * treat an empty result as having no entry.
     */
    private String getTenementMatchedName(String langId) {
        return GzbIMClient.getInstance().langModule().getLanguageConfig(langId).getMatchedLangValue(mContext);
    }

    /**
     * Picks the first non-empty value of: language-matched short name, language-matched full name,
     * stored short name, stored full name. Example: with no language entries and an empty stored
     * short name, the stored full name is returned.
     */
    @WorkerThread
    public String getTenementDisplayNameByTid(String tid) {
        String langId = LangEntityIdHelper.getOrgShortNameId(tid);
        String displayName = getTenementMatchedName(langId);
        if (TextUtils.isEmpty(displayName)) {
            langId = LangEntityIdHelper.getOrgNameId(tid);
            displayName = getTenementMatchedName(langId);
            if (TextUtils.isEmpty(displayName)) {
                displayName = TenementHelper.getTenementShortNameByTid(tid);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = TenementHelper.getTenementNameByTid(tid);
                }
            }
        }
        return displayName;
    }

    /**
     * Same chain as the display name, without the short-name steps.
     */
    public String getTenementNameByTid(String tid) {
        String langId = LangEntityIdHelper.getOrgNameId(tid);
        String name = getTenementMatchedName(langId);
        if (TextUtils.isEmpty(name)) {
            name = TenementHelper.getTenementNameByTid(tid);
        }
        return name;
    }

    public String getTenementSupperAdminByTid(String tid) {
        return TenementHelper.getSupperAdminByTid(tid);
    }

    public String getIconUrl(String tid) {
        return TenementHelper.getIconUrl(tid);
    }

    /**
     * Static, since it only reads the tenement table.
     */
    public static boolean hasNewerOrg(String tid) {
        return TenementHelper.hasNewerOrg(tid);
    }

    public String getMainCorpTid() {
        return TenementHelper.getMainCorpTid();
    }

    /**
     * Converts the jid that PositionsHelper.getJidInMainCorp finds for this tid and user into a
     * user id; the GzbId variant below returns null instead when no jid is found.
     */
    public String getUserIdInMainCrop(String tid, String userId) {
        String userJid = PositionsHelper.getJidInMainCorp(tid, userId);
        return GzbIdUtils.generateUserId(userJid);
    }

    public GzbId getUserGzbIdInMainCrop(String tid, String userId) {
        String userJid = PositionsHelper.getJidInMainCorp(tid, userId);
        return TextUtils.isEmpty(userJid)?null:new GzbId(userJid);
    }

    /**
     * True when the current user's jid has no department map in the organization tables.
     */
    public boolean isFreeUser() {
        return !DCMapsHelper.inMyOrganization(GzbIMClient.getInstance().getCurrentUserJid());
    }

    public boolean inMyOrganization(String userId) {
        return DCMapsHelper.inMyOrganization(GzbIdUtils.generateJid(userId, GzbIdType.PRIVATE));
    }

    /**
     * Returns false for every input, and hasVoiceGataway returns true for every input.
     */
    public boolean isStranger(String userId) {
        return false;
    }

    public boolean hasVoiceGataway() {
        return true;
    }

    /**
     * get user's work related info by tid
     */
    public TenementInfo getOrgUnitInfoByJid(String tid, String jid) {
        return PositionsHelper.getOrgUnit(tid, jid);
    }

    public String getMultiDepartmentNamesByJid(String tid, String jid) {
        return DCMapsHelper.getMultiDepartmentNamesByJid(tid, jid);
    }

    public List<String> getPositionsByJid(String jid) {
        return PositionsHelper.getPositionsByJid(jid);
    }

    public String getPositionByJid(String tid, String jid) {
        return PositionsHelper.getPositionByJid(tid, jid);
    }

    /**
     * Picks a position through the client's contact module. A single position is used as it is.
     * With several, the one stored for tid wins, and the first is used if tid has none. No
     * positions give an empty string. Example: positions [A, B] with nothing stored for tid yield
     * A.
     */
    public String getValidPositionByJid(String tid, String jid) {
        String validPosition = "";
        List<String> positions = GzbIMClient.getInstance().contactModule().getPositionsByJid(jid);
        if (!CollectionUtils.isEmpty(positions)) {
            if (positions.size() == 1) {
                validPosition = positions.get(0);
            } else {
                validPosition = GzbIMClient.getInstance().contactModule().getPositionByJid(tid, jid);
                if (TextUtils.isEmpty(validPosition)) {
                    validPosition = positions.get(0);
                }
            }
        }
        return validPosition;
    }

    /**
     * A non-empty users list restricts the search to those users, otherwise the unrestricted query
     * runs; the name and phone searches follow the same rule, while the extension phone search
     * passes users as given.
     */
    public List<Vcard> searchContactByKey(String key, String tid, List<String> users, int count) {
        if (!CollectionUtils.isEmpty(users)) {
            return VcardHelper.searchContactByKey(key, tid, users, count);
        }
        return VcardHelper.searchContactByKey(key, tid, count);
    }

    public List<Vcard> searchContactByName(String name, String tids, List<String> users, int count) {
        if (!CollectionUtils.isEmpty(users)) {
            return VcardHelper.searchContactByName(name, tids, users, count);
        }
        return VcardHelper.searchContactByName(name, tids, count);
    }

    public List<Vcard> searchContactByPhone(String phone, String tid, List<String> users, int count) {
        if (!CollectionUtils.isEmpty(users)) {
            return VcardHelper.searchContactByPhone(phone, tid, users, count);
        }
        return VcardHelper.searchContactByPhone(phone, tid, count);
    }

    public List<Vcard> searchContactByExtPhone(String phone, String tid, List<String> users, int count) {
        return VcardHelper.searchContactByExtPhone(phone, tid, users, count);
    }

    public List<Vcard> searchContactByT9Key(String key, int count) {
        return VcardHelper.searchContactByT9Key(key, count);
    }

    public Vcard getVcardForWebview(String jid) {
        return VcardHelper.getNameAndAvatarByUserId(jid);
    }

    public List<Vcard> getVcardsByTid(String tid) {
        return VcardHelper.getContactsByTid(tid);
    }

    /**
     * Reads all jids in pages of 2000, running total / 2000 + 1 pages. Example: 4500 rows give
     * pages at offsets 0, 2000 and 4000, the last one holding 500.
     */
    public List<String> getAllVcardJids() {
        List<String> result = new ArrayList<>();
        final int MAX_LIMIT = 2000;
        int total = VcardHelper.getCount();
        for (int i = 0; i < total / MAX_LIMIT + 1; i++) {
            result.addAll(VcardHelper.getJids(i * MAX_LIMIT, MAX_LIMIT));
        }
        return result;
    }

    /**
     * API for get call numbers List
     **/

    public List<CallNumber> getPhoneNumber(final String userId, final String tid, final String numberAttrId) {
        // Builds call numbers for one user and one number attribute. For a private id without tid,
        // sipAccount and mobile come from the vcard. With a tid, extTelephone comes from the
        // user's positions in that tenement and any other attribute from the extended attribute
        // table. A public id returns the account's number tagged sipAccount, whatever numberAttrId
        // is. Other id types and empty arguments give an empty list.
        List<CallNumber> callNumberList = new ArrayList<>();
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(numberAttrId)) {
            GzbId gzbId = new GzbId(userId);
            if (gzbId.getGzbIdType() == GzbIdType.PRIVATE) {
                Vcard vcard = VcardHelper.getVcardByUserId(userId);
                if (TextUtils.isEmpty(tid)) {
                    if (numberAttrId.equals("sipAccount")) {
                        // The sipAccount entry carries no show mode, while the mobile entry copies
                        // the card's mobile show mode.
                        if(vcard != null && vcard.getSipAccount() != null) {
                            CallNumber callNumber = new CallNumber();
                            callNumber.setUserId(new GzbId(vcard.getJid()));
                            callNumber.setUserName(vcard.getNickName());
                            callNumber.setUserAvatar(vcard.getAvatarUrl());
                            callNumber.setNumberAttrId("sipAccount");
                            callNumber.setCallNumber(vcard.getSipAccount().getPhoneNumber());
                            callNumberList.add(callNumber);
                        }
                    } else if (numberAttrId.equals("mobile")) {
                        if(vcard != null && vcard.getWorkCell() != null) {
                            CallNumber callNumber = new CallNumber();
                            callNumber.setUserId(new GzbId(vcard.getJid()));
                            callNumber.setUserName(vcard.getNickName());
                            callNumber.setUserAvatar(vcard.getAvatarUrl());
                            callNumber.setNumberAttrId("mobile");
                            callNumber.setCallNumber(vcard.getWorkCell().getPhoneNumber());
                            callNumber.setShowMode(vcard.getMobileShowMode());
                            callNumberList.add(callNumber);
                        }
                    }
                } else if (!TextUtils.isEmpty(tid)) {
                    if (numberAttrId.equals("extTelephone")) {
                        List<TenementInfo> tenementInfos = PositionsHelper.getTenementInfosByUserIdAndTid(userId, tid);
                        // A NotFoundException from one position is swallowed, so the remaining
                        // positions still yield entries.
                        for (TenementInfo tenementInfo : tenementInfos) {
                            try {
                                ExtAttr extAttr = tenementInfo.getReversedAttr("extTelephone");
                                if (extAttr != null) {
                                    CallNumber callNumber = new CallNumber();
                                    callNumber.setUserId(new GzbId(userId));
                                    if(vcard != null) {
                                        callNumber.setUserName(vcard.getNickName());
                                        callNumber.setUserAvatar(vcard.getAvatarUrl());
                                    }
                                    callNumber.setNumberTid(tid);
                                    callNumber.setNumberAttrId("extTelephone");
                                    callNumber.setCallNumber(extAttr.getValue());
                                    callNumber.setShowMode(extAttr.getShowMode());
                                    callNumberList.add(callNumber);
                                }
                            } catch (NotFoundException e) {
                            }
                        }
                    } else {
                        // Any other attribute id is read for this tenement and user; its own id,
                        // value and show mode are copied into the entry.
                        ExtAttr extAttr = ExtAttrHelper.getExtAttr(tid, userId, numberAttrId);
                        if (extAttr != null) {
                            CallNumber callNumber = new CallNumber();
                            callNumber.setUserId(new GzbId(userId));
                            if(vcard != null) {
                                callNumber.setUserName(vcard.getNickName());
                                callNumber.setUserAvatar(vcard.getAvatarUrl());
                            }
                            callNumber.setNumberTid(tid);
                            callNumber.setNumberAttrId(extAttr.getId());
                            callNumber.setCallNumber(extAttr.getValue());
                            callNumber.setShowMode(extAttr.getShowMode());
                            callNumberList.add(callNumber);
                        }
                    }
                }
            } else if (gzbId.getGzbIdType() == GzbIdType.PUBLIC) {
                PublicAccount account = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(gzbId);
                if (account != null) {
                    CallNumber callNumber = new CallNumber();
                    callNumber.setUserId(account.getJid());
                    callNumber.setUserName(account.getName());
                    callNumber.setUserAvatar(account.getIconUrl());
                    callNumber.setNumberAttrId("sipAccount");
                    callNumber.setCallNumber(account.getCallNum());
                    callNumberList.add(callNumber);
                }
            }
        }
        return callNumberList;
    }

    /**
     * Reverse lookup from a dialled string on a worker thread. A non-numeric string is treated as
     * a SIP account and a numeric one as a work cell. A numeric string matching no work cell is
     * searched among extension phones, and each hit gets its owner's name and avatar when that
     * card is stored. An empty phone gives an empty list.
     */
    @WorkerThread
    public List<CallNumber> getCallNumbersByPhone(String phone) {
        List<CallNumber> callNumberList = new ArrayList<>();
        if (!TextUtils.isEmpty(phone)) {
            if (!PhoneUtils.isNumeric(phone)) {  //sip
                String jid = VcardHelper.getJidBySipAccount(phone);
                if (!TextUtils.isEmpty(jid)) {
                    Vcard vcard = VcardHelper.getVcardByUserId(new GzbId(jid));
                    if (vcard != null) {
                        CallNumber callNumber = new CallNumber();
                        callNumber.setUserId(new GzbId(vcard.getJid()));
                        callNumber.setUserName(vcard.getNickName());
                        callNumber.setUserAvatar(vcard.getAvatarUrl());
                        callNumber.setNumberAttrId("sipAccount");
                        callNumber.setCallNumber(vcard.getSipAccount().getPhoneNumber());
                        // A SIP match is marked shown unconditionally, whereas the work cell match
                        // below keeps the card's mobile show mode.
                        callNumber.setShowMode(ShowMode.SHOW);
                        callNumberList.add(callNumber);
                    }
                }
            } else {
                String jid = VcardHelper.getJidByWorkCell(phone);
                if (!TextUtils.isEmpty(jid)) {
                    Vcard vcard = VcardHelper.getVcardByUserId(new GzbId(jid));
                    if (vcard != null) {
                        CallNumber callNumber = new CallNumber();
                        callNumber.setUserId(new GzbId(vcard.getJid()));
                        callNumber.setUserName(vcard.getNickName());
                        callNumber.setUserAvatar(vcard.getAvatarUrl());
                        callNumber.setNumberAttrId("mobile");
                        callNumber.setCallNumber(vcard.getWorkCell().getPhoneNumber());
                        callNumber.setShowMode(vcard.getMobileShowMode());
                        callNumberList.add(callNumber);
                    }
                } else {
                    List<CallNumber> callNumbers = PositionsHelper.getCallNumbersByExtPhone(phone);
                    callNumberList.addAll(callNumbers);
                    if (!CollectionUtils.isEmpty(callNumberList)) {
                        for (CallNumber callNumber : callNumberList) {
                            Vcard vcard = VcardHelper.getVcardByUserId(callNumber.getUserId());
                            if(vcard != null) {
                                callNumber.setUserName(vcard.getNickName());
                                callNumber.setUserAvatar(vcard.getAvatarUrl());
                            }
                        }
                    }
                }
            }
        }
        return callNumberList;
    }

    /**
     * Matches the phone against one card in memory, with no database reads. A non-numeric phone
     * must equal the SIP account. A numeric one first tries the work cell, which must also be
     * shown; otherwise it checks each tenement's extTelephone on the card, adding one shown entry
     * per match. Example: a phone equal to a hidden work cell falls through to the extension
     * check.
     */
    public List<CallNumber> getCallNumberByPhoneFromVCard(String phone, Vcard vcard) {
        List<CallNumber> callNumberList = new ArrayList<>();
        if (!TextUtils.isEmpty(phone) && vcard != null) {
            if (!PhoneUtils.isNumeric(phone)) {  //sip
                if((vcard.getSipAccount() != null) && phone.equals(vcard.getSipAccount().getPhoneNumber())){
                    CallNumber callNumber = new CallNumber();
                    callNumber.setUserId(new GzbId(vcard.getJid()));
                    callNumber.setUserName(vcard.getNickName());
                    callNumber.setUserAvatar(vcard.getAvatarUrl());
                    callNumber.setNumberAttrId("sipAccount");
                    callNumber.setCallNumber(vcard.getSipAccount().getPhoneNumber());
                    callNumber.setShowMode(ShowMode.SHOW);
                    callNumberList.add(callNumber);
                }
            } else {
                if(vcard.getWorkCell() != null && phone.equals(vcard.getWorkCell().getPhoneNumber())
                        && vcard.getMobileShowMode() == ShowMode.SHOW) {
                    CallNumber callNumber = new CallNumber();
                    callNumber.setUserId(new GzbId(vcard.getJid()));
                    callNumber.setUserName(vcard.getNickName());
                    callNumber.setUserAvatar(vcard.getAvatarUrl());
                    callNumber.setNumberAttrId("mobile");
                    callNumber.setCallNumber(vcard.getWorkCell().getPhoneNumber());
                    callNumber.setShowMode(vcard.getMobileShowMode());
                    callNumberList.add(callNumber);
                } else {
                    List<TenementInfo> tenementList = vcard.getTenementList();

                    for(TenementInfo info : tenementList) {
                        try {
                            ExtAttr extPhone = info.getReversedAttr("extTelephone");
                            if (extPhone != null && !TextUtils.isEmpty(extPhone.getValue())) {
                                if (extPhone.getValue().equals(phone) && extPhone.getShowMode() == ShowMode.SHOW) {
                                    CallNumber callNumber = new CallNumber();
                                    callNumber.setUserId(TextUtils.isEmpty(vcard.getJid()) ? null : new GzbId(vcard.getJid()));
                                    callNumber.setUserName(vcard.getNickName());
                                    callNumber.setUserAvatar(vcard.getAvatarUrl());
                                    callNumber.setNumberTid(info.getTid());
                                    callNumber.setNumberAttrId("extTelephone");
                                    callNumber.setCallNumber(phone);
                                    callNumber.setShowMode(ShowMode.SHOW);
                                    callNumberList.add(callNumber);
                                }
                            }
                        }
                        catch (NotFoundException e) {
                        }
                    }
                }
            }
        }
        return callNumberList;
    }

    /**
     * One debounced batch for massGetVcardFromServer. Users are added under the class lock while
     * this task is the current delayVcardTask; when it runs, it detaches itself and requests all
     * collected users as strangers.
     */
    private class DelayVcardTask implements Runnable {
        private final List<String> userIds = new ArrayList<>();

        public DelayVcardTask(){

        }

        /**
         * Keeps each user once; called under the class lock from massGetVcardFromServer.
         */
        public void addVcardTask(String user){
            if(!userIds.contains(user)){
                userIds.add(user);
            }
        }

        @Override
        public void run() {

            // Clearing the field first makes the next massGetVcardFromServer call start a new
            // batch, so nothing adds to this instance's list while getStrangerVcards reads it.
            synchronized(GzbContactModule.class){
                delayVcardTask = null;
            }

            // Users already pending from another request are skipped by getStrangerVcards; on
            // failure nothing is posted.
            getStrangerVcards(userIds, new IResult<List<Vcard>, GzbErrorCode>() {
                @Override
                public void onSuccess(List<Vcard> vCard) {
                    // 更新完成后触发事件,更新conversation相关的信息
                    if (vCard != null) {
                        RefreshMassVcardInfoEvent event = new RefreshMassVcardInfoEvent();
                        event.result = vCard;
                        EventBus.getDefault().post(event);
                    }
                }

                @Override
                public void onError(GzbErrorCode e) {
                }
            });
        }

        /**
         * Quits the handler thread's looper once messages that are already due have been handled,
         * and clears the handler, so the next massGetVcardFromServer call starts a new thread.
         */
        private void releaseHandler(){
            Logger.d(TAG, " run finish release handler # ");
            if(handler != null){
                handler.getLooper().quitSafely();
            }

            handler = null;
        }

    }

    /**
     * Logs before and after VcardHelper.deleteUnnecessaryVCards and returns its result unchanged.
     */
    public boolean deleteUnnecessaryVCards() {
        boolean result;
        String module = "GzbContactModule";
        Logger.i(module, "begin deleteNecessaryVCards");
        result = VcardHelper.deleteUnnecessaryVCards();
        Logger.i(module, "deleteNecessaryVCards end");
        return result;
    }
}
