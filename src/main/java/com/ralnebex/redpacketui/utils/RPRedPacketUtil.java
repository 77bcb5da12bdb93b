package com.ralnebex.redpacketui.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RPSendPacketCallback;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.utils.RPLogger;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Entry of the red packet screens: sending a packet, opening a received one and the change
 * (wallet) records. Money moves through the payment service ({@link Payment}); the service in use
 * answers whether a packet was paid for and what opening one yielded. Until a payment service is
 * set, every payment is answered as not paid, so a packet is never sent and opening one reports
 * the service's error.
 */
public class RPRedPacketUtil {

    private static final String TAG = "RPRedPacketUtil";

    /**
     * Error code given when the payment service did not pay.
     */
    public static final String ERROR_NOT_PAID = "RP_NOT_PAID";

    /**
     * The payment service behind the red packet screens.
     */
    public interface Payment {
        /**
         * Pays for a packet to send.
         *
         * @return true when paid
         */
        boolean pay(RedPacketInfo redPacketInfo);

        /**
         * Opens a received packet.
         *
         * @return the amount received, or null when nothing was paid out
         */
        String receive(RedPacketInfo redPacketInfo);
    }

    /**
     * The payment service used until another is set: it never pays.
     */
    public static final Payment UNPAID = new Payment() {
        @Override
        public boolean pay(RedPacketInfo redPacketInfo) {
            return false;
        }

        @Override
        public String receive(RedPacketInfo redPacketInfo) {
            return null;
        }
    };

    /**
     * Told how opening a packet goes.
     */
    public interface RPOpenPacketCallback {
        void showLoading();

        void hideLoading();

        /**
         * @param redPacketId the packet opened
         * @param amount      the amount received
         * @param message     the packet's greeting
         */
        void onSuccess(String redPacketId, String amount, String message);

        void onError(String code, String message);
    }

    private static final RPRedPacketUtil sInstance = new RPRedPacketUtil();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Payment mPayment = UNPAID;
    private WeakReference<FragmentActivity> mAttachedActivity;

    private RPRedPacketUtil() {
    }

    public static RPRedPacketUtil getInstance() {
        return sInstance;
    }

    /**
     * Sets the payment service; null goes back to {@link #UNPAID}.
     */
    public void setPayment(Payment payment) {
        mPayment = payment == null ? UNPAID : payment;
    }

    public Payment getPayment() {
        return mPayment;
    }

    /**
     * Sends a packet: it gets its id, is paid for, and when paid the callback hears that it was
     * sent (with the packet's details for the chat message).
     *
     * @param chatType 1 for a one-to-one chat, 2 for a group
     */
    public void startRedPacket(FragmentActivity activity, int chatType, RedPacketInfo redPacketInfo,
                               RPSendPacketCallback callback) {
        if (activity == null || redPacketInfo == null) {
            return;
        }
        mAttachedActivity = new WeakReference<>(activity);
        redPacketInfo.chatType = chatType;
        if (TextUtils.isEmpty(redPacketInfo.redPacketId)) {
            redPacketInfo.redPacketId = UUID.randomUUID().toString().replace("-", "");
        }
        if (callback != null) {
            callback.onGenerateRedPacketId(redPacketInfo.redPacketId);
        }
        if (mPayment.pay(redPacketInfo)) {
            RPLogger.log(TAG, "red packet " + redPacketInfo.redPacketId + " paid");
            if (callback != null && !activity.isFinishing()) {
                callback.onSendPacketSuccess(redPacketInfo);
            }
        } else {
            RPLogger.log(TAG, "red packet " + redPacketInfo.redPacketId + " not paid");
        }
    }

    /**
     * Opens a received packet; the callback hears the loading state and then the amount or the
     * error.
     */
    public void openRedPacket(final RedPacketInfo redPacketInfo, FragmentActivity activity,
                              final RPOpenPacketCallback callback) {
        if (redPacketInfo == null || callback == null) {
            return;
        }
        mAttachedActivity = new WeakReference<>(activity);
        callback.showLoading();
        final String amount = mPayment.receive(redPacketInfo);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.hideLoading();
                if (amount != null) {
                    callback.onSuccess(redPacketInfo.redPacketId, amount,
                            redPacketInfo.redPacketGreeting == null ? "" : redPacketInfo.redPacketGreeting);
                } else {
                    callback.onError(ERROR_NOT_PAID, "red packet " + redPacketInfo.redPacketId + " was not paid out");
                }
            }
        });
    }

    /**
     * Shows the change records (the wallet). They are kept by the payment service, which has none
     * to show here, so nothing opens.
     *
     * @param isChange whether the change page rather than the record list is wanted
     */
    public void startRecordActivity(Context context, boolean isChange) {
        RPLogger.log(TAG, "records requested (change=" + isChange + "), none kept by the payment service");
    }

    /**
     * Forgets the screen the packets were started from (call when it goes away).
     */
    public void detachView() {
        mAttachedActivity = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }
}
