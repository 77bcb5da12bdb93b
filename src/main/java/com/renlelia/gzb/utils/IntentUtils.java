package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;

import java.io.File;

/**
 * Builds the intents that open the app's screens (chat, name card, call, web view) and the
 * system ones (browser, SMS, camera, gallery, accessibility settings), with the extras that each
 * screen reads. Intents for the app's own screens get FLAG_ACTIVITY_NEW_TASK when they are started
 * from a context that is not an activity.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    private static Intent forScreen(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens a conversation; the chat reads it from the "conversation" extra.
     */
    public static Intent openChat(Context context, Class<?> cls, Conversation conversation) {
        Intent intent = forScreen(context, cls);
        intent.putExtra("conversation", conversation);
        return intent;
    }

    /**
     * Opens a conversation positioned at one message ("message_id" extra).
     */
    public static Intent openChat(Context context, Class<?> cls, String messageId, Conversation conversation) {
        Intent intent = openChat(context, cls, conversation);
        intent.putExtra("message_id", messageId);
        return intent;
    }

    /**
     * Opens a name card; the card reads the user from the "user_id" extra.
     */
    public static Intent openVCard(Context context, Class<?> cls, String userId) {
        Intent intent = forScreen(context, cls);
        intent.putExtra("user_id", userId);
        return intent;
    }

    /**
     * Opens the colleague name card of a user.
     */
    public static Intent openVCard(Context context, String userId) {
        return openVCard(context, NameCardActivity.class, userId);
    }

    /**
     * Opens the call screen.
     *
     * @param callType   1 for an incoming call, 2 for a call being made or in progress
     * @param callNumber the other side ("CallNumber" extra)
     * @param action     what the call screen is to do, such as "make_call_action"
     */
    public static Intent openCall(Context context, Class<?> cls, int callType, CallNumber callNumber, String action) {
        Intent intent = forScreen(context, cls);
        intent.putExtra("call_type", callType);
        intent.putExtra("CallNumber", callNumber);
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        return intent;
    }

    /**
     * Opens a web view screen; its settings travel in the "web_bundle" extra.
     */
    public static Intent openWebView(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = forScreen(context, cls);
        intent.putExtra("web_bundle", bundle);
        return intent;
    }

    /**
     * Opens a link in the system browser (or whichever app handles it).
     */
    public static Intent openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? "" : url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens the SMS app with the number and text filled in.
     */
    public static Intent sendSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        intent.putExtra("sms_body", body == null ? "" : body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Asks the camera app for a photo written to the given file.
     */
    public static Intent photoCapture(File output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        return intent;
    }

    /**
     * Asks the gallery for one image.
     */
    public static Intent pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * Opens the system accessibility settings.
     */
    public static Intent openAccessibility() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Whether accessibility is on and one of this app's accessibility services is enabled.
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        int enabled = 0;
        try {
            enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
        if (enabled != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        String prefix = context.getPackageName() + "/";
        while (splitter.hasNext()) {
            if (splitter.next().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
