/*
 * Shows urgent notices from the SDK's notice queue one at a time in a dialog, with ringing or
 * vibration, and moves on when the user confirms or a timeout fires. showNextUrgentNotice pops a
 * notice and keeps whichever of it and the current one is newer. It picks the alert from the
 * notice's sound, shows the dialog after 500 ms and schedules the shared UrgentNoticeRunnable to
 * end the notice 59.5 s later. The dialog field and the runnable's stored notice are the state all
 * methods share.
 */
package com.renlelia.gzb.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.notice.data.UrgentNotice;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.time.MessageDateFormat;

public class UrgentNoticeUtils {
    private String TAG = "UrgentNoticeUtils";
    private Dialog mUrgentNoticeDialog = null;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * One reused instance, so removeCallbacks in dismissActivatedNotice cancels the pending
     * timeout; it also carries the notice shown most recently.
     */
    private UrgentNoticeRunnable mNextUrgentNoticeRunnable = new UrgentNoticeRunnable();
    private Context mContext;

    public UrgentNoticeUtils(Context context) {
        this.mContext = context;
    }

    private void openUrl(String url) {
        OpenUrlUtils.openUrl(mContext, url, true, null);
    }

    private void showUrgentNoticeDialog(final UrgentNotice notice) {
        Logger.i(TAG, "showUrgentNoticeDialog, notice id:" + notice.getNoticeId());
        // The delayed show can run after the activity is gone, so it stops here without a dialog.
        if (ContextUtils.isActivityDestroyed(mContext)) {
            Logger.e(TAG, "main activity is destroyed");
            return;
        }
        CharSequence time = MessageDateFormat.getInstance().formatForChat(mContext, notice.getCreateTime());
        // The formatter's English yesterday is swapped for the localized string before display.
        time = time.toString().
                replace("yesterday", mContext.getString(R.string.yesterday_text));
        String actionName = LanguageUtils.
                getMatchedLanguageText(mContext, notice.getActionName(), notice.getActionNameEn(), notice.getActionNameTw());
        actionName = !TextUtils.isEmpty(actionName) ? actionName : mContext.getResources().getString(R.string.gzb_mem_ok);
        mUrgentNoticeDialog = GzbDialogUtils.showUrgentNotice(mContext, notice.getTitle(), notice.getFromName(),
                time.toString(), notice.getAlert(), actionName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.i(TAG, "click ok on notice confirm dialog, notice id:" + notice.getNoticeId());
                        // Opens the action URL first, if one is set, then reports the notice
                        // through checkUrgentNotice; either result moves on to the next notice.
                        if (!TextUtils.isEmpty(notice.getActionUrl())) {
                            openUrl(notice.getActionUrl());
                        }
                        GzbIMClient.getInstance().noticeModule().checkUrgentNotice(notice.getNoticeId(), new IResult<String, GzbErrorCode>() {
                            @Override
                            public void onSuccess(String value) {
                                onCheckSuccess(notice);
                            }

                            @Override
                            public void onError(GzbErrorCode errorCode) {
                                onCheckFailed(notice);
                            }
                        });
                    }
                });
    }

    private void showUrgentNoticeConfirmDialog(final UrgentNotice notice) {
        Logger.i(TAG, "showUrgentNoticeConfirmDialog, notice id:" + notice.getNoticeId());
        mUrgentNoticeDialog = GzbDialogUtils.showCommonDialog(mContext, mContext.getString(R.string.tip),
                mContext.getString(R.string.gzb_mem_tips), mContext.getString(R.string.cancel), mContext.getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.i(TAG, "click cancel on notice confirm dialog, notice id:" + notice.getNoticeId());
                        // Cancel returns to the notice dialog itself rather than dropping the
                        // notice.
                        showUrgentNoticeDialog(notice);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.i(TAG, "click ok on notice confirm dialog, notice id:" + notice.getNoticeId());
                        GzbIMClient.getInstance().noticeModule().checkUrgentNotice(notice.getNoticeId(), new IResult<String, GzbErrorCode>() {
                            @Override
                            public void onSuccess(String value) {
                                onCheckSuccess(notice);
                            }

                            @Override
                            public void onError(GzbErrorCode errorCode) {
                                onCheckFailed(notice);
                            }
                        });
                    }
                });
        mUrgentNoticeDialog.setCancelable(false);
        mUrgentNoticeDialog.show();
    }

    private void onCheckSuccess(UrgentNotice notice) {
        Logger.i(TAG, "check urgent notice success, notice id:" + notice.getNoticeId());
        showNextUrgentNotice();
    }

    private void onCheckFailed(UrgentNotice notice) {
        Logger.i(TAG, "check urgent notice failed, notice id:" + notice.getNoticeId());
        // Failure is handled like success: the queue moves on in both cases.
        showNextUrgentNotice();
    }

    public boolean isShowingUrgentNotice() {
        return mUrgentNoticeDialog != null && mUrgentNoticeDialog.isShowing();
    }

    public boolean isShowingUrgentNotice(String noticeId) {
        // Compares against the notice held by the timeout runnable.
        return isShowingUrgentNotice() && mNextUrgentNoticeRunnable.getUrgentNotice().getNoticeId().equals(noticeId);
    }

    public boolean showNextUrgentNotice() {
        boolean hasUrgentNotice = false;
        UrgentNotice currentNotice = mNextUrgentNoticeRunnable.getUrgentNotice();
        UrgentNotice nextNotice = GzbIMClient.getInstance().noticeModule().popUrgentNotice();
        // A null pop dismisses the current notice. A later createTime replaces it, e.g. current
        // 100 and next 200 shows next. An equal or earlier one is not shown and the current notice
        // stays.
        if (nextNotice == null) {
            dismissActivatedNotice();
        } else if (currentNotice != null) {
            if (nextNotice.getCreateTime() > currentNotice.getCreateTime()) {
                dismissActivatedNotice();
            } else {
                nextNotice = null;
            }
        }
        // While a call is in progress every queued notice is cleared and false is returned;
        // otherwise the result is true even when nothing new is shown.
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            Logger.w(TAG, "current is on call, clear all urgent notices");
            GzbIMClient.getInstance().noticeModule().clearUrgentNotices();
        } else {
            hasUrgentNotice = true;
            // The running alert stops first, including that of a current notice that keeps its
            // dialog.
            GzbAlertUtil.getInstance(mContext).stopRingAndVibrate();
            if (nextNotice != null) {
                // Sound none vibrates only, urgentNotice plays ling_ling_ling.mp3, and any other
                // value the default ring.
                if ("none".equalsIgnoreCase(nextNotice.getSound())) {
                    GzbAlertUtil.getInstance(mContext).startVibrator();
                } else if ("urgentNotice".equalsIgnoreCase(nextNotice.getSound())) {
                    GzbAlertUtil.getInstance(mContext).startRingAndVibrate("ling_ling_ling.mp3");
                } else {
                    GzbAlertUtil.getInstance(mContext).startRingAndVibrate("def_notice_ring.mp3");
                }
                final UrgentNotice finalNotice = nextNotice;
                // Posted on a separate Handler, so removeCallbacks on mUIHandler does not cancel
                // this delayed show.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showUrgentNoticeDialog(finalNotice);
                    }
                }, 500L);
                mNextUrgentNoticeRunnable.setUrgentNotice(nextNotice);
                // The timeout counts from now, so it fires 59 s after the dialog appears 500 ms
                // later.
                mUIHandler.postDelayed(mNextUrgentNoticeRunnable, 59500L);
            }
        }
        return hasUrgentNotice;
    }

    public void dismissActivatedNotice() {
        // Only a visible dialog is dismissed and its alert stopped; the timeout is cancelled in
        // every case.
        if (isShowingUrgentNotice()) {
            mUrgentNoticeDialog.dismiss();
            mNextUrgentNoticeRunnable.setUrgentNotice(null);
            GzbAlertUtil.getInstance(mContext).stopRingAndVibrate();
        }
        mUIHandler.removeCallbacks(mNextUrgentNoticeRunnable);
    }

    private class UrgentNoticeRunnable implements Runnable {
        private UrgentNotice mUrgentNotice;

        private void setUrgentNotice(UrgentNotice notice) {
            mUrgentNotice = notice;
        }

        private UrgentNotice getUrgentNotice() {
            return mUrgentNotice;
        }

        @Override
        public void run() {
            // Removes the notice from the SDK store and closes the dialog. It then clears the
            // stored notice, since dismissActivatedNotice leaves it set when no dialog is showing.
            // The next pop therefore runs with no current notice to compare against.
            Logger.i(TAG, "urgent notice runnable times up:" + mUrgentNotice.getNoticeId());
            GzbIMClient.getInstance().noticeModule().removeUrgentNotice(mUrgentNotice.getNoticeId());
            dismissActivatedNotice();
            setUrgentNotice(null);
            showNextUrgentNotice();
        }
    }
}
