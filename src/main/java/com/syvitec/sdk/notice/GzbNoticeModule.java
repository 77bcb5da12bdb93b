/*
 * Keeps a cache of urgent notices keyed by notice id and reports changes to it over the default
 * EventBus. Notices arrive in two ways: from a pull request (pullUrgentNotices), or as pushed
 * packets that NoticeHandler routes here once onBind has registered it. Both paths go through
 * addUrgentNotice, which trims the cache to the single newest notice, and then post
 * ReceiveUrgentNoticeEvent. A client takes that notice with popUrgentNotice and confirms it with
 * checkUrgentNotice, which drops it from the cache before the request is sent. Confirmations
 * pushed by the server later remove the id and post ConfirmUrgentNoticeEvent.
 */
package com.syvitec.sdk.notice;

import android.content.Context;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.notice.data.UrgentNotice;
import com.syvitec.sdk.smack.ext.notice.packet.CheckUrgentNoticeIQ;
import com.syvitec.sdk.smack.ext.notice.packet.GetUrgentNoticeIQ;
import com.syvitec.sdk.smack.ext.notice.packet.UrgentNoticeConfirmedEvent;
import com.syvitec.sdk.utils.log.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 通告模块
 *
 */
public class GzbNoticeModule {

    private static final String TAG = "GzbNoticeModule";

    private NoticeHandler mNoticeHandler;
    private Context mContext;
    private IMLib imLib;

    /**
     * Maps notice id to notice, and is written from request listeners, pushed packets and public
     * methods alike. After any addUrgentNotice call it holds at most one entry. Keys come from
     * getNoticeId, which never returns null; ConcurrentHashMap rejects null keys.
     */
    private Map<String, UrgentNotice> mUrgentNotices = new ConcurrentHashMap<>();

    public GzbNoticeModule(Context context) {
        this.mContext = context;
        mNoticeHandler = new NoticeHandler(context);
    }

    /**
     * Registers the handler as both filter and listener, so only stanzas carrying the notice
     * extension reach it; until this runs, pushed notices and confirmations do not arrive here.
     */
    public void onBind(IMLib imLib) {
        this.imLib = imLib;
        //注册事件处理器
        GzbIMClient.getInstance().addSyncPacketListener(mNoticeHandler, mNoticeHandler);
    }

    /**
     * Drops every cached notice.
     */
    public void onUnbind() {
        mUrgentNotices.clear();
    }

