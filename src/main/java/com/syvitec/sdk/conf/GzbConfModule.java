/*
 * Keeps the client-side state of the current conference and wraps the XMPP requests that create,
 * query, control and end conferences. The shared state includes the live member list, the pending
 * "adding" list, the current serial number and id, the version counter, the main-video member, and
 * the mute and record flags. Server pushes arrive through onReceiveConfEvent and are handled one
 * at a time on a serial executor, which updates the member list and then posts EventBus events. A
 * gap in member-state version numbers schedules a delayed full conference query on a private
 * handler thread, which rebuilds the list. Changes to the vcard table reach onChange and update
 * stored member names. onBind must run before anything that depends on packet listening or on the
 * URI matcher.
 */
package com.syvitec.sdk.conf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.type.ConfFinishStatus;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.CreateConfCommand;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.conference.ConferencesHelper;
import com.syvitec.sdk.dba.organization.VcardsTable;
import com.syvitec.sdk.event.ConferenceEvent;
import com.syvitec.sdk.event.ConferenceEvent.EventType;
import com.syvitec.sdk.event.EventBusConfVolumeStateEvent;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.exception.PacketTimeoutException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.smack.ext.MessageReceived;
import com.syvitec.sdk.smack.ext.conf.packet.AddParticipatorIQ;
import com.syvitec.sdk.smack.ext.conf.packet.BindChatRoomIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConfEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceControlIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceCreateIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceDeleteIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceMemberStateEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceOverEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryConfExtIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryConferenceIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryOwnIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceSetMainVideoIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceStateEvent;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceVolumeStateEvent;
import com.syvitec.sdk.smack.ext.conf.packet.DelParticipatorIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ModifyParticipatorIQ;
import com.syvitec.sdk.smack.ext.conf.packet.RemoveParticipatorIQ;
import com.syvitec.sdk.smack.ext.conf.packet.SBCInfo;
import com.syvitec.sdk.smack.ext.conf.packet.StartCallRecord;
import com.syvitec.sdk.smack.ext.conf.packet.StopCallRecord;
import com.syvitec.sdk.smack.ext.conf.packet.UpdateParticipatorIQ;
import com.syvitec.sdk.smack.ext.conf.packet.UpdatePrivacySipConfigEvent;
import com.syvitec.sdk.smack.ext.conf.packet.VideoConferenceCreateIQ;
import com.syvitec.sdk.thread.ReduceFrequencyWorkHandler;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.CollectionUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GzbConfModule extends ContentObserver {
    private static final String TAG = "GzbConfModule";

    /**
     * Query that is waiting to resync the members after a version gap; it is replaced each time a
     * new gap is seen, and cleared only after a query succeeds.
     */
    private ConferenceVersionCheckTask mVersionCheckTask = null;

    private Context mContext;
    private SerialExecutor mExecutor;
    /**
     * Handler on a dedicated HandlerThread; it runs only the delayed version-check queries, so the
     * blocking queryConf call stays off the event executor and off the main thread.
     */
    private Handler mWorkHandler = null;

    /**
     * The serial-number and id fields start as empty strings, so comparisons such as
     * mConfSN.equals(...) in the event handler work before any conference is set.
     */
    private String mConfSN = "";
    private String mConfId = "";
    private String mReJoinConfSN = "";
    private String mQueryConfSN = "";

    /**
     * Member id of the main video speaker; -1 is the reset value, and onReceiveConfEvent compares
     * each member's id against it to set the main-video flag.
     */
    private int mMainVideoUser = -1;
    /**
     * Last accepted conference version; checkConferenceVersion compares each incoming member-state
     * version against it.
     */
    private int mVersion = 0;

    private boolean isConferenceMute;
    private boolean isConferenceRecord;

    private Object mMutex = new Object();

    /**
     * Live member list. Every read and write here locks on the list object itself, and sort, clear
     * and refill all happen under that lock.
     */
    private ArrayList<ConfMemberInfo> mMembersList = new ArrayList<>();
    /**
     * The pending "adding" list and the id index below are changed together by addConfAddingMember
     * and delConfAddingMember, so an index entry exists exactly when a matching member is in the
     * list; neither is locked.
     */
    private List<ConfMemberInfo> mAddingMembersList = new ArrayList<>();
    private List<String> mAddingMemberIndex = new ArrayList<>(); // 已添加成员的 ID 索引，用于去重


    private IMLib mIMLib;

    public GzbConfModule(Context context) {
        // The ContentObserver base class gets a main-looper handler, so onChange is delivered on
        // the main thread; onChange then hands the work to mExecutor.
        super(new Handler(Looper.getMainLooper()));

        mContext = context;
        mExecutor = SerialExecutor.newInstance("For GzbConfModule");

        // The thread is started here and is stopped only by onUnBind, which quits its looper.
        HandlerThread handlerThread = new HandlerThread("GzbConfModule Handler thread");
        handlerThread.start();

        mWorkHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Must run once the IM library is ready. It attaches the conference packet listener, whose
     * pushes lead to onReceiveConfEvent, and then registers the vcard content observer.
     */
    public void onBind(IMLib imLib) {
        mIMLib = imLib;

        mIMLib.addAsyncPacketListener(new ConfEventListenerImpl(),
                new ConfEventFilterImpl());

        startDataBaseObserver();
    }

    public void onUnBind() {
        // quitSafely delivers messages that are already due and drops later ones, so a version
        // check still inside its 500 ms delay is discarded.
        mWorkHandler.getLooper().quitSafely();
    }

    /**
     * Returns a snapshot copied under the list lock. The ConfMemberInfo objects are shared with
     * the live list, so setters called on them change the real members.
     */
    public List<ConfMemberInfo> getReadOnlyMemberList() {
        synchronized (mMembersList) {
            return Collections.unmodifiableList(new ArrayList<>(mMembersList));
        }
    }

    /**
     * This iterates a copy of mMembersList taken under its lock, like the other accessors.
     */
    public void refreshConfMember() {
        // Changes the live members through the shared element objects of the snapshot; only
        // members with an empty avatar are filled, and all lookups run inside one database
        // transaction.
        DBHelper.beginTransaction();
        try {
            for (ConfMemberInfo confMemberInfo : getReadOnlyMemberList()) {
                if (TextUtils.isEmpty(confMemberInfo.getAvatar())) {
                    confMemberInfo.setAvatar(
                            GzbIMClient.getInstance().contactModule().getUserAvatarUrl(confMemberInfo.getGzbId().getId()));
                }
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
    }

    /**
     * An unmodifiable view rather than a copy, so later adds and clears on the pending list show
     * through to the caller.
     */
    public List<ConfMemberInfo> getAddingMemberList() {
        return Collections.unmodifiableList(mAddingMembersList);
    }

    private void addConfMember(int iIndex, ConfMemberInfo confMemberInfo) {
        synchronized (mMembersList) {
            mMembersList.add(iIndex, confMemberInfo);
        }
    }

    /**
     * Duplicates are detected by GzbId through hasConfMember, which locks separately, so the check
     * and the add are two separate locked steps.
     */
    private void addConfMember(ConfMemberInfo confMemberInfo) {
        if (!hasConfMember(confMemberInfo)) {
            synchronized (mMembersList) {
                mMembersList.add(confMemberInfo);
            }
        }
    }

    /**
     * Skipped when the id is already pending or the person is already a live member. For example,
     * adding the same PickContact twice leaves one entry.
     */
    public void addConfAddingMember(ConfMemberInfo confMemberInfo) {
        if (!mAddingMemberIndex.contains(confMemberInfo.getGzbId().getId()) && !hasConfMember(confMemberInfo)) {
            Logger.d(TAG, "addConfAddingMember: " + confMemberInfo.getName());
            mAddingMemberIndex.add(confMemberInfo.getGzbId().getId());
            mAddingMembersList.add(confMemberInfo);
        }
    }

    /**
     * A null or empty list does nothing, so a resync that returns no members leaves the list as
     * cleared. Each member's blanks are filled from the contact module before it is added.
     */
    @WorkerThread
    public void addConfMemberList(List<ConfMemberInfo> memberInfoList) {
        if (memberInfoList != null && !memberInfoList.isEmpty()) {
            DBHelper.beginTransaction();
            try {
                for (ConfMemberInfo confMemberInfo : memberInfoList) {

                    // When the contact module has no SIP account, the member's own GzbId string is
                    // used in its place, so the SIP account is never left empty.
                    if (TextUtils.isEmpty(confMemberInfo.getSipAccount())) {
                        String sipAccount = GzbIMClient.getInstance().contactModule().getSipAccount(confMemberInfo.getGzbId().getId());
                        if (TextUtils.isEmpty(sipAccount)) {
                            sipAccount = confMemberInfo.getGzbId().getId();
                        }
                        confMemberInfo.setSipAccount(sipAccount);
                    }
                    if (TextUtils.isEmpty(confMemberInfo.getMobile())) {
                        confMemberInfo.setMobile(GzbIMClient.getInstance().contactModule().getWorkCell(confMemberInfo.getGzbId().getId()));
                    }
                    if (TextUtils.isEmpty(confMemberInfo.getAvatar())) {
                        confMemberInfo.setAvatar(
                                GzbIMClient.getInstance().contactModule().getUserAvatarUrl(confMemberInfo.getGzbId().getId()));
                    }

                    addConfMember(confMemberInfo);
                }
                DBHelper.setTransactionSuccessful();
            } finally {
                DBHelper.endTransaction();
            }
        }
    }

    /**
     * Matches by GzbId, not by object identity, and removes at most the first match; an unknown
     * member leaves the list unchanged.
     */
    public void delConfMember(ConfMemberInfo deleteMemberInfo) {
        synchronized (mMembersList) {
            ConfMemberInfo memberInfoByGzbId = null;
            for (ConfMemberInfo confMemberInfo : mMembersList) {
                if (confMemberInfo.getGzbId().equals(deleteMemberInfo.getGzbId())) {
                    memberInfoByGzbId = confMemberInfo;
                    break;
                }
            }
            if (memberInfoByGzbId != null) {
                mMembersList.remove(memberInfoByGzbId);
            }
        }
    }

    /**
     * The index entry is removed by value (List.remove(Object)); then the list entry with the same
     * GzbId is found and removed.
     */
    public void delConfAddingMember(ConfMemberInfo confMemberInfo) {
        if (mAddingMemberIndex.contains(confMemberInfo.getGzbId().getId())) {
            mAddingMemberIndex.remove(confMemberInfo.getGzbId().getId());

            ConfMemberInfo memberInfoByGzbId = null;
            for (ConfMemberInfo confMemberInfoItem : mAddingMembersList) {
                if (confMemberInfoItem.getGzbId().equals(confMemberInfo.getGzbId())) {
                    memberInfoByGzbId = confMemberInfoItem;
                    break;
                }
            }
            // When no entry matched, remove(null) finds nothing, because the list never holds null
            // members.
            mAddingMembersList.remove(memberInfoByGzbId);
        }
    }

    public void clearConfMemberList() {
        synchronized (mMembersList) {
            mMembersList.clear();
        }
    }

    /**
     * Identity here is GzbId equality, the same key used for deletion and for duplicate checks.
     */
    private boolean hasConfMember(ConfMemberInfo confMemberInfo) {
        synchronized (mMembersList) {
            for (ConfMemberInfo confMemberInfoItem : mMembersList) {
                if (confMemberInfoItem.getGzbId().equals(confMemberInfo.getGzbId())) {
                    return true;
                }
            }
            return false;
        }
    }

    public void clearConfAddingMemberList() {
        mAddingMemberIndex.clear();
        mAddingMembersList.clear();
    }

    /**
     * Sorts with the current user first, then the chairman, then the rest by English name, and
     * writes chairManMobile into the chairman's full SIP field.
     */
    public void sortMemberList(GzbId chairManId, String chairManMobile) {
        synchronized (mMembersList) {
            if (!mMembersList.isEmpty()) {
                Collections.sort(mMembersList, new ConfMemsComparator(GzbIMClient.getInstance().getCurrentUserGzbId(), chairManId));

                if (!TextUtils.isEmpty(chairManMobile)) {
                    // After the sort, the chairman sits at index 0 when the chairman is the
                    // current user or the current user is not in the list, and otherwise at index
                    // 1. Example: with self A and chairman B, the order is [A, B, ...] and index 1
                    // gets the value.
                    if (mMembersList.get(0).getGzbId().equals(chairManId)) {
                        mMembersList.get(0).setFullSip(chairManMobile);
                    } else if (mMembersList.size() > 1 && mMembersList.get(1).getGzbId().equals(chairManId)) {
                        mMembersList.get(1).setFullSip(chairManMobile);
                    }
                }
            }
        }

    }

    /**
     * The comparator gets the current user's id as its only id, so the current user goes first and
     * everyone else follows by English name.
     */
    public void sortMemberListWithInitStatus() {
        Logger.i(TAG, "sortMemberListWithInitStatus");
        synchronized (mMembersList) {
            if (!mMembersList.isEmpty()) {
                Collections.sort(mMembersList, new ConfMemsInitStatusComparator(GzbIMClient.getInstance().getCurrentUserGzbId()));
            }
        }
    }

    /**
     * Same as sortMemberList, except the members after the current user and the chairman are
     * ordered by numeric member id; fullSip is written at index 0 or 1 by the same rule.
     */
    public void sortMemberListWithInProgress(GzbId chairManId, String fullSip) {
        Logger.i(TAG, "sortMemberListWithInProgress");
        synchronized (mMembersList) {
            if (!mMembersList.isEmpty()) {
                Collections.sort(mMembersList,
                        new ConfMemsInProgressComparator(GzbIMClient.getInstance().getCurrentUserGzbId(), chairManId));

                if (!TextUtils.isEmpty(fullSip)) {
                    if (mMembersList.get(0).getGzbId().equals(chairManId)) {
                        mMembersList.get(0).setFullSip(fullSip);
                    } else if (mMembersList.size() > 1 && mMembersList.get(1).getGzbId().equals(chairManId)) {
                        mMembersList.get(1).setFullSip(fullSip);
                    }
                }
            }
        }
    }

    public String getConfSN() {
        return mConfSN;
    }

    public void setConfSN(String confSN) {
        mConfSN = confSN;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String confId) {
        this.mConfId = confId;
    }

    public String getReJoinConfSN() {
        return mReJoinConfSN;
    }

    public void setReJoinConfSN(String reJoinConfSN) {
        mReJoinConfSN = reJoinConfSN;
    }

    public String getQueryConfSN() {
        return mQueryConfSN;
    }

    public void setQueryConfSN(String queryConfSN) {
        mQueryConfSN = queryConfSN;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * Called when a conference ends or is created, so a stale main-video id cannot mark a member
     * of the next conference.
     */
    public void resetMainVideoUser() {
        mMainVideoUser = -1;
    }

    /**
     * Runs on the packet listener's thread; all work goes onto the serial executor, so pushes are
     * applied one at a time in the order they were queued.
     */
    public void onReceiveConfEvent(String stanzaId, ConfEvent confeventIQ) {

        mExecutor.execute(new Runnable() {

            @Override
            public void run() {

                if (confeventIQ instanceof ConferenceMemberStateEvent) {
                    ConferenceMemberStateEvent confMemberEvent = (ConferenceMemberStateEvent) confeventIQ;

                    // Member-state pushes count only for the current conference serial number; a
                    // push for any other conference is neither acknowledged nor applied.
                    if (mConfSN.equals(confMemberEvent.getConfSerial())) {
                        // The acknowledgement goes out before the list is changed, carrying the
                        // incoming stanza id.
                        replyACKMessage(stanzaId);

                        ConferenceEvent event = new ConferenceEvent(EventType.MEMBERSTATUS);
                        event.setConfSN(confMemberEvent.getConfSerial());
                        event.setConfId(confMemberEvent.getConfId());
                        event.setOnLineCount(confMemberEvent.getOnlineCount());
                        ConfMemberInfo memberInfo = confMemberEvent.getConfMemberInfo();
                        event.setMemberInfo(memberInfo);

                        // 先维护"会议成员列表"，才能通知UI界面刷新与会成员
                        if (memberInfo.getStatus() == MemberState.STATE_DELETED) {
                            // The list is updated before the event is posted, so UI subscribers
                            // that read getReadOnlyMemberList see the deletion.
                            delConfMember(memberInfo);
                        } else {
                            // One pass does two jobs: it recomputes every member's main-video flag
                            // from mMainVideoUser, and it finds the existing entry with the same
                            // member id. When several entries share that id, the last one wins.
                            ConfMemberInfo confMemberInfo = null;
                            synchronized (mMembersList) {
                                for (ConfMemberInfo confMember : mMembersList) {
                                    if (confMember.getMemberId() == mMainVideoUser) {
                                        confMember.setMainVideo(true);
                                    } else {
                                        confMember.setMainVideo(false);
                                    }

                                    if (confMember.getMemberId() != memberInfo.getMemberId()) {
                                        continue;
                                    }

                                    confMemberInfo = confMember;
                                }

                                // An unknown member id means a new participant; it gets an avatar
                                // looked up by GzbId and is appended under the same lock.
                                if (confMemberInfo == null) {
                                    memberInfo.setAvatar(
                                            GzbIMClient.getInstance().contactModule()
                                                    .getUserAvatarUrl(memberInfo.getGzbId().getId()));
                                    mMembersList.add(memberInfo);
                                }
                            }

                            // Fields are copied onto the existing object rather than swapping in
                            // the pushed one, so references already held by the UI stay current.
                            // The name and the main-video flag are not copied.
                            if (confMemberInfo != null) {    // 更新此与会成员数据
                                confMemberInfo.setSipAccount(memberInfo.getSipAccount());
                                confMemberInfo.setGzbId(memberInfo.getGzbId());
                                confMemberInfo.setStatus(memberInfo.getStatus());
                                confMemberInfo.setVState(memberInfo.getVState());
                                confMemberInfo.setSVState(memberInfo.getSVState());
                                confMemberInfo.setPhone(memberInfo.getPhone());
                                confMemberInfo.setRole(memberInfo.getRole());
                                confMemberInfo.setVersion(memberInfo.getVersion());
                                confMemberInfo.setMobile(memberInfo.getMobile());
                                confMemberInfo.setErrorCode(memberInfo.getErrorCode());
                                if (TextUtils.isEmpty(confMemberInfo.getAvatar())) {
                                    confMemberInfo.setAvatar(
                                            GzbIMClient.getInstance().contactModule()
                                                    .getUserAvatarUrl(confMemberInfo.getGzbId().getId()));
                                }
                            }
                        }

                        // Ringing updates still change the list and go through the version check;
                        // only the EventBus post is skipped for them.
                        if (memberInfo.getStatus() != MemberState.STATE_RING) {
                            Logger.i(TAG, "postEvent [MEMBERSTATUS] " + event.getMemberInfo().toString());
                            EventBus.getDefault().post(event);
                        }

                        // 检查会议版本号，同步"会议成员信息"
                        checkConferenceVersion(mConfSN, memberInfo.getVersion());
                    }

                } else if (confeventIQ instanceof ConferenceStateEvent) {
                    // Conference-status pushes are not filtered by serial number, unlike
                    // member-state pushes.
                    ConferenceStateEvent confStatusEvent = (ConferenceStateEvent) confeventIQ;

                    // MUTE and UNMUTE set the local mute flag, START_RECORD and STOP_RECORD set
                    // the record flag, and any other notify event leaves both unchanged.
                    if (confStatusEvent.getNotifyEvent() == ConfNotifyEvent.MUTE) {
                        GzbConfModule.this.setConferenceMute(true);
                    } else if (confStatusEvent.getNotifyEvent() == ConfNotifyEvent.UNMUTE) {
                        GzbConfModule.this.setConferenceMute(false);
                    }

                    if (confStatusEvent.getNotifyEvent() == ConfNotifyEvent.START_RECORD) {
                        GzbConfModule.this.setConferenceRecord(true);
                    } else if (confStatusEvent.getNotifyEvent() == ConfNotifyEvent.STOP_RECORD) {
                        GzbConfModule.this.setConferenceRecord(false);
                    }

                    // CONFSTATUS is posted before the main-video flags below are recomputed; the
                    // CONFMEMBERREFRESH posted afterwards is what tells subscribers that the flags
                    // are ready.
                    ConferenceEvent event = new ConferenceEvent(EventType.CONFSTATUS);
                    event.setConfSN(confStatusEvent.getConfSerial());
                    event.setConfId(confStatusEvent.getConfId());
                    event.setNotifyEvent(confStatusEvent.getNotifyEvent());
                    event.setChatRoomId(confStatusEvent.getChatRoomId());
                    Logger.i(TAG, "postEvent [CONFSTATUS] SN: " + event.getConfSN()
                            + ", NotifyEvent: " + event.getNotifyEvent());
                    EventBus.getDefault().post(event);

                    // The pushed main-video member becomes the new mMainVideoUser, and exactly the
                    // member with that id is flagged.
                    mMainVideoUser = confStatusEvent.getMainVideoUser();
                    synchronized (mMembersList) {
                        for (ConfMemberInfo confMember : mMembersList) {
                            if (confMember.getMemberId() == confStatusEvent.getMainVideoUser()) {
                                confMember.setMainVideo(true);
                            } else {
                                confMember.setMainVideo(false);
                            }
                        }
                    }

                    ConferenceEvent memberRefreshEvent = new ConferenceEvent(EventType.CONFMEMBERREFRESH);
                    memberRefreshEvent.setConfSN(confStatusEvent.getConfSerial());
                    memberRefreshEvent.setConfId(confStatusEvent.getConfId());
                    EventBus.getDefault().post(memberRefreshEvent);

                } else if (confeventIQ instanceof ConferenceOverEvent) {
                    // An end event clears the main-video id even if it belongs to a conference
                    // other than the current one.
                    resetMainVideoUser();

                    ConferenceOverEvent confOverEvent = (ConferenceOverEvent) confeventIQ;
                    ConferenceEvent event = new ConferenceEvent(EventType.CONFFINISH);
                    Conference conference = confOverEvent.getConference();
                    event.setConference(conference);
                    // A cancelled finish is stored as APPOINT_MEET_CANCELED; every other finish
                    // status is stored as MEET_FINISHED.
                    if (conference.getFinishStatus() == ConfFinishStatus.CONF_CANCEL) {
                        conference.setStatus(ConfStatus.APPOINT_MEET_CANCELED);
                    } else {
                        conference.setStatus(ConfStatus.MEET_FINISHED);
                    }

                    // The conference row and its members are written in one transaction, so
                    // history never holds a conference without its members.
                    DBHelper.beginTransaction();
                    try {
                        ConferencesHelper.insertConference(mContext, conference);
                        ConferencesHelper.bulkInsertConfmembers(mContext, conference.getConfSN(), conference.getConfMemberList());
                        DBHelper.setTransactionSuccessful();
                    } finally {
                        DBHelper.endTransaction();
                    }

                    Logger.i(TAG, "postEvent [CONFFINISH] SN: " + conference.getConfSN()
                            + ", FinishStatus: " + conference.getFinishStatus());
                    // CONFFINISH is posted only after the database commit, so subscribers that
                    // reload history see the finished record.
                    EventBus.getDefault().post(event);

                } else if (confeventIQ instanceof UpdatePrivacySipConfigEvent) {
                    UpdatePrivacySipConfigEvent sipCfgEvent = (UpdatePrivacySipConfigEvent) confeventIQ;

                    // Stored as the strings "true" or "false" under the same keys that
                    // getVoIPServerCfg writes, so the later of the two writes wins.
                    SharePreHelper.saveGeneralConfig(mContext, "conference.video.enabled",
                            String.valueOf(sipCfgEvent.isConferenceVideoEnabled()));
                    SharePreHelper.saveGeneralConfig(mContext, "video.enabled",
                            String.valueOf(sipCfgEvent.isVideoEnabled()));

                } else if (confeventIQ instanceof ConferenceVolumeStateEvent) {

                    ConferenceVolumeStateEvent volumeStateEvent = (ConferenceVolumeStateEvent) confeventIQ;

                    // An empty or missing volume map posts no event.
                    if (!CollectionUtils.isEmpty(volumeStateEvent.getVolumeCtrlPkgMap())) {
                        EventBusConfVolumeStateEvent evt =
                                new EventBusConfVolumeStateEvent(volumeStateEvent.getVolumeCtrlPkgMap());

                        EventBus.getDefault().post(evt);
                    }
                } else {
                    // Any other ConfEvent subtype is only logged.
                    Logger.e(TAG, "[ATTENTION] UNKnown event instanceof ConfEvent received");
                }
            }
        });

    }

    /**
     * 检查会议版本号.
     * 如果会议版本号发现跳跃，则服务器推送信号出现丢失，以查询会议方式补齐
     *
     * @param confSN  会议号码
     * @param version 收到的会议版本号
     */
    private void checkConferenceVersion(String confSN, int version) {
        // Accepts the same version or the next one. Example: with mVersion 5, a push of 5 or 6 is
        // accepted, while 8 (a skip) or 3 (going back) schedules a resync.
        if ((mVersion == version) || (version - mVersion == 1)) {
            mVersion = version;
            return;
        }

        // Only the newest gap triggers a query; an older pending query is cancelled, so quick
        // bursts of gaps lead to one lookup.
        if (mVersionCheckTask != null) {
            // 清除前一个任务
            mWorkHandler.removeCallbacks(mVersionCheckTask);
        }

        // 开启会议查询任务
        mVersionCheckTask = new ConferenceVersionCheckTask(confSN);
        // The 500 ms delay lets late pushes arrive first; a newer gap within that window moves the
        // query later.
        mWorkHandler.postDelayed(mVersionCheckTask, 500L);
    }

    /**
     * Runs on mWorkHandler's thread and makes a blocking server query. When the query fails,
     * mVersion and the task reference stay as they were until the next gap schedules a new task.
     */
    class ConferenceVersionCheckTask implements Runnable {
        private String confSN;

        public ConferenceVersionCheckTask(String confSN) {
            this.confSN = confSN;
        }

        @Override
        public void run() {
            // A synchronous round trip; null means no response, an error result, or an unexpected
            // stanza type.
            Conference conference = queryConf(confSN);
            if (conference != null) {
                // The clear and the refill are one locked step, so a reader never sees the list emptied.
                synchronized (mMembersList) {
                    clearConfMemberList();
                    addConfMemberList(conference.getConfMemberList());
                }

                // CONFMEMBERREFRESH tells subscribers to reread the rebuilt list.
                ConferenceEvent event = new ConferenceEvent(EventType.CONFMEMBERREFRESH);
                event.setConfSN(conference.getConfSN());
                event.setConfId(conference.getConfId());
                EventBus.getDefault().post(event);

                // mVersion takes the server's version, so later pushes are compared against the
                // resynced value rather than the one that had the gap.
                mVersionCheckTask = null;
                mVersion = conference.getVersion();
            }
        }
    }

    ;

    /*在IMLib执行后开始注册*/
    private static final int VCARD_URI_CODE = 40;
    /**
     * The observer listens on the vcard table's content URI, and descendants are included, so URIs
     * with extra query parameters also arrive.
     */
    private static final Uri VCARD_OBSERVE_URI = VcardsTable.CONTENT_URI;
    private static final String VCARD_OBSERVE_URI_AUTHORITY = VCARD_OBSERVE_URI.getEncodedAuthority();
    /**
     * The leading "/" is removed from the encoded path before it is given to UriMatcher.addURI.
     */
    private static final String VCARD_OBSERVE_URI_PATH = VCARD_OBSERVE_URI.getEncodedPath().substring(1);

    /**
     * Built in startDataBaseObserver; onChange uses it, so a change delivered before onBind would
     * find it null.
     */
    private UriMatcher mUriMatcher;

    /**
     * Registration is undone first, so calling onBind again does not register this observer twice.
     */
    private void startDataBaseObserver() {
        /*注册数据库监听*/
        ContentResolver resolver = mContext.getContentResolver();
        resolver.unregisterContentObserver(this);
        resolver.registerContentObserver(VCARD_OBSERVE_URI, true, this);
        // Matches only the exact authority and path of the vcard table to VCARD_URI_CODE; any
        // other URI gets NO_MATCH.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(VCARD_OBSERVE_URI_AUTHORITY, VCARD_OBSERVE_URI_PATH, VCARD_URI_CODE);
    }

    /**
     * Arrives on the main thread and is moved to the serial executor, so name updates are queued
     * in order with the conference pushes.
     */
    @Override
    public void onChange(boolean selfChange, final Uri uri) {
        super.onChange(selfChange, uri);

        mExecutor.execute(new TaskRunnable() {
            @Override
            protected void doRun() {
                Logger.i(TAG, "onChange: " + String.valueOf(uri));
                // A "batch=true" query parameter marks a bulk vcard change; when the parameter is
                // missing it defaults to false.
                boolean isBatchUpdate = uri.getBooleanQueryParameter("batch", false);
                switch (mUriMatcher.match(uri)) {
                    case VCARD_URI_CODE: {
                        if (isBatchUpdate) {
                            // Bulk changes are handed to ReduceFrequencyWorkHandler under a fixed
                            // tag with an 8 * 1000 = 8000 ms window, instead of running a full
                            // name resync for each notification.
                            ReduceFrequencyWorkHandler.getInstance().avoidRunHighFrequency(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.i(TAG, "syncConfMemberName");
                                    syncConfMemberName();
                                }
                            }, "syncConfMemberName on vcard changed", 8 * 1000);
                        } else {
                            // A single-contact change carries the user's jid and new nickname as
                            // query parameters; updateConfMemberName ignores the change if either
                            // one is empty.
                            String jid = uri.getQueryParameter("jid");
                            String nickname = uri.getQueryParameter("nickname");
                            updateConfMemberName(jid, nickname);
                        }
                    }
                    break;
                }
            }
        });
    }

    /**
     * Sends a normal-type message to the "cti." subdomain of the current domain, with a
     * MessageReceived extension that carries the pushed stanza's id.
     */
    private void replyACKMessage(String serialNumber) {
        try {
            // JidCreate can throw XmppStringprepException on an invalid domain; in that case the
            // stack trace is printed and no acknowledgement is sent.
            Message messageIq = new Message(JidCreate.from("cti." + GzbIMClient.getInstance().getDomain()));
            messageIq.setType(Message.Type.normal);
            MessageReceived msg = new MessageReceived(serialNumber);
            messageIq.addExtension(msg);
            GzbIMClient.getInstance().sendStanza(messageIq);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the SIP/SBC settings. On success it saves the registration snapshot and the video
     * flags, logs in to VoIP when the VoIP client is initialised, and then reports success.
     */
    public void getVoIPServerCfg(final IResult callback) {
        final SBCInfo iq = new SBCInfo();
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                // A response that is not an SBCInfo saves nothing and reaches neither callback
                // method.
                if (response instanceof SBCInfo) {
                    SBCInfo sbcInfo = (SBCInfo) response;

                    SharePreHelper.saveSipRegisterSnapshot(mContext, sbcInfo.getSipServer(),
                            sbcInfo.getSbcServer(),
                            sbcInfo.getSipAccount(),
                            sbcInfo.getAuthAccount(),
                            sbcInfo.getPassword());

                    SharePreHelper.saveGeneralConfig(mContext, "conference.video.enabled",
                            String.valueOf(sbcInfo.isConferenceVideoEnabled()));
                    SharePreHelper.saveGeneralConfig(mContext, "video.enabled",
                            String.valueOf(sbcInfo.isVideoEnabled()));
                    // SIP registration with the settings just saved (a repeated login is refused by the client)
                    if (GzbVoIPClient.isInit()) {
                        GzbVoIPClient.getInstance().login(sbcInfo.getSipAccount(), sbcInfo.getPassword());
                    }

                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "SBCInfo " + e);
                // The shared ERROR_REQUEST_FAILED constant gets the exception message as its
                // description before it is handed back.
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });

    }

    /**
     * Reads the text of a <code xmlns="jabber:client"> child of the XMPP error and maps it to a
     * conference error. A missing error, a missing child, empty text or an unmapped number all
     * give ERROR_SERVER_NOT_RESPOND.
     */
    private GzbErrorCode dealErrorCode(XMPPError error) {
        GzbErrorCode errorCode = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
        if (error != null) {

            // The cast assumes the parser stored this child as a StandardExtensionElement.
            StandardExtensionElement extension = (StandardExtensionElement) error.getExtension("code",
                    "jabber:client");

            if (extension != null) {
                Logger.e(TAG, "dealErrorCode: " + extension.toXML());

                if (!TextUtils.isEmpty(extension.getText())) {
                    try {
                        // Example: text "3" maps to ERROR_CONF_NO_IDLE_ROOM and "11" to
                        // ERROR_CONF_LICENSE_LIMITED, while "7" hits default and "x" throws
                        // NumberFormatException; both of those keep ERROR_SERVER_NOT_RESPOND.
                        int errorCodeAttr = Integer.parseInt(extension.getText());

                        switch (errorCodeAttr) {

                            case 1:
                                errorCode = GzbErrorCode.ERROR_CONF_INTERNAL_SERVER;
                                break;
                            case 2:
                                errorCode = GzbErrorCode.ERROR_CONF_NO_IDLE_RESOURCE;
                                break;
                            case 3:
                                errorCode = GzbErrorCode.ERROR_CONF_NO_IDLE_ROOM;
                                break;
                            case 4:
                                errorCode = GzbErrorCode.ERROR_CONF_NO_PRIVILEGE;
                                break;
                            case 5:
                                errorCode = GzbErrorCode.ERROR_CONF_INVALID_PARAM;
                                break;
                            case 6:
                                errorCode = GzbErrorCode.ERROR_CONF_USER_NOT_EXISTS;
                                break;
                            case 11:
                                errorCode = GzbErrorCode.ERROR_CONF_LICENSE_LIMITED;
                                break;
                            default:
                                break;
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return errorCode;
    }

    /**
     * Turns a request failure into a GzbErrorCode: a timeout becomes "server not responding", and
     * a server XMPP error is decoded through its code child.
     */
    private GzbErrorCode dealErrorCode(PacketException e) {
        GzbErrorCode errorCode = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
        // This branch gives the same value as the initial assignment; a timeout is simply kept
        // away from the cause check below.
        if (e instanceof PacketTimeoutException) {
            errorCode = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
        } else {
            Throwable cause = e.getCause();
            // Only an XMPPErrorException cause carries a server error code; any other cause keeps
            // ERROR_SERVER_NOT_RESPOND.
            if (cause != null && cause instanceof XMPPException.XMPPErrorException) {
                XMPPError error = ((XMPPException.XMPPErrorException) cause).getXMPPError();

                errorCode = dealErrorCode(error);
            }
        }
        // The description is set on the enum constant that is returned, so the message stays
        // attached to it until the next call changes it.
        errorCode.setDescription(e.getMessage());
        return errorCode;

    }

    /**
     * Asynchronous creation with a 30000 ms timeout. On success it fills the conference's wire
     * number, serial number and id, and makes them the module's current conference.
     */
    @Deprecated
    public void createConference(final Conference conference, String startTimeUTC,
                                 final IResult callback) {
        ConferenceCreateIQ iq = new ConferenceCreateIQ(conference);
        iq.setStartTimeUTC(startTimeUTC);

        // The lock covers only queuing the request; the listener runs later, outside this block.
        synchronized (conference) {
            GzbIMClient.getInstance().sendStanza(iq, 30000L, new IRequestListener() {
                @Override
                public void onSuccess(Stanza response) {

                    if (response instanceof ConferenceCreateIQ) {
                        conference.setConfWireNumber(((ConferenceCreateIQ) response).getConfWireNumber());
                        conference.setConfSN(((ConferenceCreateIQ) response).getSerialNumber());
                        conference.setConfId(((ConferenceCreateIQ) response).getConferenceId());
                        // The new conference's serial number becomes current, so member-state
                        // pushes for it pass the filter in onReceiveConfEvent.
                        mConfSN = conference.getConfSN();
                        mConfId = conference.getConfId();
                        resetMainVideoUser();
                        // Passing -1 is treated as a gap unless mVersion is already -1 or -2.
                        // Example: with mVersion 0, -1 - 0 = -1, so a full query runs after 500 ms
                        // and seeds the member list and the version.
                        checkConferenceVersion(mConfSN, -1);

                        if (callback != null) callback.onSuccess("");
                    }
                }

                @Override
                public void onFailure(PacketException e) {
                    GzbErrorCode errorCode = dealErrorCode(e);
                    Logger.e(TAG, "createConference failed: " + errorCode);
                    if (callback != null) callback.onError(errorCode);
                }
            });
        }
    }

    /**
     * Blocking creation. It returns the same command filled with wire number, serial number and id
     * on a result response, and null otherwise; unlike createConference it does not change the
     * module's current conference.
     */
    public Conference createConf(CreateConfCommand command) {
        ConferenceCreateIQ iq = new ConferenceCreateIQ(command);

        IQ response = GzbIMClient.getInstance().sendStanzaSync(iq);

        // A null response, an error type or an unexpected stanza class all count as failure.
        if (response != null && response.getType() == IQ.Type.result && response instanceof ConferenceCreateIQ) {
            command.setConfWireNumber(((ConferenceCreateIQ) response).getConfWireNumber());
            command.setConfSN(((ConferenceCreateIQ) response).getSerialNumber());
            command.setConfId(((ConferenceCreateIQ) response).getConferenceId());
        } else {
            command = null;
        }

        return command;
    }


    /**
     * @deprecated 改由 {@link GzbConfModule#finishOrCancelConf} 代替
     */
    @Deprecated
    public void finishConference(String confSN, final IResult callback) {

        // Holding mMutex serialises sending end requests from different threads; the response
        // handling runs later, outside the lock.
        synchronized (mMutex) {
            ConferenceDeleteIQ iq = new ConferenceDeleteIQ(confSN);
            GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
                @Override
                public void onSuccess(Stanza response) {

                    // A non-result response sends nothing to the callback.
                    IQ result = (IQ) response;
                    if (result.getType() == IQ.Type.result) {
                        if (callback != null) {
                            Logger.d(TAG, "finishConference onSuccess!");
                            // This reset sits inside the callback check, so it runs only when a
                            // callback was given.
                            resetMainVideoUser();
                            callback.onSuccess("");
                        }
                    }
                }

                @Override
                public void onFailure(PacketException e) {
                    Logger.e(TAG, "finishConference failed:", e);
                    if (callback != null) callback.onError(dealErrorCode(e));
                }
            });
        }
    }

    /**
     * 已取代 {@link GzbConfModule#finishConference(String, IResult)}
     */
    public void finishOrCancelConf(String confSN, IResult callback) {
        finishConference(confSN, callback);
    }


    /**
     * Sends one participator update; only an IQ result counts as success, and transport or server
     * errors go through dealErrorCode.
     */
    private void updateParticipator(String confSN, Participator participator, final IResult callback) {
        UpdateParticipatorIQ iq = new UpdateParticipatorIQ(confSN, participator);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    if (callback != null) callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "updateParticipator failed:", e);

                if (callback != null) callback.onError(dealErrorCode(e));
            }
        });
    }

    public void addParticipator(String confSN, Participator participator,
                                final IResult callback) {
        // 增加一个参会者
        AddParticipatorIQ iq = new AddParticipatorIQ(confSN, participator);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    if (callback != null) callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "AddParticipatorIQ failed:", e);

                if (callback != null) callback.onError(dealErrorCode(e));
            }
        });
    }

    /**
     * The participator is built from the SIP account expanded to full form by GzbIdUtils, with the
     * last two fields left empty.
     */
    public void addParticipator(String confSN, String sipAccount, String phoneNum, String name, IResult result) {
        addParticipator(confSN, new Participator(
                GzbIdUtils.generateFullSipAcc(sipAccount),
                phoneNum,
                name,
                "", "")
                , result);
    }

    /**
     * Looks up the member by numeric member id in the live list and sends its current SIP, phone,
     * name and mail together with the new SIP account.
     */
    public void updateParticipator(String confSN, int participatorId, String newSipAccount, IResult callback) {
        // 判断输入参数及当前的会议成员
        if (participatorId == -1) {
            // Both the -1 id case and an unknown member return without calling the callback.
            Logger.e(TAG, "[ERROR], updateParticipator participatorId: " + participatorId);
            return;
        }

        // The lookup is copied out under the lock; the member's fields are read after the lock is
        // released.
        ConfMemberInfo participatorInfo = null;
        synchronized (mMembersList) {
            for (ConfMemberInfo confMemberInfo : mMembersList) {
                if (confMemberInfo.getMemberId() == participatorId) {
                    participatorInfo = confMemberInfo;
                    break;
                }
            }
        }

        // An id missing from the local list means nothing is sent.
        if (participatorInfo == null) {
            Logger.e(TAG, "[ERROR], updateParticipator participator not exists.");
            return;
        }

        // 构造请求参数
        if (newSipAccount.equals(participatorInfo.getSipAccount())) {
            // 与成员当前的 sipAccount 相同时，补全为完整的 SIP 账号
            newSipAccount = GzbIdUtils.generateFullSipAcc(newSipAccount);
        }
        // Only a value equal to the member's current SIP account is expanded to full SIP form; any
        // other value is sent exactly as given.
        Participator participator = new Participator(
                participatorId,
                participatorInfo.getFullSip(),
                participatorInfo.getPhone().getPhoneNum(),
                participatorInfo.getName(),
                participatorInfo.getMail(),
                newSipAccount);

        updateParticipator(confSN, participator, callback);
    }

    /**
     * @deprecated 已由 {@link GzbConfModule#hangupParticipator(String, int, IResult)} 取代
     */
    @Deprecated
    public void removeParticipator(String confSN, int participatorGuid,
                                   final IResult callback) {
        // 移除一个参会者
        RemoveParticipatorIQ iq = new RemoveParticipatorIQ(confSN, participatorGuid);
        // The participator is identified only by its id; the result handling follows the same
        // pattern as the other control requests.
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    if (callback != null) callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "removeParticipator failed:", e);

                if (callback != null) callback.onError(dealErrorCode(e));
            }
        });
    }

    /**
     * 挂断会议参会者
     *
     * @param confSN         会议号码
     * @param participatorId 参会者 唯一ID
     * @param callback       回调（包含会议挂断结果）
     */
    public void hangupParticipator(String confSN, int participatorId, IResult callback) {
        removeParticipator(confSN, participatorId, callback);
    }

    /**
     * Sends a list of participators; nothing in this module passes more than one.
     */
    private void deleteParticipators(String confSN, List<Participator> participatorList, final IResult callback) {
        // 删除与会者，将直接移除该参会者
        DelParticipatorIQ iq = new DelParticipatorIQ(confSN, participatorList);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    if (callback != null) callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "deleteParticipators failed:", e);

                if (callback != null) callback.onError(dealErrorCode(e));
            }
        });
    }

    /**
     * Unlike hangupParticipator, this identifies the member by id, full SIP and phone number taken
     * from the live list, with name, mail and account left empty.
     */
    public void deleteParticipator(String confSN, int participatorId, IResult callback) {
        // 判断输入参数及当前的会议成员
        if (participatorId == -1) {
            // An invalid id or an unknown member returns with only a log line; the callback is not
            // called.
            Logger.e(TAG, "[ERROR], deleteParticipator participatorId: " + participatorId);
            return;
        }

        ConfMemberInfo participatorInfo = null;
        synchronized (mMembersList) {
            for (ConfMemberInfo confMemberInfo : mMembersList) {
                if (confMemberInfo.getMemberId() == participatorId) {
                    participatorInfo = confMemberInfo;
                    break;
                }
            }
        }

        if (participatorInfo == null) {
            Logger.e(TAG, "[ERROR], deleteParticipator participator not exist.");
            return;
        }

        // 构造请求参数
        Participator participator = new Participator(
                participatorId,
                participatorInfo.getFullSip(),
                participatorInfo.getPhone().getPhoneNum(),
                "", "", "");
        // Wrapped as a single-element list because deleteParticipators takes a list.
        List<Participator> participatorArrayList = new ArrayList<>();
        participatorArrayList.add(participator);

        deleteParticipators(confSN, participatorArrayList, callback);
    }

    /**
     * Sends the given role and name for one participator.
     */
    private void modifyParticipatorRole(String confSN, int participatorId,
                                        MemberRole role, String name,
                                        final IResult callback) {
        // 修改参会者权限
        ModifyParticipatorIQ iq = new ModifyParticipatorIQ(confSN, participatorId);
        iq.setRole(role);
        iq.setName(name);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    if (callback != null) callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "modifyParticipatorRole failed:", e);

                if (callback != null) callback.onError(dealErrorCode(e));
            }
        });
    }

    /**
     * disableSpeak and enableSpeak send the same request; only the role the caller passes decides
     * whether speaking is allowed. The name is always empty.
     */
    public void disableSpeak(String confSN, int participatorId, MemberRole role, IResult callback) {
        // 禁止参会者发言
        modifyParticipatorRole(confSN, participatorId, role, "", callback);
    }

    public void enableSpeak(String confSN, int participatorId, MemberRole role, IResult callback) {
        // 允许参会者发言
        modifyParticipatorRole(confSN, participatorId, role, "", callback);
    }

    public boolean isConferenceMute() {
        return isConferenceMute;
    }

    public void setConferenceMute(boolean isConferenceMute) {
        this.isConferenceMute = isConferenceMute;
    }

    public boolean isConferenceRecord() {
        return isConferenceRecord;
    }

    public void setConferenceRecord(boolean isConferenceRecord) {
        this.isConferenceRecord = isConferenceRecord;
    }

    /**
     * Sends ConfMute 1 to mute everyone and 0 to unmute.
     */
    @Deprecated
    private void mutexConference(String confSN, final boolean isMutex, final IResult callback) {
        // 禁止或允许全部发言
        ConferenceControlIQ iq = new ConferenceControlIQ(confSN);
        if (isMutex) {
            iq.addAttr("ConfMute", 1);
        } else {
            iq.addAttr("ConfMute", 0);
        }
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    // The local mute flag changes only after the server confirms; the MUTE or
                    // UNMUTE push in onReceiveConfEvent also sets it.
                    GzbConfModule.this.isConferenceMute = isMutex;

                    if (callback != null) callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "mutexConference failed: " + e);
                if (callback != null) callback.onError(dealErrorCode(e));
            }
        });

    }

    /**
     * disableAllSpeak and enableAllSpeak only choose the flag value passed to mutexConference.
     */
    public void disableAllSpeak(String confSN, final IResult callback) {
        // 禁止全部发言
        mutexConference(confSN, true, callback);
    }

    public void enableAllSpeak(String confSN, final IResult callback) {
        // 允许全部发言
        mutexConference(confSN, false, callback);
    }

    /**
     * Sends ConfLock 1 or 0; no local lock state is stored, so callers must track it themselves.
     */
    public void lockConference(String confSN, boolean isLock, final IResult callback) {
        ConferenceControlIQ iq = new ConferenceControlIQ(confSN);
        if (isLock) {
            iq.addAttr("ConfLock", 1);
        } else {
            iq.addAttr("ConfLock", 0);
        }
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    if (callback != null) {
                        callback.onSuccess("");
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "lockConference failed: ", e);

                if (callback != null) {
                    callback.onError(dealErrorCode(e));
                }
            }
        });
    }

    /**
     * 开始录音
     *
     * @param bizType  业务类型：通话时0，会议时1
     * @param orderStr 通话单号或会议号码
     * @param callback 回调（包含开启录音结果）
     */
    public void startCallRecord(final int bizType, String orderStr, final IResult<Void, GzbErrorCode> callback) {
        // An empty order string fails at once with ERROR_CONF_INVALID_PARAM and sends nothing.
        if (TextUtils.isEmpty(orderStr)) {
            if (callback != null) {
                callback.onError(GzbErrorCode.ERROR_CONF_INVALID_PARAM);
            }
            return;
        }

        StartCallRecord startCallRecord = new StartCallRecord();
        // bizType 0 puts the string in the call-id field and 1 puts it in the serial-number field.
        if (bizType == 0) {
            startCallRecord.setCallId(orderStr);
        } else if (bizType == 1) {
            startCallRecord.setSerialNumber(orderStr);
        } else {
            // Any other bizType returns after logging and does not call the callback.
            Logger.e(TAG, "ERROR type : " + bizType);
            return;
        }

        GzbIMClient.getInstance().sendStanza(startCallRecord, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    // The record flag is set only on a result response; a START_RECORD push sets
                    // it as well.
                    setConferenceRecord(true);

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    // A non-result response maps to ERROR_REQUEST_FAILED, without decoding any
                    // error code.
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "startCallRecord failed: ", e);

                if (callback != null) {
                    callback.onError(dealErrorCode(e));
                }
            }
        });
    }

    /**
     * 结束录音
     *
     * @param bizType  业务类型：通话时0，会议时1
     * @param orderStr 通话单号或会议号码
     * @param callback 回调（包含结束录音结果）
     */
    public void stopCallRecord(final int bizType, String orderStr, final IResult<Void, GzbErrorCode> callback) {
        // Same rules as startCallRecord: an empty order string is rejected, and bizType selects
        // call id (0) or serial number (1).
        if (TextUtils.isEmpty(orderStr)) {
            if (callback != null) {
                callback.onError(GzbErrorCode.ERROR_CONF_INVALID_PARAM);
            }
            return;
        }

        StopCallRecord stopCallRecord = new StopCallRecord();
        if (bizType == 0) {
            stopCallRecord.setCallId(orderStr);
        } else if (bizType == 1) {
            stopCallRecord.setSerialNumber(orderStr);
        } else {
            Logger.e(TAG, "ERROR type : " + bizType);
            return;
        }

        GzbIMClient.getInstance().sendStanza(stopCallRecord, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    // On success the local record flag is cleared, matching the STOP_RECORD push.
                    setConferenceRecord(false);

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "stopCallRecord failed: ", e);

                if (callback != null) {
                    callback.onError(dealErrorCode(e));
                }
            }
        });
    }

    /**
     * Queries by serial number alone, passing an empty conference id.
     */
    public Conference queryConf(String confSN) {
        return queryConference(confSN, "");
    }

    /**
     * 查询会议详情。
     *
     * @param confSN 会议号码
     * @param confId 会议唯一ID
     * @return 会议信息
     */
    public Conference queryConference(String confSN, String confId) {
        // Blocks the calling thread until the response or timeout, so it must not run on the main
        // thread; the version-check task calls it from the handler thread.
        ConferenceQueryConferenceIQ iq = new ConferenceQueryConferenceIQ(confSN, confId);
        IQ response = GzbIMClient.getInstance().sendStanzaSync(iq);

        // Returns null on no response, an error result, or a different stanza type.
        if (response != null && response.getType() == IQ.Type.result
                && response instanceof ConferenceQueryConferenceIQ) {
            return ((ConferenceQueryConferenceIQ) response).getConference();
        } else {
            return null;
        }
    }

    /**
     * 查询会议详情。
     *
     * @param confSN   会议号码
     * @param confId   会议唯一ID
     * @param callback 回调
     */
    public void queryConferenceAsync(String confSN, String confId, final IResult<Conference, GzbErrorCode> callback) {
        // Asynchronous query. It makes the result the current conference only under the conditions
        // below, but always passes the conference to the callback.
        ConferenceQueryConferenceIQ iq = new ConferenceQueryConferenceIQ(confSN, confId);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result && response instanceof ConferenceQueryConferenceIQ) {
                    //check result, clear if need
                    Conference conference = ((ConferenceQueryConferenceIQ) response).getConference();

                    Logger.d(TAG, "[Conference Log]  queryConference: " + conference);

                    // The module's state is replaced only for IMMEDIATELY or COMMON conferences,
                    // or when the current SIP call is incoming; for any other type the conference
                    // is only returned.
                    if (conference.getConfType() == ConfType.IMMEDIATELY
                            || conference.getConfType() == ConfType.COMMON
                            || (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null
                            && GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().getCallState() == CallState.INCOMING)) {
                        // The clear and the refill happen under the list lock, so readers see
                        // either the old list or the new one.
                        synchronized (mMembersList) {
                            clearConfMemberList();
                            // 更新当前的成员列表
                            addConfMemberList(conference.getConfMemberList());
                        }
                        // 更新当前的会议SN
                        setConfSN(conference.getConfSN());
                        // 更新当前的会议号
                        setConfId(conference.getConfId());
                        // 更新version信息
                        GzbConfModule.this.setVersion(conference.getVersion());
                        // 更新当前重联会议SN
                        setReJoinConfSN(conference.getConfSN());
                    }

                    // The callback runs after the state update, so it can read the new member list
                    // and serial number right away.
                    if (callback != null) {
                        callback.onSuccess(conference);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * 绑定会议所在的ChatRoom。
     *
     * @param confSN   会议号码
     * @param callback 回调
     */
    public void bindChatRoom(String confSN, final IResult<Stanza, GzbErrorCode> callback) {
        // On success the callback gets the raw response stanza; it is not parsed here.
        BindChatRoomIQ iq = new BindChatRoomIQ(confSN);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {

                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "bindChatRoom failed: ", e);
                if (callback != null) {
                    callback.onError(dealErrorCode(e));
                }

            }
        });

    }

    /**
     * 查询会议扩展信息。
     *
     * @param confSN   会议号码
     * @param confId   会议唯一ID
     * @param callback 回调
     */
    public void queryConfExt(String confSN, String confId, final IResult<Stanza, GzbErrorCode> callback) {
        // On a result, when a callback is given, the response sets mMainVideoUser and the
        // main-video flags before the callback runs.
        ConferenceQueryConfExtIQ iq = new ConferenceQueryConfExtIQ(confSN, confId);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result) {
                    // 更新当前视频用户
                    if (callback != null) {
                        // The response is cast without a type check, so it must arrive as the
                        // query IQ type.
                        ConferenceQueryConfExtIQ iq = (ConferenceQueryConfExtIQ) response;
                        // This update sits inside the callback check, so it runs only when a
                        // callback was given.
                        mMainVideoUser = iq.getMainVideoUser();
                        synchronized (mMembersList) {
                            for (ConfMemberInfo confMember : mMembersList) {
                                if (confMember.getMemberId() == iq.getMainVideoUser()) {
                                    confMember.setMainVideo(true);
                                } else {
                                    confMember.setMainVideo(false);
                                }
                            }
                        }

                        callback.onSuccess(response);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * 创建（打开）与会者的视频通道
     *
     * @param confSN         会议号
     * @param confId         会议唯一id
     * @param videoOperType  视频操作类型，为0时控制值为1，否则为3
     * @param participateId  参会者的ID
     * @param videoType      视频类型
     * @param callback       操作结果回调。成功：回调实体的ssrc；失败：{@link IResult#onError(Object)}
     */
    public void createVideoConference(String confSN, String confId, int videoOperType, int participateId, int videoType
            , final IResult<Integer, GzbErrorCode> callback) {
        VideoConferenceCreateIQ iq = new VideoConferenceCreateIQ(confSN, confId, participateId, videoType);
        // Control values: videoOperType 0 sends 1, and any other value sends 3. Example: 0 gives
        // 1, 5 gives 3.
        iq.setControlVideo(videoOperType == 0 ? 1 : 3);

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result && response instanceof VideoConferenceCreateIQ) {
                    if (callback != null) {
                        VideoConferenceCreateIQ iq = (VideoConferenceCreateIQ) response;
                        // On success the callback gets the SSRC from the response.
                        callback.onSuccess(iq.getSSRC());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * 关闭（释放）与会者的视频通道
     *
     * @param confSN         会议号
     * @param confId         会议唯一id
     * @param videoOperType  视频操作类型，为0时控制值为0，否则为2
     * @param participateId  参会者的ID
     * @param videoType      操作的视频类型
     * @param callback       操作结果回调。成功：回调实体的ssrc；失败：{@link IResult#onError(Object)}
     */
    public void closeVideoConference(String confSN, String confId, int videoOperType, int participateId, int videoType
            , final IResult<Integer, GzbErrorCode> callback) {
        VideoConferenceCreateIQ iq = new VideoConferenceCreateIQ(confSN, confId, participateId, videoType);
        // Control values: videoOperType 0 sends 0, and any other value sends 2.
        iq.setControlVideo(videoOperType == 0 ? 0 : 2);

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                IQ result = (IQ) response;
                if (result.getType() == IQ.Type.result && response instanceof VideoConferenceCreateIQ) {
                    if (callback != null) {
                        VideoConferenceCreateIQ iq = (VideoConferenceCreateIQ) response;
                        callback.onSuccess(iq.getSSRC());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * 查询用户会议号码列表
     *
     * @return 会议号码列表
     */
    public List<Conference> queryConfList() {
        // Blocking query that never returns null: a failed or unexpected response yields an empty
        // list.
        ConferenceQueryOwnIQ iq = new ConferenceQueryOwnIQ();
        List<Conference> list = new ArrayList<>();
        IQ response = GzbIMClient.getInstance().sendStanzaSync(iq);
        if (response != null && response.getType() == IQ.Type.result
                && response instanceof ConferenceQueryOwnIQ) {
            ConferenceQueryOwnIQ confOwnIQ = (ConferenceQueryOwnIQ) response;
            list.addAll(confOwnIQ.getConferenceList());
        }

        return list;
    }

    /**
     * 设置主发言成员
     *
     * @param confSN         会议号码
     * @param participatorId 参会者唯一id
     * @param videoType      视频类型
     * @param callback       操作结果回调。成功：true;失败：{@link IResult#onError(Object)}
     */
    public void setMainVideo(String confSN, int participatorId, int videoType,
                             final IResult<Boolean, GzbErrorCode> callback) {
        // Sends the main-video choice but does not change mMainVideoUser or the members' flags;
        // those change when a status push or queryConfExt reports the new main-video member.
        ConferenceSetMainVideoIQ iq = new ConferenceSetMainVideoIQ(confSN);
        iq.setParticipatorId(participatorId);
        iq.setVideoType(videoType);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (callback != null) {
                    // With no callback, the response is ignored.
                    if (((IQ) response).getType() == IQ.Type.result) {
                        callback.onSuccess(true);
                    } else {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                // The error code is worked out and logged even when there is no callback.
                GzbErrorCode errorCode = dealErrorCode(e);
                    Logger.e(TAG, "setMainVideo failed: " + errorCode);
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * 获取会议历史列表
     *
     * @return 会议信息列表
     */
    public List<Conference> getConfHistory() {
        // History, single lookup, deletes and the pin flag below are passed straight to
        // ConferencesHelper and do not touch the in-memory state.
        return ConferencesHelper.getConferences();
    }

    /**
     * 获取会议信息
     *
     * @param confSN 会议号码
     * @return 会议信息
     */
    public Conference getConf(String confSN) {
        return ConferencesHelper.getConference(confSN);
    }

    /**
     * 删除会议信息
     *
     * @param confId 会议唯一标识
     */
    public void deleteConf(String confId) {
        ConferencesHelper.delConferenceByConfId(mContext, confId);
    }

    /**
     * 删除所有会议信息
     */
    public void deleteAllConf() {
        ConferencesHelper.delAllConferences(mContext);
    }

    /**
     * 更新会议置顶状态
     *
     * @param confId        会议唯一标识
     * @param isTop     True 置顶，False 取消置顶
     */
    public void updateConfTop(String confId, boolean isTop) {
        // Sets or clears the pin (top) flag on the stored conference with this id.
        ConferencesHelper.updateIsTopByConfId(mContext, confId, isTop);
    }

    /**
     * 从联系人列表选中的联系人更新到会议控制类缓存中
     *
     * @param isSipNumType ：是否使用sip号码类型
     */
    @WorkerThread
    public void addConfMember(boolean isSipNumType) {
        // Turns every contact in the current pick list into a member and adds it to the live list;
        // a contact already present by GzbId is skipped.
        Logger.d(TAG, "addConfMember is SipNum: " + isSipNumType);
        // The contact lookups run inside one transaction; if any entry throws, the exception is
        // logged, success is not marked, and members added before it stay in the list.
        DBHelper.beginTransaction();
        try {
            List<BasePickEntity> pickedList = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
            for (BasePickEntity basePickEntity : pickedList) {
                Logger.d(TAG, "addConfMember entity: " + basePickEntity);
                // Directory contacts use their user id as a PRIVATE GzbId and get SIP account,
                // mobile, avatar and name from the contact module.
                if (basePickEntity instanceof PickContact) {
                    ConfMemberInfo confMemberInfo = new ConfMemberInfo();

                    confMemberInfo.setGzbId(new GzbId(((PickContact) basePickEntity).getUserId(), GzbIdType.PRIVATE));
                    String sipAccount = GzbIMClient.getInstance().contactModule().getSipAccount(
                            ((PickContact) basePickEntity).getUserId());
                    // A missing SIP account falls back to the user id, so the SIP phone entry is
                    // always usable.
                    if (TextUtils.isEmpty(sipAccount)) {
                        sipAccount = ((PickContact) basePickEntity).getUserId();
                    }
                    Logger.d(TAG, "addConfMember sipAccount: " + sipAccount);
                    confMemberInfo.setSipAccount(sipAccount);
                    String mobile = GzbIMClient.getInstance().contactModule().getWorkCell(
                            ((PickContact) basePickEntity).getUserId());
                    confMemberInfo.setMobile(mobile);
                    confMemberInfo.setAvatar(
                            GzbIMClient.getInstance().contactModule().getUserAvatarUrl(
                                    ((PickContact) basePickEntity).getUserId()));
                    // Phone type 1 holds the SIP account and type 2 the mobile. SIP mode always
                    // uses type 1; otherwise the mobile is chosen when present. Example: mobile
                    // empty gives (sipAccount, 1).
                    if (isSipNumType) {
                        confMemberInfo.setPhone(new VcardItem(sipAccount, 1));
                    } else {
                        if (TextUtils.isEmpty(mobile)) {
                            confMemberInfo.setPhone(new VcardItem(sipAccount, 1));
                        } else {
                            confMemberInfo.setPhone(new VcardItem(mobile, 2));
                        }
                    }
                    confMemberInfo.setStatus(MemberState.STATE_READY);

                    String userName = GzbIMClient.getInstance().contactModule().getUserName(
                            ((PickContact) basePickEntity).getUserId());
                    if (TextUtils.isEmpty(userName)) {
                        userName = ((PickContact) basePickEntity).getUserId();
                    }
                    confMemberInfo.setName(userName);
                    // Goes through the duplicate-checking overload, so picking someone already
                    // present leaves the list unchanged.
                    addConfMember(confMemberInfo);

                } else if (basePickEntity instanceof PickLocalContact) {
                    // Local contacts have no directory identity; the phone number becomes both the
                    // GzbId and the mobile, and the SIP account is empty.
                    String phoneNum = ((PickLocalContact) basePickEntity).getPhoneNum();
                    // 本地联系人以手机号码作为 GzbId，sipAccount 为空
                    ConfMemberInfo confMemberInfo = new ConfMemberInfo(
                            ((PickLocalContact) basePickEntity).getName(),
                            new GzbId(phoneNum, GzbIdType.PRIVATE),
                            "",
                            ((PickLocalContact) basePickEntity).getPhone());
                    confMemberInfo.setMobile(phoneNum);
                    confMemberInfo.setStatus(MemberState.STATE_READY);
                    addConfMember(confMemberInfo);
                }
            }
            // Marks success only when every entry was handled; endTransaction in finally then
            // commits or rolls back.
            DBHelper.setTransactionSuccessful();
        }catch (Exception e){
            // Any exception is logged and swallowed, so callers get no error signal.
            Logger.e(TAG, "addConfMember FAILED:" + e);
        }
        finally {
            DBHelper.endTransaction();
        }

    }

    /**
     * 从联系人列表选中的联系人更新到待添加成员缓存中
     *
     * @param isSipNumType ：是否使用sip号码类型
     */
    @WorkerThread
    public void addAddingConfMember(boolean isSipNumType) {
        // Builds members from the pick list exactly as addConfMember(boolean) does, but puts them
        // in the pending list; people already pending or already live are skipped.
        Logger.d(TAG, "addAddingConfMember, isSipNumType: " + isSipNumType);
        DBHelper.beginTransaction();
        try {
            List<BasePickEntity> pickedList = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();

            for (BasePickEntity basePickEntity : pickedList) {
                Logger.d(TAG, "addConfMember entity: " + basePickEntity);
                if (basePickEntity instanceof PickContact) {
                    ConfMemberInfo confMemberInfo = new ConfMemberInfo();

                    confMemberInfo.setGzbId(new GzbId(((PickContact) basePickEntity).getUserId(), GzbIdType.PRIVATE));
                    String sipAccount = GzbIMClient.getInstance().contactModule().getSipAccount(
                            ((PickContact) basePickEntity).getUserId());
                    if (TextUtils.isEmpty(sipAccount)) {
                        sipAccount = ((PickContact) basePickEntity).getUserId();
                    }
                    Logger.d(TAG, "addConfMember sipAccount: " + sipAccount);
                    confMemberInfo.setSipAccount(sipAccount);

                    String mobile = GzbIMClient.getInstance().contactModule().getWorkCell(
                            ((PickContact) basePickEntity).getUserId());
                    confMemberInfo.setMobile(mobile);
                    confMemberInfo.setAvatar(
                            GzbIMClient.getInstance().contactModule().getUserAvatarUrl(
                                    ((PickContact) basePickEntity).getUserId()));
                    if (isSipNumType) {
                        confMemberInfo.setPhone(new VcardItem(sipAccount, 1));
                    } else {
                        if (TextUtils.isEmpty(mobile)) {
                            confMemberInfo.setPhone(new VcardItem(sipAccount, 1));
                        } else {
                            confMemberInfo.setPhone(new VcardItem(mobile, 2));
                        }
                    }
                    confMemberInfo.setStatus(MemberState.STATE_READY);

                    String userName = GzbIMClient.getInstance().contactModule().getUserName(
                            ((PickContact) basePickEntity).getUserId());
                    if (TextUtils.isEmpty(userName)) {
                        userName = ((PickContact) basePickEntity).getUserId();
                    }
                    confMemberInfo.setName(userName);
                    // Deduplicated against both the pending index and the live list by GzbId.
                    addConfAddingMember(confMemberInfo);

                } else if (basePickEntity instanceof PickLocalContact) {
                    String phoneNum = ((PickLocalContact) basePickEntity).getPhoneNum();
                    // 本地联系人以手机号码作为 GzbId，sipAccount 为空
                    ConfMemberInfo confMemberInfo = new ConfMemberInfo(
                            ((PickLocalContact) basePickEntity).getName(),
                            new GzbId(phoneNum, GzbIdType.PRIVATE),
                            "",
                            ((PickLocalContact) basePickEntity).getPhone());
                    confMemberInfo.setMobile(phoneNum);
                    confMemberInfo.setStatus(MemberState.STATE_READY);
                    // For local contacts the pending index key is the phone number, because it is
                    // their GzbId.
                    addConfAddingMember(confMemberInfo);
                }
            }
            DBHelper.setTransactionSuccessful();
        }catch (Exception e){
            Logger.e(TAG, "addAddingConfMember FAILED:" + e);
        } finally {
            DBHelper.endTransaction();
        }

    }

    /**
     * Resyncs all stored member names; onChange calls it for bulk vcard changes through the rate
     * limiter.
     */
    public void syncConfMemberName() {
        ConferencesHelper.syncMemberName();
    }

    public void updateConfMemberName(String jid, String nickName) {
        // Both values must be non-empty, so a change notice without a jid or a nickname is
        // ignored.
        if (!TextUtils.isEmpty(jid) && !TextUtils.isEmpty(nickName)) {
            // The bare id from the URI is expanded to a private-chat user JID before the stored
            // members are matched.
            String jidStr = GzbIdUtils.generateUserJid(jid, GzbConversationType.PRIVATE);
            ConferencesHelper.updateMemberName(jidStr, nickName);
        }
    }

    // 会议成员显示的顺序：自己、主席、其他人(按英文名排序)
    public static class ConfMemsComparator implements Comparator<ConfMemberInfo> {
        /**
         * The current user goes before the chairman; when the two ids are the same, the person is
         * first.
         */
        private GzbId chairManId;
        private GzbId mMyId;

        public ConfMemsComparator(GzbId myId, GzbId chairManId) {
            this.mMyId = myId;
            this.chairManId = chairManId;
        }

        /**
         * Checks, in order: the current user first, then the chairman, then English collation of
         * engName. Example: "Alice" sorts before "bob", because collation compares letters before
         * case.
         */
        @Override
        public int compare(ConfMemberInfo o1, ConfMemberInfo o2) {
            if (o1.getGzbId().equals(mMyId)) {
                return -1;
            }
            if (o2.getGzbId().equals(mMyId)) {
                return 1;
            }
            if (o1.getGzbId().equals(chairManId)) {
                return -1;
            }
            if (o2.getGzbId().equals(chairManId)) {
                return 1;
            }
            return Collator.getInstance(Locale.ENGLISH).compare(o1.getEngName(), o2.getEngName());
        }
    }

    /**
     * Puts a single id first and orders the rest by English name; sortMemberListWithInitStatus
     * passes the current user's id as that id.
     */
    public static class ConfMemsInitStatusComparator implements Comparator<ConfMemberInfo> {
        private GzbId chairManId;

        public ConfMemsInitStatusComparator(GzbId chairManId) {
            this.chairManId = chairManId;
        }

        @Override
        public int compare(ConfMemberInfo o1, ConfMemberInfo o2) {
            if (o1.getGzbId().equals(chairManId)) {
                return -1;
            }
            if (o2.getGzbId().equals(chairManId)) {
                return 1;
            }
            return Collator.getInstance(Locale.ENGLISH).compare(o1.getEngName(), o2.getEngName());
        }
    }

    // 会议成员显示的顺序：自己、主席、其他人 (按成员ID排序)
    public static class ConfMemsInProgressComparator implements Comparator<ConfMemberInfo> {
        /**
         * Same first two rules as ConfMemsComparator; only the ordering of the remaining members
         * differs.
         */
        private GzbId chairManId;
        private GzbId mMyId;

        public ConfMemsInProgressComparator(GzbId myId, GzbId chairManId) {
            this.mMyId = myId;
            this.chairManId = chairManId;
        }

        @Override
        public int compare(ConfMemberInfo o1, ConfMemberInfo o2) {
            if (o1.getGzbId().equals(mMyId)) {
                return -1;
            }
            if (o2.getGzbId().equals(mMyId)) {
                return 1;
            }
            if (o1.getGzbId().equals(chairManId)) {
                return -1;
            }
            if (o2.getGzbId().equals(chairManId)) {
                return 1;
            }
            // The remaining members are ordered by ascending numeric member id. Example: ids 7 and
            // 3 give 3 then 7.
            return Integer.valueOf(o1.getMemberId()).compareTo(Integer.valueOf(o2.getMemberId()));
        }
    }
}
