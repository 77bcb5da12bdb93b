package com.ralnebex.redpacketui.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RPInitRedPacketCallback;
import com.ralnebex.redpacketsdk.RPPayment;
import com.ralnebex.redpacketsdk.RPSendPacketCallback;
import com.ralnebex.redpacketsdk.RPValueCallback;
import com.ralnebex.redpacketsdk.RPWallet;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.utils.RPLogger;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Entry of the red packet screens: sending a packet, opening a received one and the change
 * (wallet) records. Each first gets the red packet service credentials through the app's
 * {@link RPInitRedPacketCallback} (given to {@link RedPacket#initRedPacket}); money then moves
 * through the payment service ({@link RPPayment}), which answers whether a packet was paid for and
 * what opening one yielded. Unpaid, a packet is never sent and opening one reports the error.
 */
public class RPRedPacketUtil {

    private static final String TAG = "RPRedPacketUtil";

    /**
     * Error code given when the payment service did not pay.
     */
    public static final String ERROR_NOT_PAID = "RP_NOT_PAID";

    /**
     * Error code given when {@link RedPacket#initRedPacket} was not called.
     */
    public static final String ERROR_NOT_INITIALIZED = "RP_NOT_INITIALIZED";

    /**
     * Told how opening a packet goes.
     */
    public interface RPOpenPacketCallback {
        void showLoading();

        void hideLoading();

        /**
         * @param senderId    the app user id of the packet's sender
         * @param amount      the amount received
         * @param message     the packet's greeting
         */
        void onSuccess(String senderId, String amount, String message);

        void onError(String code, String message);
    }

    private static final RPRedPacketUtil sInstance = new RPRedPacketUtil();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WeakReference<FragmentActivity> mAttachedActivity;

    private RPRedPacketUtil() {
    }

    public static RPRedPacketUtil getInstance() {
        return sInstance;
    }

    /**
     * Sends a packet: it gets its id, is paid for with the user's credentials, and when paid the
     * callback hears that it was sent (with the packet's details for the chat message).
     *
     * @param chatType 1 for a one-to-one chat, 2 for a group
     */
    public void startRedPacket(final FragmentActivity activity, int chatType, final RedPacketInfo redPacketInfo,
                               final RPSendPacketCallback callback) {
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
        requestToken(new RPValueCallback<TokenData>() {
            @Override
            public void onSuccess(final TokenData token) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (RPPayment.get().pay(token, redPacketInfo)) {
                            RPLogger.log(TAG, "red packet " + redPacketInfo.redPacketId + " paid");
                            if (callback != null && !activity.isFinishing()) {
                                callback.onSendPacketSuccess(redPacketInfo);
                            }
                        } else {
                            RPLogger.log(TAG, "red packet " + redPacketInfo.redPacketId + " not paid");
                        }
                    }
                });
            }

            @Override
            public void onError(String code, String message) {
                RPLogger.log(TAG, "red packet " + redPacketInfo.redPacketId + " not sent: " + code + " " + message);
            }
        });
    }

    /**
     * Opens a received packet; the callback hears the loading state and then the sender and the
     * amount, which the screen shows, or the error.
     */
    public void openRedPacket(final RedPacketInfo redPacketInfo, final FragmentActivity activity,
                              final RPOpenPacketCallback callback) {
        if (redPacketInfo == null || callback == null) {
            return;
        }
        mAttachedActivity = new WeakReference<>(activity);
        callback.showLoading();
        requestToken(new RPValueCallback<TokenData>() {
            @Override
            public void onSuccess(final TokenData token) {
                final String amount = RPPayment.get().receive(token, redPacketInfo);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.hideLoading();
                        if (amount != null) {
                            String greeting = redPacketInfo.redPacketGreeting == null ? "" : redPacketInfo.redPacketGreeting;
                            if (activity != null && !activity.isFinishing()) {
                                new AlertDialog.Builder(activity).setTitle(greeting).setMessage(amount)
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                            callback.onSuccess(redPacketInfo.fromUserId, amount, greeting);
                        } else {
                            callback.onError(ERROR_NOT_PAID, "red packet " + redPacketInfo.redPacketId + " was not paid out");
                        }
                    }
                });
            }

            @Override
            public void onError(final String code, final String message) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.hideLoading();
                        callback.onError(code, message);
                    }
                });
            }
        });
    }

    /**
     * Asks the app for the red packet service credentials of the current user; fails when the
     * module was not initialised.
     */
    private static void requestToken(RPValueCallback<TokenData> callback) {
        RPInitRedPacketCallback init = RedPacket.getInstance().getInitCallback();
        if (init == null) {
            callback.onError(ERROR_NOT_INITIALIZED, "red packet module not initialized");
        } else {
            init.initTokenData(callback);
        }
    }

    /**
     * Shows the change records (the wallet), which the payment service keeps for the user and
     * shows with the user's credentials.
     *
     * @param isChange whether the change page rather than the record list is wanted
     */
    public void startRecordActivity(final Context context, final boolean isChange) {
        requestToken(new RPValueCallback<TokenData>() {
            @Override
            public void onSuccess(final TokenData token) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RPWallet.show(context, token);
                    }
                });
            }

            @Override
            public void onError(String code, String message) {
                RPLogger.log(TAG, "records (change=" + isChange + ") not shown: " + code + " " + message);
            }
        });
    }

    /**
     * Forgets the screen the packets were started from (call when it goes away).
     */
    public void detachView() {
        mAttachedActivity = null;
        mMainHandler.removeCallbacksAndMessages(null);
    }
}
