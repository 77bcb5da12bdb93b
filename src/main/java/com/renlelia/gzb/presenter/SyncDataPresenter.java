package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.callback.EventType;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;
import com.renlelia.gzb.config.UIConfig;

import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs the post-login sync on a worker thread: notices, callbacks, vCard metadata, tenements, full
 * data sync, main vCards, and tab configuration, in that order.
 */
public class SyncDataPresenter extends BasePresenter {
    private SyncTask syncTask;

    class SyncTask extends TaskRunnable {
        @Override
        protected void doRun() {
            // Nothing is pulled unless the connection is already up; the task simply ends and
            // waits for the next startSync.
            if (GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED) {
                return;
            }
            GzbIMClient.getInstance().noticeModule().pullUrgentNotices(null);
            GzbIMClient.getInstance().callbackModule().pullCallbackEvents();
            GzbIMClient.getInstance().contactModule().getVCardMetas(true, null);
            // Tenements are synced before syncAllData, so organisation data requested here comes
            // ahead of the full sync.
            syncTenements();
            GzbIMClient.getInstance().loginModule().syncAllData(loginType);
            GzbIMClient.getInstance().contactModule().updateMainVcards();
            syncVCards();
            UIConfig.getInstance(getContext()).pullMainTabsConfig(getContext());
        }

        /**
         * 拉取Vcards
         */
        private void syncVCards() {
            String lastFetchVcardStamp = UserPreHelper.getLastFetchVcardStamp(getContext());
            Date lastFetchDate = DateTimeUtils.parseDate(lastFetchVcardStamp);
            // With no stored stamp (first run or unparsable value), the current server-adjusted
            // time is stored and a full update is marked unnecessary, so no changed-vCard request
            // is made this time.
            if (lastFetchDate == null) {
                Date nowDate = new Date();
                UserPreHelper.saveLastFetchVcardStamp(getContext(), new Date(nowDate.getTime() + UserPreHelper.getTimeOffset(getContext())));
                UserPreHelper.saveIsNeedToUpdateAllVCards(getContext(), false);
            } else {

                if (TextUtils.isEmpty(lastFetchVcardStamp)) {
                    lastVCardSyncTime = 0;
                }

                // A zero sync time, set after detach or a failed sync, skips the interval check
                // and forces a fetch.
                if (lastVCardSyncTime > 0) {
                    vcardIntervalMinutes = SharePreHelper.getGeneralConfig(getContext(), "org.vcardRefresh.intervalMinutes", 30);
                    int deltaInSeconds = (int) ((System.currentTimeMillis() - lastVCardSyncTime) / 1000);
                    Logger.w("SyncDataTask", "getChangedVCardsByJson deltaInSeconds " + deltaInSeconds);
                    // With the default 30 minutes, a sync less than 1800 seconds after the last
                    // one is skipped.
                    if (deltaInSeconds <= vcardIntervalMinutes * 60) {
                        Logger.w("SyncDataTask", String.format("getChangedVCardsByJson deltaInSeconds < %d min, so return",
                            vcardIntervalMinutes));
                        return;
                    }
                }

                Logger.w("SyncDataTask", "[Login Process] syncAllData -- getChangedVcards.");
                String stamp = DateTimeUtils.utcIsoFormat.get().format(lastFetchDate);
                // When a full update is flagged, the epoch stamp asks for every vCard instead of
                // only those changed since the last fetch.
                if (UserPreHelper.isNeedToUpdateAllVCards(getContext())) {
                    stamp = DateTimeUtils.epochString();
                }
                GzbIMClient.getInstance().contactModule().getChangedVCardsByJson("all", "", stamp, 0, new IResult() {
                    @Override
                    public void onError(Object o) {
                        onVCardSyncFailed((GzbErrorCode) o);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onVCardsSynced((Void) o);
                    }
                    public void onVCardsSynced(Void data) {
                        Date nowDate = new Date();
                        UserPreHelper.saveLastFetchVcardStamp(getContext(), new Date(nowDate.getTime() + UserPreHelper.getTimeOffset(getContext())));
                        UserPreHelper.saveIsNeedToUpdateAllVCards(getContext(), false);
                        // The stored time includes the server offset, yet the interval check above
                        // subtracts it from the plain device clock, so the measured gap is shifted
                        // by that offset.
                        lastVCardSyncTime = System.currentTimeMillis() + UserPreHelper.getTimeOffset(getContext());
                        cleanUnnecessaryVCards();
                    }

                    public void onVCardSyncFailed(GzbErrorCode error) {
                        // Clearing the time makes the next sync retry at once; cleanup still runs
                        // after a failure.
                        lastVCardSyncTime = 0;
                        cleanUnnecessaryVCards();
                    }
                });
            }
        }

