/*
 * Shows and cancels the app's message notifications on the IntentService worker thread. Callers
 * use startPushNotification, cancelNotification or cancelNotificationByTag, which start this
 * service through WakefulBroadcastReceiver so a wake lock is held until onHandleIntent releases
 * it. A push flows through handlePushIntent, showPushNotification and buildAndNotify; showing and
 * cancelling both run through GzbAlertUtil.avoidRunHighFrequency with the notification tag passed
 * in. Every notification uses the one id remindNotificationId and differs only by tag.
 */
package com.renlelia.gzb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;
import com.renlelia.gzb.GzbUISdk;
import com.renlelia.gzb.utils.GzbAlertUtil;

public class GzbNotificationService extends IntentService {

    /**
     * Because the id is fixed, a push whose tag is already shown replaces that notification, while
     * different tags stand side by side.
     */
    public static final Integer remindNotificationId = R.id.tag_id_for_remind_new_message;
    /**
     * Read once when the class loads, so a provider set on GzbUISdk afterwards is not seen by this
     * service.
     */
    private static GzbUISdk.GzbNotifyProvider notifyProvider = GzbUISdk.getInstance().getNotifyProvider();

    public GzbNotificationService() {
        super("GzbNotificationService");
    }

    /**
     * 显示推送通知
     */
    public static void startPushNotification(Context context, Bundle notificationPayload) {
        try {
            Intent intent = new Intent(context, GzbNotificationService.class);
            intent.setAction("com.renlelia.gzb.service.action.PUSH_NOTIFICATION");
            // The payload extras are copied into the intent; the show path reads the tag, title,
            // text and optional launch class from them.
            intent.putExtras(notificationPayload);
            WakefulBroadcastReceiver.startWakefulService(context, intent);
        } catch (Exception ex) {
            Logger.e("GzbNotificationService", "can not start action push notification:" + ex);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                switch (intent.getAction()) {
                    case "com.renlelia.gzb.service.action.PUSH_NOTIFICATION":
                        handlePushIntent(intent);
                        break;
                    case "com.renlelia.gzb.service.action.CANCEL":
                        cancelFromIntent(intent);
                        break;
                }
            } catch (Exception e) {
                Logger.e("GzbNotificationService", "onHandleIntent " + e);
            } finally {
                // completeWakefulIntent runs in finally so the wake lock taken by
                // startWakefulService is released even when handling throws.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }

    /**
     * 显示推送通知栏
     */
    private void showPushNotification(final Bundle notificationBundle) {
        GzbAlertUtil.avoidRunHighFrequency(new Runnable() {
            @Override
            public void run() {
                final String packageName = getApplicationContext().getPackageName();
                Intent notificationIntent;
                // Without a launch class extra the notification opens the app's launch activity in
                // a new, cleared task; with one it targets that class in this package with no
                // added flags.
                if (TextUtils.isEmpty(notificationBundle.getString("com.renlelia.gzb.service.extra.LAUNCH_CLASS_NAME", ""))) {
                    notificationIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    notificationIntent = new Intent();
                    notificationIntent.setClassName(packageName, notificationBundle.getString("com.renlelia.gzb.service.extra.LAUNCH_CLASS_NAME", ""));
                }
                notificationIntent.putExtra("push_type", "push_notification");
                buildAndNotify(notificationBundle, notificationIntent);
            }
        }, notificationBundle.getString("com.renlelia.gzb.service.extra.NOTIFICATION_TAG", ""), GzbAlertUtil.DEFAULT_DELAY_MILLIS, GzbAlertUtil.DEFAULT_DELAY_MILLIS);
    }

    /**
     * 构建并显示通知
     */
    private void buildAndNotify(Bundle bundle, Intent intent) {
        // Casting the millisecond clock to int keeps its low 32 bits, so the code may be negative,
        // but it still differs between notifications posted at different milliseconds.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0); //此处注意requestCode ，在多个通知弹出时，不能为一个值
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Missing title and text fall back to "User" and "Content"; the ticker repeats the text.
        builder.setSmallIcon(getSmallIconRes())
                .setContentTitle(bundle.getString("com.renlelia.gzb.service.extra.CHAT_WITH_NAME", "User"))
                .setContentText(bundle.getCharSequence("com.renlelia.gzb.service.extra.LAST_MESSAGE_CONTENT", "Content"))
                .setTicker(bundle.getCharSequence("com.renlelia.gzb.service.extra.LAST_MESSAGE_CONTENT", "Content"))
                .setLargeIcon(getLargeIconBitmap())
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE);

        // An empty vibration pattern and a null sound keep the notification silent and still; the
        // LED blinks green, 300 ms on and 100 ms off.
        builder.setVibrate(new long[0]);
        builder.setSound(null);

        builder.setLights(0xFF00FF00, 300, 100);
        // This public version replaces the content on a secure lock screen under
        // VISIBILITY_PRIVATE, showing only the provider or app title and the fixed private text
        // added by handlePushIntent, not the sender or message.
        NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(this);

        // 私有化 通知
        publicBuilder.setSmallIcon(getSmallIconRes())
                .setContentTitle(getContentTitle())
                .setContentText(bundle.getString("com.renlelia.gzb.service.extra.NOTIFICATION_PRIVATE_TEXT", ""))
                .setLargeIcon(getLargeIconBitmap());

        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicBuilder.build());

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification builderNotification = builder.build();
        // Posting under the bundle's tag (empty when absent) and the fixed id is what lets a
        // tagged cancel later remove just this notification.
        notificationManager.notify(bundle.getString("com.renlelia.gzb.service.extra.NOTIFICATION_TAG", ""), remindNotificationId, builderNotification);
    }