    /**
     * Requests the current urgent notices from the server. On a GetUrgentNoticeIQ reply, each
     * notice is fed through addUrgentNotice, so only the newest one survives in the cache while
     * the callback still gets the full list. A reply of any other type triggers neither the
     * callback nor an event.
     */
    public void pullUrgentNotices(final IResult<List<UrgentNotice>, GzbErrorCode> callback) {

        Logger.i(TAG, "pull urgent notices");
        GetUrgentNoticeIQ getUrgentNoticeIQ = new GetUrgentNoticeIQ();
        IRequestListener listener = new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof GetUrgentNoticeIQ) {
                    Logger.i(TAG, "pullUrgentNotices success");
                    GetUrgentNoticeIQ getUrgentNoticeIQ = (GetUrgentNoticeIQ) packet;
                    List<UrgentNotice> notices = getUrgentNoticeIQ.getUrgentNotices();
                    for (UrgentNotice notice : notices) {
                        addUrgentNotice(notice);
                    }

                    if (callback != null) {
                        callback.onSuccess(notices);
                    }
                    // Posts only when the cache is non-empty, and only after the callback has run.
                    notifyReceiveUrgentNotice();
                }
            }

            @Override
            public void onFailure(PacketException exception) {

                Logger.e(TAG, "pullUrgentNotices " + exception);
                if (callback != null) {
                    GzbErrorCode sdkError = GzbErrorCode.ERROR_REQUEST_FAILED;
                    sdkError.setDescription(exception.getMessage());
                    callback.onError(sdkError);
                }
                // Also runs on failure, so a notice already cached from an earlier pull or push is
                // posted again.
                notifyReceiveUrgentNotice();
            }
        };

        //发送STANZA
        GzbIMClient.getInstance().sendStanza(getUrgentNoticeIQ, listener);
    }

    /**
     * Confirms notice id with the server. The id is removed up front and again in both listener
     * branches, so popUrgentNotice no longer hands it out after this call, whether or not the
     * request succeeds. The success callback receives an empty string.
     */
    public void checkUrgentNotice(final String id, final IResult<String, GzbErrorCode> callback) {
        Logger.i(TAG, "checkUrgentNotice id:" + id);

        CheckUrgentNoticeIQ checkUrgentNoticeIQ = new CheckUrgentNoticeIQ();
        checkUrgentNoticeIQ.setNoticeId(id);

        //在发送请求之前，先将其移除掉
        removeUrgentNotice(id);

        IRequestListener listener = new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                Logger.i(TAG, "checkUrgentNotice success");

                removeUrgentNotice(id);
                if (callback != null) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                removeUrgentNotice(id);

                Logger.e(TAG, "checkUrgentNotice " + exception);
                if (callback != null) {
                    GzbErrorCode sdkError = GzbErrorCode.ERROR_REQUEST_FAILED;
                    sdkError.setDescription(exception.getMessage());
                    callback.onError(sdkError);
                }
            }
        };

        //发送STANZA
        GzbIMClient.getInstance().sendStanza(checkUrgentNoticeIQ, listener);
    }

    /**
     * Returns and removes the notice with the largest createTime, or null when the cache is empty.
     * Example: entries with times 100, 300 and 200 yield the 300 one and leave two behind. The
     * strict less-than keeps the first notice met on ties, and ConcurrentHashMap iteration order
     * is unspecified, so which of two equal-time notices wins is not fixed.
     */
    public UrgentNotice popUrgentNotice() {
        UrgentNotice urgentNotice = null;

        for (Map.Entry<String, UrgentNotice> notices : mUrgentNotices.entrySet()) {
            if (null == urgentNotice) {
                urgentNotice = notices.getValue();
                continue;
            }

            if (urgentNotice.getCreateTime() < notices.getValue().getCreateTime()) {
                urgentNotice = notices.getValue();
            }
        }

        if (urgentNotice != null) {
            mUrgentNotices.remove(urgentNotice.getNoticeId());
        }

        Logger.i(TAG, "popUrgentNotice notice id:" + (urgentNotice == null ? "null" : urgentNotice.getNoticeId()));

        return urgentNotice;
    }

    private void notifyReceiveUrgentNotice() {
        //通知客户端有通告需要处理
        if (!mUrgentNotices.isEmpty()) {
            ReceiveUrgentNoticeEvent event = new ReceiveUrgentNoticeEvent();
            EventBus.getDefault().post(event);
        }
    }

    private void notifyConfirmUrgentNotice(String id) {
        //通知客户端有通告被确认
        ConfirmUrgentNoticeEvent event = new ConfirmUrgentNoticeEvent(id);
        EventBus.getDefault().post(event);
    }

    public void clearUrgentNotices() {
        mUrgentNotices.clear();
    }

    /**
     * Inserts the notice, replacing any with the same id, then pops the newest, clears the rest
     * and puts the newest back, so the cache ends with at most one notice. Example: the cache
     * holds A at 100; adding B at 200 keeps only B; adding C at 50 next keeps B and discards C. A
     * null argument still trims the cache.
     */
    private void addUrgentNotice(UrgentNotice urgentNotice) {

        if (urgentNotice != null) {
            mUrgentNotices.put(urgentNotice.getNoticeId(), urgentNotice);
        }

        UrgentNotice latestNotice = popUrgentNotice();

        clearUrgentNotices();

        if (latestNotice != null) {
            mUrgentNotices.put(latestNotice.getNoticeId(), latestNotice);
        }
    }

    public void removeUrgentNotice(String noticeId) {
        if (noticeId != null) {
            mUrgentNotices.remove(noticeId);
        }
    }

    /**
     * Entry point for pushed notices coming from NoticeHandler; a null notice is ignored and no
     * event is posted for it.
     */
    public void onReceiveUrgentNotice(UrgentNotice notice) {
        if (notice != null) {
            Logger.i(TAG, "onReceiveUrgentNotice:" + notice.getNoticeId());

            addUrgentNotice(notice);
            notifyReceiveUrgentNotice();
        }
    }

    /**
     * Entry point for pushed confirmations; removes the id from the cache and posts
     * ConfirmUrgentNoticeEvent even when that id was not cached.
     */
    public void onConfirmUrgentNotice(UrgentNoticeConfirmedEvent event) {
        if (event != null) {
            Logger.i(TAG, "onConfirmUrgentNotice:" + event.getId());

            removeUrgentNotice(event.getId());
            notifyConfirmUrgentNotice(event.getId());
        }
    }

    /**
     * Carries no data; the notice itself stays in the module cache, where popUrgentNotice can take
     * it.
     */
    public static class ReceiveUrgentNoticeEvent {
        public ReceiveUrgentNoticeEvent() {

        }
    }

    /**
     * Carries the confirmed notice id exactly as taken from the server event.
     */
    public static class ConfirmUrgentNoticeEvent {
        public String id;

        public ConfirmUrgentNoticeEvent(String notificationId) {
            this.id = notificationId;
        }

    }
}