        private void syncTenements() {
            boolean hasAnyTen = TenementHelper.hasAnyTenement();
            boolean hasAnyIncompleteorg = TenementHelper.hasIncompleteOrg();
            Logger.d("SyncDataTask", "getTenements, hasAnyTenement:" + hasAnyTen + " hasIncompleteOrg:" + hasAnyIncompleteorg);
            // A fresh login with no tenements, or an incomplete organisation, bypasses the
            // interval so organisations are fetched right away.
            if (!hasAnyTen || hasAnyIncompleteorg) {
                //New login, or has incomplete orgs that in this case we should get right now .
                lastTenementSyncTime = 0;
            }

            if (lastTenementSyncTime > 0) {
                tenementIntervalMinutes = SharePreHelper.getGeneralConfig(getContext(), "org.refresh.intervalMinutes", 30);
                // Both times here include the server offset, so the gap is measured on one clock;
                // 30 minutes means 1800 seconds.
                int deltaInSeconds = (int) ((System.currentTimeMillis() + UserPreHelper.getTimeOffset(getContext()) - lastTenementSyncTime) / 1000);
                Logger.w("SyncDataTask", "getTenements deltaInSeconds " + deltaInSeconds);
                if (deltaInSeconds <= tenementIntervalMinutes * 60) {
                    Logger.w("SyncDataTask", String.format("getTenements deltaInSeconds < %d min, so return",
                        tenementIntervalMinutes));
                    return;
                }
            }

            Logger.i("SyncDataTask", "[Login Process]  getTenements.");
            GzbIMClient.getInstance().contactModule().getTenements(new IResult() {
                @Override
                public void onError(Object o) {
                    onTenementsFailed((GzbErrorCode) o);
                }

                @Override
                public void onSuccess(Object o) {
                    onTenementsFetched((String) o);
                }

                public void onTenementsFetched(String tenements) {
                    if (TenementHelper.hasAnyNewerOrg()) {
                        Logger.w("SyncDataTask", "[Login Process] hasAnyNewerOrg");
                        GzbIMClient.getInstance().contactModule().updateOrg(TenementHelper.getNewerTenementIds());
                    }

                    lastTenementSyncTime = System.currentTimeMillis() + UserPreHelper.getTimeOffset(getContext());
                }

                // A failure leaves lastTenementSyncTime unchanged, so a failed fetch after a
                // success still waits out the interval.
                public void onTenementsFailed(GzbErrorCode error) {
                }
            });
        }

        /**
         * 清除Vcards
         */
        private void cleanUnnecessaryVCards() {
            long moreTime = System.currentTimeMillis();
            long lastDeleteTimeStamp = UserPreHelper.getDelUnnVCardsTimestamp(getContext());
            // Cleanup runs at most once every seven days; the stamp is saved only when deletion
            // succeeds, so a failed attempt is retried on the next sync.
            if ((moreTime - lastDeleteTimeStamp) <= AlarmManager.INTERVAL_DAY * 7) {
                Logger.i("SyncDataTask", "do not need to deleteUnnecessaryVCards, lastDelete:" + lastDeleteTimeStamp);
                return;
            }

            if (GzbIMClient.getInstance().contactModule().deleteUnnecessaryVCards()) {
                UserPreHelper.saveDelUnnessceryVCardsTimestamp(getContext(), moreTime);
                Logger.i("SyncDataTask", "deleteUnnecessaryVCards done");
            } else {
                Logger.e("SyncDataTask", "can not deleteUnnecessaryVCards");
            }
        }
    }

    private GzbLoginType loginType;
    private long lastVCardSyncTime;
    /**
     * Static, so a configured interval read by one instance is shared by all instances.
     */
    private static int vcardIntervalMinutes = 30;
    private static int tenementIntervalMinutes = 30;
    private long lastTenementSyncTime;

    private boolean syncPending;

    @Override
    public void attachView(Object view) {
        onActivityAttached((Activity) view);
    }

    @Override
    public void detachView(Object view) {
        onActivityDetached((Activity) view);
    }

    public SyncDataPresenter(Context context, GzbLoginType type) {
        super(context.getApplicationContext(), "SyncDataPresenter");
        this.loginType = type;
    }

    public void onActivityAttached(Activity activity) {
        super.attachView(activity);
        registerSubscriber(this);
        startSync();
    }

    public void onActivityDetached(Activity activity) {
        super.detachView(activity);
        unregisterSubscriber(this);
        // Resetting both times makes the next attach sync vCards and tenements without waiting for
        // the interval.
        lastTenementSyncTime = 0;
        lastVCardSyncTime = 0;
    }

    /**
     * The server asks for the device's location (the "location" event type that pullCallbackEvents
     * posts): one fix from the location client, reported with a fresh token. A removed event type
     * and a result without a fix report nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationRequested(final EventType event) {
        if (EventType.EventTypeAction.DELETE.equals(event.getAction())) {
            return;
        }
        final LocationClient client = new LocationClient(getContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                client.stop();
                if (location.getLocType() != BDLocation.TypeGpsLocation && location.getLocType() != BDLocation.TypeNetWorkLocation) {
                    return;
                }
                JSONObject obj = new JSONObject(true);
                obj.put("longitude", String.valueOf(location.getLongitude()));
                obj.put("latitude", String.valueOf(location.getLatitude()));
                obj.put("coordType", location.getCoorType());
                obj.put("accuracy", String.valueOf(location.getRadius()));
                final JSONArray items = new JSONArray();
                items.add(obj);
                GzbIMClient.getInstance().tokenModule().requestToken(new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String token) {
                        GzbIMClient.getInstance().callbackModule().reportEvent(event.getValue(), items.toString(), token, null);
                    }

                    @Override
                    public void onError(GzbErrorCode errorCode) {
                        Logger.e("SyncDataPresenter", "no token for the location report: " + errorCode);
                    }
                });
            }
        });
        client.start();
    }

    public void setSyncPending(boolean pending) {
        this.syncPending = pending;
    }

    public void setLoginType(GzbLoginType loginType){
        this.loginType = loginType;
    }

    @MainThread
    @UiThread
    @WorkerThread
    public void startSync() {
        cancelSync();
        syncTask = new SyncTask();
        runOnWorkerThread(syncTask);
    }

    public void cancelSync() {
        if (syncTask != null) {
            syncTask.cancel();
        }
    }
}