    /**
     * Sends no tag, so cancelFromIntent calls cancelAll and removes every notification this app
     * has posted, not only message ones; start failures are silently ignored.
     */
    public static void cancelNotification(Context context) {
        try {
            Intent intent = new Intent(context, GzbNotificationService.class);
            intent.setAction("com.renlelia.gzb.service.action.CANCEL");
            intent.putExtra("com.renlelia.gzb.service.extra.CANCEL_WHICH_NOTIFICATION_ID", remindNotificationId.intValue());
            WakefulBroadcastReceiver.startWakefulService(context, intent);
        } catch (Exception ex) {
        }
    }

    /**
     * With a non-empty tag only the notification posted under that tag and remindNotificationId is
     * cancelled; a null or empty tag still cancels all.
     */
    public static void cancelNotificationByTag(Context context, String tag) {
        try {
            Intent intent = new Intent(context, GzbNotificationService.class);
            intent.setAction("com.renlelia.gzb.service.action.CANCEL");
            intent.putExtra("com.renlelia.gzb.service.extra.CANCEL_WHICH_NOTIFICATION_ID", remindNotificationId.intValue());
            intent.putExtra("com.renlelia.gzb.service.extra.NOTIFICATION_TAG", tag);
            WakefulBroadcastReceiver.startWakefulService(context, intent);
        } catch (Exception ex) {
        }
    }

    /**
     * 取消通知
     */
    private final void cancelFromIntent(final Intent intent) {
        final String tag = intent.getStringExtra("com.renlelia.gzb.service.extra.NOTIFICATION_TAG");
        // Cancelling passes 0 for both delays, where showing passes
        // GzbAlertUtil.DEFAULT_DELAY_MILLIS for both.
        GzbAlertUtil.avoidRunHighFrequency(new Runnable() {
            @Override
            public void run() {
                // The id extra defaults to -1, so an intent without it is only logged; beyond this
                // check the value is unused, since cancel always uses remindNotificationId.
                if (intent.getIntExtra("com.renlelia.gzb.service.extra.CANCEL_WHICH_NOTIFICATION_ID", -1) > 0) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (TextUtils.isEmpty(tag)) {
                        manager.cancelAll();
                    } else {
                        manager.cancel(tag, remindNotificationId);
                    }
                } else {
                    Logger.e("GzbNotificationService", "notificationId < 0");
                }
            }
        }, tag, 0, 0);
    }

    private void handlePushIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // The private text is added to the same bundle before showing, so buildAndNotify can read
        // it for the public version.
        bundle.putCharSequence("com.renlelia.gzb.service.extra.NOTIFICATION_PRIVATE_TEXT", getApplicationContext().getString(R.string.notification_private_text));
        showPushNotification(bundle);
    }

    private int getSmallIconRes() {
        int iconId = 0;
        if (notifyProvider != null) {
            iconId = notifyProvider.getSmallIcon();
        }
        // An id of 0 means no provider or no provider icon, so a built-in icon is used, chosen by
        // whether the API level is at least 21.
        if (iconId == 0) {
            if (SdkVersion.isAtLeastApi21()) {
                iconId = R.drawable.gzb_notification_small_icon_t;
            } else {
                iconId = R.drawable.gzb_notification_small_icon_n;
            }
        }
        return iconId;
    }

    private Bitmap getLargeIconBitmap() {
        int iconId = 0;
        if (notifyProvider != null) {
            iconId = notifyProvider.getLargeIcon();
        }
        if (iconId == 0) {
            // The bitmap is decoded afresh on each call, and buildAndNotify calls this twice per
            // notification.
            return BitmapFactory.decodeResource(getResources(), R.drawable.gzb_app_icon);
        }
        return BitmapFactory.decodeResource(getResources(), iconId);
    }

    private String getContentTitle() {
        String contentTitle = getResources().getString(R.string.app_name);
        // The provider's title wins only when non-empty; otherwise the app name is used.
        if (notifyProvider != null && !TextUtils.isEmpty(notifyProvider.getContentTitle())) {
            return notifyProvider.getContentTitle();
        }
        return contentTitle;
    }
}
