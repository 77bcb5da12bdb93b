/*
 * Exposes native operations to pages in a WebView through a JS bridge whose methods take a params
 * object and a completion handler, and reply with JSON strings. Each bridge method first asks the
 * attached IJsApiHandler for its host Activity or Fragment. With neither, it falls to
 * performTargetApi. Otherwise it launches screens, pickers, downloads, location or permission
 * requests. Long-running flows keep their completion handler in a field and finish it later, so
 * the host must route onActivityResult into handleActivityResult, bar-button presses into
 * handleGoBack/handleClose and menu taps into MenuItem.sendResult. attachHandler must run before
 * use, since it registers for upload events and starts the worker looper, and detach undoes both.
 */
package com.renlelia.gzb.browser;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickGroupTreeDataSource;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.exception.AesException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.http.progress.builder.ProgressClientBuilder;
import com.syvitec.sdk.http.progress.listener.IProgressListener;
import com.syvitec.sdk.http.progress.listener.impl.UIProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.AesBase64Cipher;
import com.syvitec.sdk.utils.VersionUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.upload.UploadVideoUtils;
import com.syvitec.sdk.utils.upload.VideoParcel;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.utils.BytesUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.SdkVersionUtils;
import com.syvitec.utils.StringUtils2;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.UriUtils;
import com.syvitec.utils.UrlUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.model.web.JSONGroup;
import com.renlelia.gzb.model.web.JSONGroupChildren;
import com.renlelia.gzb.model.web.JSONGroupTree;
import com.renlelia.gzb.model.web.JSONSelectedSession;
import com.renlelia.gzb.model.web.JSONWebUser;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.activity.ImagePagerBrowserActivity;
import com.renlelia.gzb.ui.activity.LoginInputActivity;
import com.renlelia.gzb.ui.activity.PlayVideoActivity;
import com.renlelia.gzb.ui.activity.RecommendActivity;
import com.renlelia.gzb.ui.activity.RecordVideoActivity;
import com.renlelia.gzb.ui.activity.ScannerActivity;
import com.renlelia.gzb.ui.dialog.DateTimePickerDialog;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.NavigationUtils;
import com.renlelia.gzb.utils.PhoneUtil;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.localization.StringResLocalizationUtils;
import com.renlelia.gzb.utils.operation.StartActivityUtils;
import com.joker.api.wrapper.Wrapper;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.util.MD5;

public class WebAppBridge {

    private final String logTag = getClass().getSimpleName();
    /**
     * Host view provider. It is null before attachHandler and after detach. Every bridge method
     * reads it afresh, and posted runnables check it again, because JS calls and posted work can
     * arrive after detach.
     */
    private IJsApiHandler handler;
    /**
     * Handler of the private looper thread started in attachHandler. It is assigned on that new
     * thread, so it may still be null right after attach; openDialog checks it before posting its
     * delayed task.
     */
    private Handler workerHandler;
    /**
     * Completion handler shared by openContact, scanQRCode and chooseImg. Each call overwrites it,
     * so only the most recent of these calls is answered from handleActivityResult or the image
     * pipeline.
     */
    private com.dsbridge.CompletionHandler<String> pendingCallback;
    /**
     * Answered by LocationReceiver on the second fix it sees, then cleared so later fixes wait for
     * a new getLocation call.
     */
    private com.dsbridge.CompletionHandler<String> locationCallback;

    /**
     * Maps the button id "close" or "goback" to the setBar callback that asked to be told about
     * that button. setBar fills it, handleGoBack/handleClose read it and reset empties it.
     */
    private Map<String, com.dsbridge.CompletionHandler<String>> barButtonCallbacks = new HashMap<>();
    /**
     * Page-defined menu entries by id. It is a concurrent map because addMenuItem/removeMenuItem
     * write it from bridge calls while the host reads it through getMenuItems.
     */
    private Map<String, MenuItem> menuItems = new ConcurrentHashMap<>();

    /**
     * Url stored by setBar for the host to read through getGobackUrl; reset sets it to an empty
     * string.
     */
    private String gobackUrl;

    /**
     * Page-defined menu entry created by addMenuItem. The host shows getTitle, and calls
     * sendResult when the entry is tapped, which answers the page through the callback kept here.
     */
    public class MenuItem {

        private String id;
        private String title;
        private com.dsbridge.CompletionHandler<String> callback;

        public MenuItem(String id, String title, com.dsbridge.CompletionHandler<String> callback) {
            this.id = id;
            this.title = title;
            this.callback = callback;
        }

        public String getTitle() {
            return title;
        }

        public String getId() {
            return id;
        }

        /**
         * Answers the addMenuItem call that created this item with result true. It can run once
         * per tap, so the same callback may be completed several times.
         */
        public void sendResult() {
            if (callback != null) {
                JSONObject result = new JSONObject(true);
                result.put("result", "true");
                callback.complete(result.toJSONString());
            }
        }
    }

    /**
     * Posts work to the UI thread. Bridge methods are invoked on a WebView background thread, and
     * changes to views and dialogs must happen on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    //拍照输出文件的Uri
    private Uri cameraImageUri = null;

    //转发onReceiveValue()给WebView，多文件
    private ValueCallback<Uri[]> multiUploadCallback;
    //转发onReceiveValue()给WebView，单文件
    private ValueCallback<Uri> uploadCallback;

    /**
     * Arguments of the last chooseImg call. They are kept so handleGalleryImage and compressImage
     * can read maxSizeKb, quality, targetType and target after the picker returns.
     */
    private Map<String, String> chooseImgParams;
    /**
     * Answered when the session picker started by selectSession returns with request code 1005, on
     * both OK and cancel.
     */
    private com.dsbridge.CompletionHandler<String> sessionPickCallback;
    /**
     * Answered by onEvent when the upload of a video recorded for rpc video.upload reports back,
     * or from handleActivityResult when the recorder returns a failure reason.
     */
    private com.dsbridge.CompletionHandler<String> recordVideoCallback;

    //定位相关
    private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
    /**
     * Coordinate type names for the location option; coordType below defaults to coordTypeBd09ll.
     */
    public static String coordTypeGcj02 = "gcjo2";
    public static String coordTypeBd09ll = "bd09ll";
    public static String coordTypeBd09 = "bd09";
    private String coordType = coordTypeBd09ll;
    /**
     * Scan span in milliseconds given to setScanSpan, so fixes repeat about once a second while
     * the client runs.
     */
    private int locationSpan = 1000;
    /**
     * Passed to setIsNeedAddress, so it decides whether fixes carry an address string; GPS itself
     * is always switched on by setOpenGps(true) in startLocation.
     */
    private boolean openGps = true;
    public LocationClient locationClient;
    public LocationReceiver locationReceiver;
    /**
     * Set from the "watch" argument of getLocation. When false, the client is stopped and dropped
     * after the first fix that is delivered.
     */
    private boolean watchLocation = false;

    /**
     * JSON-RPC id of the pending video.upload request, echoed in the reply. onEvent ignores events
     * while it is empty.
     */
    private String recordVideoRequestId = null;

    /**
     * Single-Uri file chooser callback set by the host. It is used in the pre-Lollipop branch of
     * request code 1004 and cleared after it receives one value.
     */
    public void setUploadCallback(ValueCallback<Uri> uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    /**
     * Multi-Uri file chooser callback set by the host. It is used on Lollipop and above for
     * request code 1004 and cleared after it receives one value.
     */
    public void setMultiUploadCallback(ValueCallback<Uri[]> multiUploadCallback) {
        this.multiUploadCallback = multiUploadCallback;
    }

    /**
     * Must be called before the page uses the bridge. It registers this object for the VideoParcel
     * events handled by onEvent and starts a thread that owns the looper behind workerHandler.
     */
    public void attachHandler(IJsApiHandler handler) {
        this.handler = handler;
        EventBus.getDefault().register(this);

        // The thread prepares a looper, creates workerHandler bound to it and then blocks in loop
        // until detach quits that looper.
        new Thread() {
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                workerHandler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Stops a running location client, quits the worker looper and unregisters from the event bus.
     * The bridge object stays callable, but every host-dependent method then sees a null handler
     * and falls to performTargetApi or returns.
     */
    public void detach() {
        handler = null;

        if (locationClient != null) {
            locationClient.stop();
        }
        if (workerHandler != null) {
            workerHandler.getLooper().quit();
            workerHandler = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Clears page-scoped state (menu items, goback url and bar-button callbacks) so a newly loaded
     * page does not inherit what the previous page set.
     */
    public void reset() {
        menuItems.clear();
        gobackUrl = "";

        barButtonCallbacks.clear();
    }

    public String getGobackUrl() {
        return gobackUrl;
    }

    /**
     * Dials the "callNumber" argument on the UI thread. A number containing "*93" anywhere opens
     * CallActivity with mode 2 and the "conf_fix_action" action. Otherwise, when the contact
     * module reports a voice gateway, CallMenuUtils handles the call, and failing that PhoneUtil
     * places a phone call. An empty number or a missing host does nothing, and the callback is not
     * completed on any path.
     */
    @JavascriptInterface
    public void makeCallToNumber(final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = null;
                Fragment fragment = null;
                if (handler != null) {
                    activity = handler.activity();
                    fragment = handler.fragment();
                }

                if (activity == null && fragment == null) {
                    return;
                }

                Map<String, String> args = parseParams(params);
                String callNumber = args.get("callNumber");
                if (TextUtils.isEmpty(callNumber)) {
                    return;
                }
                CallNumber cn = new CallNumber();
                cn.setCallNumber(callNumber);
                cn.setShowMode(ShowMode.SHOW);
                // For example "8001*93" and "*93123" both take this branch, since contains matches
                // the sequence at any position.
                if (callNumber.contains("*93")) {
                    if (activity != null) {
                        activity.startActivity(IntentUtils.openCall(activity, CallActivity.class,
                                2, cn, "conf_fix_action"));
                    } else {
                        fragment.startActivity(IntentUtils.openCall(fragment.getContext(), CallActivity.class,
                                2, cn, "conf_fix_action"));
                    }
                } else if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                    // A fragment host falls back to the fragment's Activity, which can be null
                    // once the fragment is detached; then nothing is dialed.
                    Activity actualContext = (activity != null) ? activity : fragment.getActivity();
                    if (actualContext != null) {
                        CallMenuUtils.callPhoneNumber(actualContext, cn, null);
                    }
                } else {
                    Activity actualContext = (activity != null) ? activity : fragment.getActivity();
                    if (actualContext != null) {
                        PhoneUtil.callPhone(actualContext, callNumber);
                    }
                }
            }
        });
    }

    /**
     * Opens an SMS composer for "callNumber" with "body" as the text, started on the UI thread
     * from whichever host is present. A missing SMS app only prints the exception, and the
     * callback is not completed on any path here.
     */
    @JavascriptInterface
    public void sendSmsToNumber(final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> args = parseParams(params);
                if (handler != null) {
                    Activity activity = handler.activity();
                    Fragment fragment = handler.fragment();

                    try {
                        if (activity != null) {
                            activity.startActivity(IntentUtils.sendSms(activity, args.get("callNumber"), args.get("body")));
                        } else if (fragment != null) {
                            fragment.startActivity(IntentUtils.sendSms(fragment.getContext(), args.get("callNumber"), args.get("body")));
                        } else {
                            performTargetApi("sendSmsToNumber", params, callback);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts the camera with request code 1004, the same code the WebView file chooser uses. The
     * photo therefore reaches the uploadCallback/multiUploadCallback set by the host rather than
     * this callback.
     */
    @JavascriptInterface
    public void openCamera(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openCamera", params, callback);
            return;
        }

        // Cleared first so a stale Uri from an earlier capture is never used. createCameraIntent
        // then stores the new target file's Uri, which handleActivityResult falls back to when the
        // camera returns no data.
        cameraImageUri = null;
        if (activity != null) {
            activity.startActivityForResult(createCameraIntent(), 1004);
        } else {
            fragment.startActivityForResult(createCameraIntent(), 1004);
        }
    }

    /**
     * Opens the image gallery with request code 1004. cameraImageUri stays null, so
     * handleActivityResult delivers only the Uri the gallery returns.
     */
    @JavascriptInterface
    public void openAlbum(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openAlbum", params, callback);
            return;
        }

        cameraImageUri = null;
        if (activity != null) {
            activity.startActivityForResult(createGalleryIntent(), 1004);
        } else {
            fragment.startActivityForResult(createGalleryIntent(), 1004);
        }
    }

    /**
     * Plays the video at the "url" argument in PlayVideoActivity; no reply is sent.
     */
    @JavascriptInterface
    public void openVideo(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openVideo", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);
        if (activity != null) {
            PlayVideoActivity.startActivity2(activity, args.get("url"), false);
        } else if (fragment.getActivity() != null){
            PlayVideoActivity.startActivity2(fragment.getActivity(), args.get("url"), false);
        }
    }

    /**
     * Downloads the file at "url" with a progress dialog, then asks the system to view it. The
     * file lands in the temp directory under the MD5 hex of the url, so asking for the same url
     * again rewrites the same file. The callback gets result true once the view intent has been
     * tried, or errCode 702 when the download fails.
     */
    @JavascriptInterface
    public void openFile(Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openFile", params, callback);
            return;
        }

        // Weak references let the listeners below run after the page has closed without keeping
        // the host alive. Each listener resolves the activity again when it fires.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final WeakReference<Fragment> fragmentRef = new WeakReference<>(fragment);

        Map<String, String> args = parseParams(params);
        Application application = null;
        if (activity != null) {
            application = activity.getApplication();
        } else if (fragment.getActivity() != null){
            application = fragment.getActivity().getApplication();
        }
        // The application context is used for strings and for starting the viewer, so launching
        // the viewer does not depend on the host still being alive.
        final Application appContext = application;

        String url = args.get("url");
        final File file = new File(PATHConstant.TEMP_FILES_PATH, MD5.hex(url));
        // A one-slot array lets the anonymous listeners share the dialog created in onStart.
        final ProgressDialog[] dialogHolder = new ProgressDialog[1];
        downloadFile(url, file,
            new UIProgressListener() {
                @Override
                public void onStart(long startPoint, long contentLength, boolean done) {
                    Activity activity = activityRef.get();
                    if (activity == null && fragmentRef.get() != null) {
                        activity = fragmentRef.get().getActivity();
                    }

                    if (activity != null && appContext != null) {
                        String content = String.format(appContext.getResources().getString(R.string.downloading_file), 0);
                        dialogHolder[0] = new ProgressDialog(activity);
                        dialogHolder[0].setTitle(appContext.getResources().getString(R.string.tip));
                        dialogHolder[0].setProgressStyle( ProgressDialog.STYLE_SPINNER );
                        dialogHolder[0].setMessage(content);
                        dialogHolder[0].setIndeterminate(false);
                        dialogHolder[0].setCancelable(false);
                        dialogHolder[0].setCanceledOnTouchOutside(false);
                        dialogHolder[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                        // Showing a dialog on a finishing Activity fails, so the dialog is shown
                        // only while the host is still alive.
                        if (!activity.isFinishing()) {
                            dialogHolder[0].show();
                        }
                    }
                }

                @Override
                public void onProgress(long currentBytes, long contentLength, boolean done) {
                    if (appContext != null) {
                        // For example, 512 of 2048 bytes gives 0.25 × 100 = 25, which fills the
                        // downloading_file string as 25.
                        int percent = (int) (currentBytes / (double) contentLength * 100.0);
                        String content = String.format(appContext.getResources().getString(R.string.downloading_file), percent);
                        dialogHolder[0].setMessage(content);
                    }
                }

                @Override
                public void onFinish(long currentBytes, long contentLength, boolean done) {
                    // done is reported by the progress listener once the whole body has been read.
                    if (done) {
                        dialogHolder[0].dismiss();
                    }
                }
            },
            new okhttp3.Callback()
            {
                // Called for network errors, and also by downloadFile for non-2xx status codes and
                // write failures. The dialog is dismissed on the UI thread and the page gets
                // errCode 702.
                public void onFailure(Call call, IOException e)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogHolder[0] != null) {
                                dialogHolder[0].dismiss();
                            }
                        }
                    });
                    JSONObject result = new JSONObject(true);
                    result.put("result", "false");
                    result.put("errCode", "702");
                    result.put("errMsg", "文件下载失败");
                    callback.complete(result.toJSONString());
                }

                // downloadFile calls this only after the body has been written in full to file, so
                // the view intent points at a complete file.
                public void onResponse(final Call call, final Response response)
                {
                    // The mime type is read here, before posting, while the response is still at
                    // hand on this thread.
                    final String mimeType = resolveMimeType(response);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogHolder[0] != null) {
                                dialogHolder[0].dismiss();
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), mimeType);
                            // NEW_TASK is required because the intent is started from an
                            // Application context rather than an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (appContext != null) {
                                try {
                                    appContext.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Logger.w(logTag, "no activity to view file:" + e);
                                }
                            }

                            JSONObject result = new JSONObject(true);
                            result.put("result", "true");
                            callback.complete(result.toJSONString());
                        }
                    });
                }

                @NonNull
                private String resolveMimeType(Response response)
                {
                    List<String> types = response.headers("Content-Type");
                    if ((types == null) || (types.isEmpty())) return "*/*";
                    StringBuilder sb = new StringBuilder();
                    for (String type : types)
                    {
                        if (TextUtils.isEmpty(type)) continue;
                        sb.append(type).append(';');
                    }
                    if (!TextUtils.isEmpty(sb)) {
                        return sb.substring(0, sb.length() - 1).trim().toLowerCase();
                    }
                    return "*/*";
                }
            }
        );
    }

    /**
     * Asks the host to leave the web app on the UI thread. handler is checked again inside the
     * runnable because the bridge may be detached before it runs. No reply is sent.
     */
    @JavascriptInterface
    public void exitWebApp(Object params, final com.dsbridge.CompletionHandler<String> callback) {
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.exitWebApp();
                    }
                }
            });
        } else {
            performTargetApi("exitWebApp", params, callback);
        }
    }

    /**
     * Shows or hides the host bar. A flag of "true" in any case gives VISIBLE; anything else, or a
     * missing flag, gives GONE.
     */
    @JavascriptInterface
    public void showBar(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Map<String, String> args = parseParams(params);
        final boolean flag = Boolean.valueOf(args.get("flag"));
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.showBar(flag ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } else {
            performTargetApi("showBar", params, callback);
        }
    }

    /**
     * Parses the "color" argument with Color.parseColor, which accepts forms like "#RRGGBB" or
     * "#AARRGGBB" and named colors, before switching to the UI thread.
     */
    @JavascriptInterface
    public void setBarColor(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Map<String, String> args = parseParams(params);
        final int color = Color.parseColor(args.get("color"));
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.setBarColor(color);
                    }
                }
            });
        } else {
            performTargetApi("setBarColor", params, callback);
        }
    }

    /**
     * Sets the host title to the "title" argument on the UI thread; a missing title is passed on
     * as null.
     */
    @JavascriptInterface
    public void setWebTitle(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Map<String, String> args = parseParams(params);
        final String title = args.get("title");
        if (handler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.setWebTitle(title);
                    }
                }
            });
        } else {
            performTargetApi("setWebTitle", params, callback);
        }
    }

    /**
     * mainbar and mainbarRe only reach performTargetApi, which logs the name.
     */
    @JavascriptInterface
    public void mainbar(Object params, com.dsbridge.CompletionHandler<String> callback) {
        performTargetApi("mainbar", params, callback);
    }

    @JavascriptInterface
    public void mainbarRe(Object params, com.dsbridge.CompletionHandler<String> callback) {
        performTargetApi("mainbarRe", params, callback);
    }

    /**
     * Opens the member picker. The "items" JSON rebuilds the shared pick group tree, sorted at
     * each level. Type "single" opens a one-pick picker (mode 1, request 1000) with an empty pick
     * list. Any other type opens a multi-pick picker (mode 2, request 1001) preloaded with the
     * "user" list. handleActivityResult later builds the answer from the pick list and sends it to
     * pendingCallback.
     */
    @JavascriptInterface
    public void openContact(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Map<String, String> args = parseParams(params);
        Fragment fragment = null;
        Activity activity = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openContact", params, callback);
            return;
        }

        pendingCallback = callback;
        String user = args.get("user");
        String type = args.get("type");
        String tenementId = args.get("tenementId");
        String limitString = args.get("limit");
        int limit;
        // A missing limit means no limit, and -1 is also mapped to Integer.MAX_VALUE when the
        // intent is built below.
        if (TextUtils.isEmpty(limitString)) {
            limit = Integer.MAX_VALUE;
        } else {
            limit = Integer.valueOf(limitString);
        }
        String unSelectString = args.get("unselect");
        // unselect defaults to true and is passed to every preselected PickContact.
        boolean unselect = true;
        if (!TextUtils.isEmpty(unSelectString)) {
            unselect = Boolean.parseBoolean(unSelectString);
        }
        Logger.d(logTag, "type " + type + " " +
                "tenementId " + tenementId + " " +
                "limit " + limit);
        String items = args.get("items");
        // The group tree data source is shared module state. It is cleared even when no items are
        // given, which drops trees left over from an earlier picker.
        GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().clear();
        if (!TextUtils.isEmpty(items)) {
            List<JSONGroupTree> groupTrees = JSON.parseObject(items,
                    new TypeReference<List<JSONGroupTree>>() {});
            if (!CollectionUtils.isEmpty(groupTrees)) {
                for (JSONGroupTree groupTree : groupTrees) {
                    PickGroupTreeDataSource.GroupTree pickGroupTree = new PickGroupTreeDataSource.GroupTree(
                            groupTree.getId(), groupTree.getName(), groupTree.getOrder());
                    GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().addGroupTree(pickGroupTree);
                    for (JSONGroup group : groupTree.getGroupList()) {
                        PickGroupTreeDataSource.Group pickGroup = new PickGroupTreeDataSource.Group(
                                group.getId(), group.getName(), group.getOrder());
                        pickGroupTree.addGroup(pickGroup);
                        for (JSONGroupChildren children : group.getChildrenList()) {
                            PickGroupTreeDataSource.Children pickChildren = new PickGroupTreeDataSource.Children(
                                    children.getId(), children.getName(), children.getOrder());
                            pickGroup.addChild(pickChildren);
                        }
                        // Children are sorted within each group, then groups within each tree,
                        // then the trees themselves, so all three levels are ordered before the
                        // picker reads them.
                        pickGroup.sort();
                    }
                    pickGroupTree.sort();
                }
                GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().sort();
            }
        }
        Fragment fragmentReference = fragment;
        Activity activityReference = activity;
        if (type != null && type.equals("single")) {
            GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
            if (activityReference != null) {
                activityReference.startActivityForResult( PickMemberUtils.openPickMemberFromWeb(activityReference,
                        activityReference.getString(R.string.room_pick_session_participator), tenementId, 1, limit == -1 ? Integer.MAX_VALUE : limit), 1000);
            } else if (fragmentReference.getContext() != null) {
                fragmentReference.startActivityForResult( PickMemberUtils.openPickMemberFromWeb(fragmentReference.getContext(),
                        fragmentReference.getContext().getString(R.string.room_pick_session_participator), tenementId, 1, limit == -1 ? Integer.MAX_VALUE : limit), 1000);
            }
        } else {
            // When "user" is missing, the parse yields nothing and the picker opens with no
            // preselected contacts.
            List<JSONWebUser> selectedUsers = JSON.parseObject(user,
                    new TypeReference<ArrayList<JSONWebUser>>() {});
            GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
            if (!CollectionUtils.isEmpty(selectedUsers)) {
                for (JSONWebUser jsonWebUser : selectedUsers) {
                    GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(jsonWebUser.getId(), unselect));
                }
            }

            if (activityReference != null) {
                activityReference.startActivityForResult( PickMemberUtils.openPickMemberFromWeb(activityReference,
                        activityReference.getString(R.string.room_pick_session_participator), tenementId, 2, limit == -1 ? Integer.MAX_VALUE : limit), 1001);
            } else if (fragmentReference.getContext() != null){
                fragmentReference.startActivityForResult( PickMemberUtils.openPickMemberFromWeb(fragmentReference.getContext(),
                        fragmentReference.getContext().getString(R.string.room_pick_session_participator), tenementId, 2, limit == -1 ? Integer.MAX_VALUE : limit), 1001);
            }
        }
    }

    /**
     * Opens the contact card for the "id" argument. An empty id does nothing, and no reply is
     * sent.
     */
    @JavascriptInterface
    public void openContactItem(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openContactItem", params, callback);
            return;
        }

        final Map<String, String> args = parseParams(params);
        if (!TextUtils.isEmpty(args.get("id"))) {
            if (activity != null) {
                activity.startActivity(IntentUtils.openVCard(activity, args.get("id")));
            } else if (fragment.getContext() != null){
                fragment.startActivity(IntentUtils.openVCard(fragment.getContext(), args.get("id")));
            }
        }
    }

    /**
     * Shows a date/time picker. Type "time" uses mode 1, "date" mode 2 and anything else mode 4;
     * format and default are passed straight to DateTimePickerDialog. Only the confirm button
     * completes the callback, with the string DateTimePickerDialog.getPickDate returns. Cancel
     * closes the dialog without a reply.
     */
    @JavascriptInterface
    public void openDate(final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Context context = null;
        Fragment fragment = null;
        if (handler != null) {
            context = handler.activity();
            fragment = handler.fragment();
        }

        if (context == null && fragment == null) {
            performTargetApi("openDate", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);
        String format = args.get("format");
        String type = args.get("type");
        String defaultTime = args.get("default");

        android.content.Context fragmentContext = context;
        if (fragmentContext == null) {
            if (fragment.getContext() != null) {
                fragmentContext = fragment.getContext();
            }
        }
        if (fragmentContext != null) {
            DateTimePickerDialog dialogFragment;
            if (type.equals("time")) {
                dialogFragment = new DateTimePickerDialog(fragmentContext, 1,
                        format, defaultTime);
            } else if (type.equals("date")) {
                dialogFragment = new DateTimePickerDialog(fragmentContext, 2,
                        format, defaultTime);
            } else {
                dialogFragment = new DateTimePickerDialog(fragmentContext, 4,
                        format, defaultTime);
            }
            dialogFragment.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogFragment.setBackButton(fragmentContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogFragment.setConfirmButton(fragmentContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String output = DateTimePickerDialog.getPickDate();
                    Logger.d(logTag, "open date " + output);
                    callback.complete(output);
                }
            });
            dialogFragment.show();
        }
    }

    /**
     * Opens a url after GzbIMClient.mServerAddr.replaceUrlDomain has rewritten its domain. A
     * missing or empty showMode becomes "outer". Any value containing "outer" opens the system
     * browser; other values open AppWebViewActivity with web_url and show_mode in the bundle.
     */
    @JavascriptInterface
    public void openUrl(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openUrl", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);
        String url = GzbIMClient.mServerAddr.replaceUrlDomain(args.get("url"));
        String showMode = args.get("showMode");
        showMode = TextUtils.isEmpty(showMode) ? "outer" : showMode;

        if (showMode.contains("outer")) {
            if (activity != null) {
                activity.startActivity(IntentUtils.openLink(url));
            } else {
                fragment.startActivity(IntentUtils.openLink(url));
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("web_url", url);
            bundle.putString("show_mode", showMode);
            if (activity != null) {
                activity.startActivity(IntentUtils.openWebView(activity, AppWebViewActivity.class, bundle));
            } else if (fragment.getContext() != null){
                fragment.startActivity(IntentUtils.openWebView(fragment.getContext(), AppWebViewActivity.class, bundle));
            }
        }
    }

    /**
     * Opens a mail composer with a mailto: Uri for the "email" argument. When no mail app exists,
     * a cannot_sendmail toast is shown instead.
     */
    @JavascriptInterface
    public void openMail(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openMail", params, callback);
            return;
        }

        try {
            Map<String, String> args = parseParams(params);
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:" + args.get("email")));
            if (activity != null) {
                activity.startActivity(i);
            } else {
                fragment.startActivity(i);
            }
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            if (activity != null) {
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.cannot_sendmail)
                        , Toast.LENGTH_SHORT).show();
            } else if (fragment.getContext() != null){
                Toast.makeText(fragment.getContext(),
                        fragment.getContext().getResources().getString(R.string.cannot_sendmail)
                        , Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a chat session. Type 1 is a chat room, 2 a private contact, 3 a public account and 4 a
     * visitor. Each case rebuilds the GzbId with that type and checks that it exists before
     * opening, showing session_not_exist otherwise. A non-empty messageId opens the chat at that
     * message.
     */
    @JavascriptInterface
    public void openDialog(final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Activity hostActivity = null;
        Fragment fragment = null;
        if (handler != null) {
            hostActivity = handler.activity();
            fragment = handler.fragment();
            // For a fragment host, activity is the fragment's Activity, used for toasts and the
            // delayed task. hostActivity stays null so the check below still counts the fragment
            // as a host.
            if (hostActivity == null && fragment != null) {
                activity = fragment.getActivity();
            } else {
                activity = hostActivity;
            }
        }

        if (hostActivity == null && fragment == null) {
            performTargetApi("openDialog", params, callback);
            return;
        }

        final Map<String, String> args = parseParams(params);
        final WeakReference<Activity> activityRef = new WeakReference<>(hostActivity);
        final WeakReference<Fragment> fragmentRef = new WeakReference<>(fragment);
        // type must be numeric. Values other than 1 to 4 skip every existence check and open the
        // id as a chat room.
        final int type = Integer.valueOf(args.get("type"));
        final String message = args.get("messageId");
        GzbId tempId = new GzbId(args.get("id"), GzbIdType.CHATROOM);
        switch (type) {
            case 1:
                tempId = new GzbId(args.get("id"), GzbIdType.CHATROOM);
                // A missing room is looked up once more 500 ms later on the worker looper. The
                // method returns here either way, and OpenChatRoomTask then opens the chat or
                // shows the toast.
                if (GzbIMClient.getInstance().chatRoomModule().getChatRoomById(tempId) == null) {
                    if (activity != null && workerHandler != null) {
                        //新加入的会话可能还没有信息，延迟后再查一次
                        workerHandler.postDelayed(new OpenChatRoomTask(message, tempId, activity), 500);
                    }
                    return;
                }
                break;
            case 2:
                tempId = new GzbId(args.get("id"), GzbIdType.PRIVATE);
                if (VcardHelper.getVcardByUserId(tempId) == null && activity != null) {
                    ToastUtils.showToast(activity, R.string.session_not_exist, Toast.LENGTH_SHORT);
                    return;
                }
                break;
            case 3:
                tempId = new GzbId(args.get("id"), GzbIdType.PUBLIC);
                if (GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(tempId) == null && activity != null) {
                    ToastUtils.showToast(activity, R.string.session_not_exist, Toast.LENGTH_SHORT);
                    return;
                }
                break;
            case 4:
                tempId = new GzbId(args.get("id"), GzbIdType.VISITOR);
                if (VcardHelper.getVcardByUserId(tempId) == null && activity != null) {
                    ToastUtils.showToast(activity, R.string.session_not_exist, Toast.LENGTH_SHORT);
                    return;
                }
                break;
        }

        // Prefers the host Activity, then the fragment's Context, and otherwise keeps the
        // fragment's Activity already held in activity.
        android.content.Context context = activity;
        if (activityRef.get() != null) {
            context = activityRef.get();
        } else if (fragmentRef.get() != null && fragmentRef.get().getContext() != null) {
            context = fragmentRef.get().getContext();
        }
        if (context != null) {
            if (!TextUtils.isEmpty(message)) {
                StartActivityUtils.startChatActivityWithMessage(tempId, message, context, true);
            } else {
                StartActivityUtils.startChatActivity(tempId, context, true);
            }
        }
    }

    /**
     * When the GPS provider is off, opens the system location settings so the user can turn it on.
     * Nothing is sent back.
     */
    @JavascriptInterface
	public void setGps(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("setGps", params, callback);
            return;
        }

        Context context = null;
        if (activity != null) {
            context = activity.getApplicationContext();
        } else if (fragment.getContext() != null) {
            context = fragment.getContext();
        }
        if (context != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null  && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (activity != null) {
                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    fragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        }
    }

    /**
     * Starts location updates and answers through locationCallback from LocationReceiver. The
     * "watch" argument, read as a boolean, keeps the client running after the answer. With fine
     * location already granted it starts at once. Otherwise it asks through Permissions4M with
     * request code 203, starts only once the permission is granted, and shows a denial dialog if
     * it is refused.
     */
    @JavascriptInterface
    public void getLocation(Object params, com.dsbridge.CompletionHandler<String> callback) {
	    Fragment fragment = null;
	    Activity activity = null;
	    if (handler != null) {
	        activity = handler.activity();
	        fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
	        performTargetApi("getLocation", params, callback);
	        return;
        }

        // Stored before the permission check so that a fix arriving after a later grant still has
        // a callback to answer.
        locationCallback = callback;
        try {
            Map<String, String> args = parseParams(params);
            String watch = args.get("watch");
            watchLocation = Boolean.valueOf(watch);
        } catch (Exception e) {
            // NO ACTION REQUIRED
        }

        Context context = null;
        if (activity != null) {
	        context = activity;
        } else if (fragment.getContext() != null) {
            context = fragment.getContext();
        }
        if (context == null) {
	        return;
        }

        // checkSelfPermission works with any Context, so fragment hosts are checked through the
        // fragment's Context; only the request itself needs an Activity.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocation(context);
        } else {
            final WeakReference<Activity> activityRef = new WeakReference<>(activity);
            final WeakReference<Fragment> fragmentRef = new WeakReference<>(fragment);

	        Activity actualActivity = (activity != null) ? activity : fragment.getActivity();
	        if (actualActivity != null) {
	            // The custom rationale listener below asks again through requestOnRationale with
	            // the same permission and request code.
	            com.joker.api.Permissions4M.get(actualActivity)
						.requestForce(true)
						.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION })
						.requestCodes(new int[] { 203 })
						.requestListener(new com.joker.api.wrapper.Wrapper.PermissionRequestListener() {
							@Override
							public void permissionGranted(int requestCode) {
							    if (activityRef.get() != null) {
							        startLocation(activityRef.get());
                                } else {
                                    Fragment fragment = fragmentRef.get();
                                    if (fragment != null && fragment.getContext() != null) {
                                        startLocation(fragment.getContext());
                                    }
                                }
							}

							@Override
							public void permissionDenied(int requestCode) {
                                if (activityRef.get() != null) {
                                    GzbDialogUtils.showPermissionsDeniedDialog(
                                            activityRef.get(),
                                            activityRef.get().getString(R.string.permission_location_dialog_content),
                                            null,
                                            null
                                    );
                                } else {
                                    Fragment fragment = fragmentRef.get();
                                    if (fragment != null && fragment.getContext() != null) {
                                        GzbDialogUtils.showPermissionsDeniedDialog(
                                                fragment.getContext(),
                                                fragment.getContext().getString(R.string.permission_location_dialog_content),
                                                null,
                                                null
                                        );
                                    }
                                }
							}

							@Override
							public void permissionRationale(int requestCode) {

							}
						})
						.requestCustomRationaleListener(new com.joker.api.wrapper.Wrapper.PermissionCustomRationaleListener() {
							@Override
							public void permissionCustomRationale(int requestCode) {
								Activity activity = null;
                                if (activityRef.get() != null) {
                                    activity = activityRef.get();
                                } else {
                                    Fragment fragment = fragmentRef.get();
                                    if (fragment != null && fragment.getActivity() != null) {
                                        activity = fragment.getActivity();
                                    }
                                }

                                if (activity != null) {
                                    com.joker.api.Permissions4M.get(activity)
											.requestOnRationale()
											.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
											.requestCodes(new int[]{requestCode})
											.request();
                                }
							}
						})
						.request();
            }
        }
	}

    /**
     * Reports the platform, the app version and the names in JsApiWhitelist.apiWhitelist as a
     * one-element JSON array. The version is left out when no Context can be found.
     */
    @JavascriptInterface
    public void apiList(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("apiList", params, callback);
            return;
        }

        JSONArray output = new JSONArray();
        JSONObject obj = new JSONObject(true);

        obj.put("plat", "Android");
        Context context = activity;
        if (context == null) {
            if (fragment.getContext() != null) {
                context = fragment.getContext();
            }
        }
        if (context != null) {
            obj.put("version", VersionUtils.getAppVersionName(context));
        }

        JSONArray apilist = new JSONArray();
        for (String name : JsApiWhitelist.apiWhitelist) {
            apilist.add(name);
        }

        obj.put("apilist", apilist);
        output.add(obj);
        callback.complete(output.toString());
    }

    /**
     * Ignores its arguments and answers with result true and the current time, formatted by
     * DateTimeUtils.dateMinuteFormat, in a one-element array.
     */
    @JavascriptInterface
    public void webLog(Object params, com.dsbridge.CompletionHandler<String> callback) {
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject(true);
        object.put("result", "true");
        object.put("time", DateTimeUtils.dateMinuteFormat.get().format(new Date()));
        array.add(object);
        callback.complete(array.toString());
    }

    /**
     * Configures the host bar for the page. Ids in the "onlyCallBack" array register this same
     * callback for the close and goback buttons, so a later press is answered through
     * handleClose/handleGoBack with its buttonId. hideMoreBtn "true" hides the more button.
     * "gobackUrl" is stored only when non-empty. The "left" array decides which of the close and
     * back buttons are visible.
     */
    @JavascriptInterface
    public void setBar(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("setBar", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);

        List<String> callbacks = JSON.parseObject(args.get("onlyCallBack"), new TypeReference<List<String>>() { });
        // Cleared even when onlyCallBack is missing, so a setBar call without it stops the page
        // from intercepting either button.
        barButtonCallbacks.clear();

        if (null != callbacks) {
            if (callbacks.contains("close")) {
                barButtonCallbacks.put("close", callback);
            }

            if (callbacks.contains("goback")) {
                barButtonCallbacks.put("goback", callback);
            }
        }

        final String hideMoreBtn = args.get("hideMoreBtn");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    if ("true".equals(hideMoreBtn)) {
                        handler.setMoreButtonVisible(View.GONE);
                    } else {
                        handler.setMoreButtonVisible(View.VISIBLE);
                    }
                }
            }
        });

        final String right = args.get("right");
        if (!TextUtils.isEmpty(right)) {
        }

        final String url = args.get("gobackUrl");
        if (!TextUtils.isEmpty(url)) {
            gobackUrl = url;
        }

        final List<String> leftBtns = JSON.parseObject(args.get("left"), new TypeReference<List<String>>(){});
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    // A missing or empty "left" array hides both buttons. For example, ["goback"]
                    // shows only the back button.
                    if (leftBtns != null && !leftBtns.isEmpty()) {
                        if (leftBtns.contains("close")) {
                            handler.setCloseButtonVisible(View.VISIBLE);
                        } else {
                            handler.setCloseButtonVisible(View.GONE);
                        }

                        if (leftBtns.contains("goback")) {
                            handler.setBackButtonVisible(View.VISIBLE);
                        } else {
                            handler.setBackButtonVisible(View.GONE);
                        }
                    } else {
                        handler.setCloseButtonVisible(View.GONE);
                        handler.setBackButtonVisible(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Starts ScannerActivity with the server address pairs. With needResult true it uses request
     * code 1002, and the scan_result extra later goes to pendingCallback as "content". Otherwise
     * the scanner runs on its own and nothing is sent back.
     */
    @JavascriptInterface
    public void scanQRCode(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("scanQRCode", params, callback);
            return;
        }

        pendingCallback = callback;
        Map<String, String> args = parseParams(params);
        boolean needResult = Boolean.parseBoolean(args.get("needResult"));

        Context context = null;
        if (activity != null) {
            context = activity;
        } else if (fragment.getContext() != null) {
            context = fragment.getContext();
        }
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ScannerActivity.class);
        ArrayList addrPairList = (ArrayList) GzbIMClient.mServerAddr.getAddrPairList();
        intent.putCharSequenceArrayListExtra("addr_pair", addrPairList);
        if (needResult) {
            intent.putExtra("needResult", true);
            if (activity != null) {
                activity.startActivityForResult(intent, 1002);
            } else {
                fragment.startActivityForResult(intent, 1002);
            }
        } else {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                fragment.startActivity(intent);
            }
        }
    }

    /**
     * Opens the web app registered under the "id" argument after replacing the server domain in
     * its url; an unknown id does nothing. A url containing "#chat_redirect" first fetches the
     * "client.oauth.userIdentify" system property and substitutes it with
     * UrlUtils.replaceChatRedirect, using the plain url if the fetch fails. The INNER show mode
     * uses AppWebViewActivity; any other mode uses the system browser.
     */
    @JavascriptInterface
    public void openWebApp(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("openWebApp", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final WeakReference<Fragment> fragmentRef = new WeakReference<>(fragment);

        final AppAgent appAgent = GzbIMClient.getInstance().appAgentModule().getAppAgentBy(new GzbId(args.get("id"), GzbIdType.WEB_APP));
        if (appAgent == null) {
            return;
        }
        // 把全局域名替换
        final String url = GzbIMClient.mServerAddr.replaceUrlDomain(appAgent.getUrl());
        if (url.contains("#chat_redirect")) {
            // The result can arrive after this method has returned, so both paths resolve the host
            // again through the weak references.
            GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult() {
                @Override
                public void onError(Object data) {
                    openWithoutIdentify((GzbErrorCode) data);
                }

                @Override
                public void onSuccess(Object data) {
                    openWithIdentify((String) data);
                }

                public void openWithIdentify(String data) {
                    Activity activity = activityRef.get();
                    if (activity == null) {
                        Fragment fragment = fragmentRef.get();
                        if (fragment != null && fragment.getActivity() != null) {
                            activity = fragment.getActivity();
                        }
                    }

                    if (activity != null) {
                        if (appAgent.getShowMode() == AppAgent.ShowMode.INNER) {
                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", UrlUtils.replaceChatRedirect(url, data));
                            activity.startActivity(IntentUtils.openWebView(activity, AppWebViewActivity.class, bundle));
                        } else {
                            try {
                                activity.startActivity(IntentUtils.openLink(UrlUtils.replaceChatRedirect(url, data)));
                            } catch (android.content.ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                public void openWithoutIdentify(GzbErrorCode error) {
                    Activity activity = activityRef.get();
                    if (activity == null) {
                        Fragment fragment = fragmentRef.get();
                        if (fragment != null && fragment.getActivity() != null) {
                            activity = fragment.getActivity();
                        }
                    }

                    if (activity != null) {
                        if (appAgent.getShowMode() == AppAgent.ShowMode.INNER) {
                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", url);
                            activity.startActivity(IntentUtils.openWebView(activity, AppWebViewActivity.class, bundle));
                        } else {
                            try {
                                activity.startActivity(IntentUtils.openLink(url));
                            } catch (android.content.ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else {
            if (appAgent.getShowMode() == AppAgent.ShowMode.INNER) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", url);
                if (activity != null) {
                    activity.startActivity(IntentUtils.openWebView(activity, AppWebViewActivity.class, bundle));
                } else if (fragment.getContext() != null) {
                    fragment.startActivity(IntentUtils.openWebView(fragment.getContext(), AppWebViewActivity.class, bundle));
                }
            } else {
                try {
                    if (activity != null) {
                        activity.startActivity(IntentUtils.openLink(url));
                    } else {
                        fragment.startActivity(IntentUtils.openLink(url));
                    }
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens RecommendActivity from the host; no reply is sent.
     */
    @JavascriptInterface
    public void shareTo(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity != null) {
            activity.startActivity(new Intent(activity, RecommendActivity.class));
        } else if (fragment != null && fragment.getContext() != null){
            fragment.startActivity(new Intent(fragment.getContext(), RecommendActivity.class));
        } else {
            performTargetApi("shareTo", params, callback);
        }
    }

    /**
     * Lets the user pick or shoot an image and answers with it as a base64 data url. actionType
     * "gallery" opens the gallery at once. "camera" and the default first need the camera
     * permission (code 200), then open either the camera or a gallery chooser that also offers the
     * camera. Every route uses request code 1003, and handleActivityResult hands the result to
     * handleGalleryImage with the arguments kept in chooseImgParams.
     */
    @JavascriptInterface
	public void chooseImg(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("chooseImg", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);
        chooseImgParams = args;
        pendingCallback = callback;

        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final WeakReference<Fragment> fragmentRef = new WeakReference<>(fragment);

        // A missing actionType becomes "default", which offers both gallery and camera.
        String actionType = args.get("actionType") == null ? "default" : args.get("actionType");
        if (actionType.equals("gallery")) {
            Intent imageChooserIntent = Intent.createChooser(createGalleryIntent(), "Image Chooser");
            if (activity != null) {
                activity.startActivityForResult(imageChooserIntent, 1003);
            } else {
                fragment.startActivityForResult(imageChooserIntent, 1003);
            }
        } else {
            Activity actualActivity = activity;
            if (actualActivity == null && fragment != null) {
                if (fragment.getActivity() != null) {
                    actualActivity = fragment.getActivity();
                }
            }
            if (actualActivity != null) {
                final String finalActionType = actionType;
                com.joker.api.Permissions4M.get(actualActivity)
                        .requestForce(true)
                        .requestPermissions(new String[]{Manifest.permission.CAMERA})
                        .requestCodes(new int[]{200})
                        .requestListener(new com.joker.api.wrapper.Wrapper.PermissionRequestListener() {
                            @Override
                            public void permissionGranted(int requestCode) {
                                if (finalActionType.equals("camera")) {
                                    // createCameraIntent sets cameraImageUri as it builds the
                                    // intent. That is how the result handler finds the photo when
                                    // the camera returns no data.
                                    Intent chooser = Intent.createChooser(createCameraIntent(), "Image Chooser");
                                    if (activityRef.get() != null) {
                                        activityRef.get().startActivityForResult(chooser, 1003);
                                    } else if (fragmentRef.get() != null) {
                                        fragmentRef.get().startActivityForResult(chooser, 1003);
                                    }
                                } else {
                                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                    i.addCategory(Intent.CATEGORY_OPENABLE);
                                    i.setType("image/*");
                                    Intent chooser = Intent.createChooser(createGalleryIntent(), "Image Chooser");
                                    // The camera intent is added as an extra choice. Building it
                                    // also sets cameraImageUri, so either source can be resolved
                                    // for code 1003.
                                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{createCameraIntent()});
                                    if (activityRef.get() != null) {
                                        activityRef.get().startActivityForResult(chooser, 1003);
                                    } else if (fragmentRef.get() != null) {
                                        fragmentRef.get().startActivityForResult(chooser, 1003);
                                    }
                                }
                            }

                            @Override
                            public void permissionDenied(int requestCode) {
                                if (activityRef.get() != null) {
                                    GzbDialogUtils.showPermissionsDeniedDialog(
                                            activityRef.get(),
                                            activityRef.get().getString(R.string.permission_camera_dialog_content),
                                            null,
                                            null
                                    );
                                } else {
                                    Fragment fragment = fragmentRef.get();
                                    if (fragment != null && fragment.getActivity() != null) {
                                        GzbDialogUtils.showPermissionsDeniedDialog(
                                                fragment.getActivity(),
                                                fragment.getActivity().getString(R.string.permission_camera_dialog_content),
                                                null,
                                                null
                                        );
                                    }
                                }
                            }

                            @Override
                            public void permissionRationale(int requestCode) {

                            }
                        })
                        .requestCustomRationaleListener(new com.joker.api.wrapper.Wrapper.PermissionCustomRationaleListener() {
                            @Override
                            public void permissionCustomRationale(int requestCode) {
                                if (activityRef.get() != null) {
                                    com.joker.api.Permissions4M.get(activityRef.get())
                                            .requestOnRationale()
                                            .requestPermissions(new String[]{Manifest.permission.CAMERA})
                                            .requestCodes(new int[]{requestCode})
                                            .request();
                                } else {
                                    Fragment fragment = fragmentRef.get();
                                    if (fragment != null && fragment.getActivity() != null) {
                                        com.joker.api.Permissions4M.get(fragment.getActivity())
                                                .requestOnRationale()
                                                .requestPermissions(new String[] { Manifest.permission.CAMERA })
                                                .requestCodes(new int[] { requestCode })
                                                .request();
                                    }
                                }
                            }
                        })
                        .request();
            }
        }
    }

    /**
     * Opens the session picker with request code 1005 and answers through sessionPickCallback with
     * the chosen users, chat rooms, public accounts, local contacts and visitors. The arguments
     * set the title, single or multiple choice, the tenements to show, a limit, the allowed
     * session types as a bit mask, an optional group tree and the preselected sessions.
     */
    @JavascriptInterface
    public void selectSession(Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("selectSession", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        Context context = null;
        if (activity != null) {
            context = activity;
        } else if (fragment.getContext() != null) {
            context = fragment.getContext();
        }
        if (context != null) {
            boolean multipleChoose = false;
            try {
                multipleChoose = Boolean.valueOf(args.get("multiple"));
            } catch (Exception e) {
                // NO ACTION REQUIRED
            }
            // multiple "true" selects mode 2; anything else selects mode 1.
            int type = (multipleChoose) ? 2 : 1;
            String title = args.get("title");

            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.room_pick_session_participator);
            }

            String tenementId = args.get("tenementId");
            String tenementIds = args.get("tenementIds");
            List<String> tenementIdsList = new ArrayList<>();
            // The "tenementIds" JSON array takes precedence over a single "tenementId".
            if (!TextUtils.isEmpty(tenementIds)) {
                tenementIdsList = JSON.parseArray(tenementIds, String.class);
            } else if (!TextUtils.isEmpty(tenementId)) {
                tenementIdsList.add(tenementId);
            }
            String limitString = args.get("limit");
            int limit;
            if (TextUtils.isEmpty(limitString)) {
                limit = Integer.MAX_VALUE;
            } else {
                limit = Integer.valueOf(limitString);
            }
            String unSelectString = args.get("unselect");
            boolean unselect = true;
            if (!TextUtils.isEmpty(unSelectString)) {
                unselect = Boolean.parseBoolean(unSelectString);
            }
            // 可选会话类型的位标记
            int sessionType = 0;
            String sessionTypes = args.get("sessionType");
            if (!TextUtils.isEmpty(sessionTypes)) {
                List<String> sessionTypeList = JSON.parseArray(sessionTypes, String.class);
                if (!CollectionUtils.isEmpty(sessionTypeList)) {
                    // A "user" entry together with tenements restricts the picker to mask 1 and
                    // keeps the tenement list. Otherwise the tenement list is cleared and each
                    // allowed type adds its bits.
                    if(sessionTypeList.contains("user") && !CollectionUtils.isEmpty(tenementIdsList)) {
                        sessionType = 1;
                    } else {
                        tenementIdsList.clear();
                        // For example, ["user","chatroom"] with the friend and top items visible
                        // gives 0x21|2|4|8 = 0x2F; if the top item is hidden it gives 0x27. A
                        // personal item that is not configured counts as visible.
                        for (String allowPickSession : sessionTypeList) {
                            if (allowPickSession.equals("user")) {
                                sessionType |= 0x21;
                                ContactExtraInfo.PersonalItem item = UIConfig.getInstance(context).getPersonalItem("friend");
                                if (item != null ? item.getVisible() : true) {
                                    sessionType |= 2;
                                }
                            } else if (allowPickSession.equals("chatroom")) {
                                sessionType |= 4;
                                ContactExtraInfo.PersonalItem item = UIConfig.getInstance(context).getPersonalItem("top");
                                if (item != null ? item.getVisible() : true) {
                                    sessionType |= 8;
                                }
                            } else if (allowPickSession.equals("publicAccount")) {
                                ContactExtraInfo.PersonalItem item = UIConfig.getInstance(context).getPersonalItem("publicAccount");
                                if (item != null ? item.getVisible() : true) {
                                    sessionType |= 0x40;
                                }
                            } else if (allowPickSession.equals("localContact")) {
                                ContactExtraInfo.PersonalItem item = UIConfig.getInstance(context).getPersonalItem("localContact");
                                if (item != null ? item.getVisible() : true) {
                                    sessionType |= 0x10;
                                }
                            } else if (allowPickSession.equals("visitor")) {
                                sessionType |= 0x80;
                            }
                        }
                    }
                }
            }

            String items = args.get("items");
            GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().clear();
            if (!TextUtils.isEmpty(items)) {
                List<JSONGroupTree> groupTrees = JSON.parseObject(items,
                        new TypeReference<List<JSONGroupTree>>() {});
                if (!CollectionUtils.isEmpty(groupTrees)) {
                    for (JSONGroupTree groupTree : groupTrees) {
                        PickGroupTreeDataSource.GroupTree pickGroupTree = new PickGroupTreeDataSource.GroupTree(
                                groupTree.getId(), groupTree.getName(), groupTree.getOrder());
                        GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().addGroupTree(pickGroupTree);
                        for (JSONGroup group : groupTree.getGroupList()) {
                            PickGroupTreeDataSource.Group pickGroup = new PickGroupTreeDataSource.Group(
                                    group.getId(), group.getName(), group.getOrder());
                            pickGroupTree.addGroup(pickGroup);
                            for (JSONGroupChildren children : group.getChildrenList()) {
                                PickGroupTreeDataSource.Children pickChildren = new PickGroupTreeDataSource.Children(
                                        children.getId(), children.getName(), children.getOrder());
                                pickGroup.addChild(pickChildren);
                            }
                            pickGroup.sort();
                        }
                        pickGroupTree.sort();
                    }
                    GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().sort();
                    // The group-tree bit is added only when at least one tree was parsed; for
                    // example 0x2F becomes 0x12F.
                    sessionType |= 0x100;
                }
            }

            // Preselected sessions are added to the cleared pick list by type, each carrying the
            // unselect flag. Unknown types are skipped.
            String selectedArrayString = args.get("selected");
            List<JSONSelectedSession> selectedSessions = JSON.parseObject(selectedArrayString,
                    new TypeReference<ArrayList<JSONSelectedSession>>() {});
            if (!CollectionUtils.isEmpty(selectedSessions)) {
                for (JSONSelectedSession jsonSelectedSession : selectedSessions) {
                    if (jsonSelectedSession.getSessionType().equals("user")) {
                        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(jsonSelectedSession.getSessionId(), unselect));
                    } else if (jsonSelectedSession.getSessionType().equals("chatroom")) {
                        GzbIMClient.getInstance().contactModule().getPickList().add(new PickChatRoom(jsonSelectedSession.getSessionId(), jsonSelectedSession.getName(), unselect));
                    } else if (jsonSelectedSession.getSessionType().equals("publicAccount")) {
                        GzbIMClient.getInstance().contactModule().getPickList().add(new PickPublicAccount(jsonSelectedSession.getSessionId(), jsonSelectedSession.getName()
                                , jsonSelectedSession.getIcon(), unselect));
                    } else if (jsonSelectedSession.getSessionType().equals("localContact")) {
                        GzbIMClient.getInstance().contactModule().getPickList().add(new PickLocalContact(jsonSelectedSession.getSessionId(), jsonSelectedSession.getSessionId()
                                , new VcardItem(jsonSelectedSession.getSessionId(), 2), unselect));
                    } else if (jsonSelectedSession.getSessionType().equals("visitor")) {
                        GzbIMClient.getInstance().contactModule().getPickList().add(new PickVisitorAccount(jsonSelectedSession.getSessionId(), jsonSelectedSession.getName(), unselect));
                    }
                }
            }

            sessionPickCallback = callback;
            if (activity != null) {
                activity.startActivityForResult(PickMemberUtils.openPickMemberForJs(context, title, tenementIdsList, sessionType, type, limit), 1005);
            } else {
                fragment.startActivityForResult(PickMemberUtils.openPickMemberForJs(context, title, tenementIdsList, sessionType, type, limit), 1005);
            }
        }
    }

    /**
     * Answers with the current locale written with '-' instead of '_', so "zh_CN" becomes "zh-CN".
     * An empty locale string also yields "zh-CN".
     */
    @JavascriptInterface
    public void getLanguage(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("getLanguage", params, callback);
            return;
        }

        Context context = activity;
        if (context == null) {
            if (fragment.getContext() != null) {
                context = fragment.getContext();
            }
        }

        if (context != null) {
            final JSONObject object = new JSONObject(true);
            object.put("result", "true");
            String language = StringResLocalizationUtils.getCurrentLocale(context).toString();
            language = TextUtils.isEmpty(language) ? "zh-CN" : language.replace('_', '-');
            object.put("language", language);

            final com.dsbridge.CompletionHandler<String> finalCallback = callback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalCallback.complete(object.toJSONString());
                }
            });
        }
    }

    /**
     * Shows or hides one of the host's built-in menu entries: refresh, share, copyLink or
     * openWithBrowser. An entry is visible when "visible" is exactly "true". A missing id or
     * visible answers errCode 402. An unknown id changes nothing but still answers true and
     * triggers a menu recount.
     */
    @JavascriptInterface
    public void setNativeMenuItem(Object params, final com.dsbridge.CompletionHandler<String> callback) {
        if (handler != null) {
            Map<String, String> args = parseParams(params);

            final String id = args.get("id");
            String textVisible = args.get("visible");
            JSONObject result = new JSONObject(true);
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(textVisible)) {
                result.put("result", "false");
                result.put("errCode", "402");
                result.put("errMsg", "参数错误");
                callback.complete(result.toJSONString());
            } else {
                if (id.equals("refresh")) {
                    // The show calls run directly on the bridge thread, while the recount below is
                    // posted to the UI thread.
                    handler.showRefreshMenuItem(textVisible.equals("true"));
                } else if (id.equals("share")) {
                    handler.showShareMenuItem(textVisible.equals("true"));
                } else if (id.equals("copyLink")) {
                    handler.showCopyUrlMenuItem(textVisible.equals("true"));
                } else if (id.equals("openWithBrowser")) {
                    handler.showOpenWidthBrowserMenuItem(textVisible.equals("true"));
                }

                //菜单项数量变化
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onCountOfMenuItemChange();
                        }
                    }
                });
                result.put("result", "true");
                callback.complete(result.toJSONString());
            }
        } else {
            performTargetApi("setNativeMenuItem", params, callback);
        }
    }

    /**
     * Removes page menu items by the ids in the "ids" JSON array; unknown ids are ignored. A
     * missing array answers errCode 402. The host is told to recount its menu in both cases.
     */
    @JavascriptInterface
    public void removeMenuItem(Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Map<String, String> args = parseParams(params);

        List<String> ids = null;
        String idString = args.get("ids");
        if (!TextUtils.isEmpty(idString)) {
            ids = JSON.parseObject(idString, new TypeReference<List<String>>() {});
        }

        JSONObject result = new JSONObject(true);
        if (ids == null) {
            result.put("result", "false");
            result.put("errCode", "402");
            result.put("errMsg", "参数错误");
            callback.complete(result.toJSONString());
        } else {
            for (String id : ids) {
                menuItems.remove(id);
            }
            result.put("result", "true");
            callback.complete(result.toJSONString());
        }

        //菜单项数量变化
        if (handler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onCountOfMenuItemChange();
                    }
                }
            });

        }
    }

    /**
     * Adds or replaces the page menu item with this id. The callback is not answered now: it is
     * kept in the MenuItem and completed by sendResult each time the item is tapped. A missing id
     * or title answers errCode 402 at once.
     */
    @JavascriptInterface
    public void addMenuItem(Object params, com.dsbridge.CompletionHandler<String> callback) {
        Map<String, String> args = parseParams(params);

        String id = args.get("id");
        String title = args.get("title");
        JSONObject result = new JSONObject(true);
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(title)) {
            result.put("result", "false");
            result.put("errCode", "402");
            result.put("errMsg", "参数错误");
            callback.complete(result.toJSONString());
        } else {
            menuItems.put(id, new MenuItem(id, title,callback));
            //菜单项数量变化
            if (handler != null)
            {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onCountOfMenuItemChange();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens ImagePagerBrowserActivity on the urls in the "url" JSON array, starting at "index". A
     * missing or non-numeric index falls back to 0, and a missing array answers errCode 402.
     */
    @JavascriptInterface
    public void previewImg(final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        Fragment fragment = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("previewImg", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);
        int index = 0;
        try {
            index = Integer.valueOf(args.get("index"));
        } catch (Exception e) {
            Logger.w(logTag, "can not conver index:" + e);
        }

        String urls = args.get("url");
        ArrayList<String> imageUrls = null;
        if (!TextUtils.isEmpty(urls)) {
            imageUrls = JSON.parseObject(urls, new TypeReference<ArrayList<String>>() {});
        }
        JSONObject result = new JSONObject(true);
        if (imageUrls == null) {
            result.put("result", "false");
            result.put("errCode", "402");
            result.put("errMsg", "参数错误");
            callback.complete(result.toJSONString());
        } else {
            Context context = activity;
            if (context == null) {
                if (fragment.getContext() != null) {
                    context = fragment.getContext();
                }
            }
            if (context != null) {
                ImagePagerBrowserActivity.showUrlImages(context, imageUrls, index);

                result.put("result", "true");
                callback.complete(result.toJSONString());
            }
        }
    }

    /**
     * Shows a menu of navigation apps between the "from" and "to" points, each a JSON object with
     * longitude, latitude and address. A missing point is passed as 0,0 with an empty address. Any
     * parse error ends the method silently, and nothing is sent back.
     */
    @JavascriptInterface
    public void geoNavigate(final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Fragment fragment = null;
        Activity activity = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            performTargetApi("geoNavigate", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);

        try {
            Map<String, String> fromMap = JSON.parseObject(args.get("from"), new TypeReference<Map<String, String>>() {});
            double fromLng = 0;
            double fromLat = 0;
            String fromAddress = "";
            if (fromMap != null) {
                fromLng = Double.valueOf(fromMap.get("longitude"));
                fromLat = Double.valueOf(fromMap.get("latitude"));
                fromAddress = fromMap.get("address");
            }
            Map<String, String> toMap = JSON.parseObject(args.get("to"), new TypeReference<Map<String, String>>() {});
            double toLng = 0;
            double toLat = 0;
            String toAddress = "";
            if (toMap != null) {
                toLng = Double.valueOf(toMap.get("longitude"));
                toLat = Double.valueOf(toMap.get("latitude"));
                toAddress = toMap.get("address");
            }

            Activity actualActivity = (activity != null) ? activity : fragment.getActivity();
            if (actualActivity != null) {
                NavigationUtils.showNavigationSelectorMenu(actualActivity, fromLng, fromLat, fromAddress, toLng, toLat, toAddress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles JSON-RPC 2.0 style requests. Every reply carries "jsonrpc":"2.0" and echoes "id"
     * when one is given. An Activity host is required, since the bind methods finish or redirect
     * it. A missing method or unparsable params answers error 402.
     */
    @JavascriptInterface
    public void rpc(final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Activity activity = null;
        if (handler != null) {
            activity = handler.activity();
        }

        if (activity == null) {
            performTargetApi("rpc", params, callback);
            return;
        }

        Map<String, String> args = parseParams(params);

        String id = args.get("id");
        String method = args.get("method");
        Map<String, String> paramsMap = JSON.parseObject(args.get("params"), new TypeReference<Map<String, String>>() {});
        boolean result = false;
        if (paramsMap != null) {
            // success matters only to the bind methods; any value other than "true" in any case
            // counts as false.
            if (paramsMap.containsKey("success")) {
                result = Boolean.parseBoolean(paramsMap.get("success"));
            }
        }
        final JSONObject object = new JSONObject(true);
        object.put("jsonrpc", "2.0");
        if (id != null) {
            object.put("id", id);
        }
        if (TextUtils.isEmpty(method) || (paramsMap == null)) {
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("code", "402");
            errorMap.put("message", "参数错误");
            object.put("error", errorMap);
            callback.complete(object.toJSONString());
        } else {
            if ("video.upload".equals(method)) {
                if (paramsMap.containsKey("maxLength") && paramsMap.containsKey("minLength")) {
                    try {
                        float maxLength = Float.valueOf(paramsMap.get("maxLength"));
                        float minLength = Float.valueOf(paramsMap.get("minLength"));
                        // The bounds must satisfy 3 ≤ minLength ≤ maxLength ≤ 900. For example,
                        // 5.4 and 30.6 pass and are rounded to 5 and 31 before recording.
                        if (minLength > maxLength || minLength < 3 || maxLength > 900) {
                            Map<String, String> errorMap = new HashMap<>();
                            errorMap.put("code", "400");
                            errorMap.put("message", "parameter error");
                            object.put("error", errorMap);
                            callback.complete(object.toJSONString());
                        } else {
                            int maxVideoLength = Math.round(maxLength);
                            int minVideoLength = Math.round(minLength);
                            recordVideo(callback, id, maxVideoLength, minVideoLength);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.d(logTag, "jsApi take record video convert maxLength or minLength to int value failed");
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put("code", "400");
                        errorMap.put("message", "parameter error");
                        object.put("error", errorMap);
                        callback.complete(object.toJSONString());
                    }
                }
            } else if ("notification.deviceBind".equals(method)) {
                // On success the reply is sent first. The client_bind string from the host
                // intent's web_bundle is then returned to the caller as RESULT_OK, and the host
                // finishes. On failure the host simply finishes.
                if (result) {
                    object.put("result", "true");
                    callback.complete(object.toJSONString());
                    Intent intent = new Intent(activity, LoginInputActivity.class);

                    //登录参数从Intent的Bundle中取
                    intent.putExtra("client_bind",
                            activity.getIntent().getBundleExtra("web_bundle").getString("client_bind",""));
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else {
                    activity.finish();
                }
            } else if ("notification.mobileBind".equals(method)) {
                // Success finishes the host; failure restarts the login screen on a cleared task.
                if (result) {
                    activity.finish();
                } else {
                    goBackToLogin(activity);
                }
            } else if ("sso.getIdentifyGrant".equals(method)) {
                final Activity currentActivity = activity;
                // Fetches the user identify property, then answers on the UI thread with corpCode,
                // corpName, the inner and outer server addresses and the identify value, encrypted
                // with a key from getAesKey. A failed fetch answers error 615.
                GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult() {
                    @Override
                    public void onError(Object data) {
                        sendIdentifyError((GzbErrorCode) data);
                    }

                    @Override
                    public void onSuccess(Object data) {
                        final String userIdentify = (String) data;
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject identify = new JSONObject();

                                identify.put("corpCode", SharePreHelper.getIdentifyCodeFromPreference(currentActivity));
                                identify.put("corpName", SharePreHelper.getCompanyNameFromPreference(currentActivity));
                                identify.put("serverAddrInner", SharePreHelper.getHttpsInnerIp(currentActivity) + ":" + SharePreHelper.getHttpsInnerPort(currentActivity));
                                identify.put("serverAddrOuter", SharePreHelper.getHttpsOuterIp(currentActivity) + ":" + SharePreHelper.getHttpsOutPort(currentActivity));
                                identify.put("userIdentify", userIdentify);

                                // The 16-character device-derived key is turned into a string by
                                // BytesUtils.encode. That same string is the encryption key and is
                                // placed in the reply as encodingAesKey.
                                String aesKey = BytesUtils.encode(getAesKey().getBytes());

                                try {
                                    String encrypt = AesBase64Cipher.encrypt(identify.toJSONString(), aesKey);
                                    JSONObject data = new JSONObject();
                                    JSONObject aesData = new JSONObject();
                                    aesData.put("encrypt", encrypt);
                                    data.put("encodingAesKey", aesKey);
                                    data.put("data", aesData);
                                    object.put("result", data);
                                    callback.complete(object.toJSONString());
                                } catch (AesException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    public void sendIdentifyError(GzbErrorCode data) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject error = new JSONObject();
                                error.put("code", "615");
                                error.put("message", currentActivity.getResources().getString(R.string.account_password_incorrect));
                                object.put("error", error);
                                callback.complete(object.toJSONString());
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Starts RecordVideoActivity (request 777) limited to the given durations, video only. A
     * fragment host supplies its Activity for the intent, but the fragment starts it so the result
     * returns to the fragment. Below Lollipop the page gets error 406. During an ongoing SIP call
     * a toast is shown and no reply is sent. The callback and id are stored only after the
     * recorder is launched.
     */
    private void recordVideo(final com.dsbridge.CompletionHandler<String> callback, String recordVideoRequestId, int maxVideoLength, int minVideoLength) {
        Activity activity = handler.activity();
        Fragment fragment = handler.fragment();
        if (activity == null && fragment == null) {
            return;
        }

        if (fragment != null) {
            activity = fragment.getActivity();
        }

        if (activity != null) {
            if (!SdkVersionUtils.isLollipopOrAbove()) {
                JSONObject object = new JSONObject(true);
                object.put("jsonrpc", "2.0");
                if (!TextUtils.isEmpty(recordVideoRequestId)) {
                    object.put("id", recordVideoRequestId);
                }
                Map<String, String> errorMap = new HashMap<>();
                errorMap.put("code", "406");
                errorMap.put("message", "not allowed");
                object.put("error", errorMap);
                callback.complete(object.toJSONString());
            } else {
                if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                    ToastUtils.showToast(activity, R.string.audio_occupied, Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(activity, RecordVideoActivity.class);
                    intent.putExtra("param_max_duration", maxVideoLength);
                    intent.putExtra("param_min_duration", minVideoLength);
                    intent.putExtra("param_is_only_support_video", true);

                    if (fragment != null) {
                        fragment.startActivityForResult(intent, 777);
                    } else {
                        activity.startActivityForResult(intent, 777);
                    }

                    recordVideoCallback = callback;
                    this.recordVideoRequestId = recordVideoRequestId;
                }
            }
        }
    }

    /**
     * Receives the upload outcome of the recorded video from the event bus. It answers the pending
     * video.upload request with either the parcel's error code and message, or the server ids,
     * sizes, length and thumbnail dimensions. As a sticky subscriber it may also get the last
     * event when attachHandler registers; that event is ignored unless a request is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(VideoParcel videoParcel) {
        if (recordVideoCallback == null || TextUtils.isEmpty(recordVideoRequestId)) {
            return;
        }

        if (videoParcel.isFailed()) {
            //上传失败
            JSONObject object = new JSONObject(true);
            object.put("jsonrpc", "2.0");
            if (!TextUtils.isEmpty(recordVideoRequestId)) {
                object.put("id", recordVideoRequestId);
            }
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("code", String.valueOf(videoParcel.getErrorCode()));
            errorMap.put("message", videoParcel.getMessage());
            object.put("error", errorMap);
            recordVideoCallback.complete(object.toJSONString());
        } else {
            //上传成功，返回服务器上的视频信息
            JSONObject object = new JSONObject(true);
            object.put("jsonrpc", "2.0");
            if (!TextUtils.isEmpty(recordVideoRequestId)) {
                object.put("id", recordVideoRequestId);
            }
            Map<String, String> result = new HashMap<>();
            result.put("videoId", videoParcel.getVideoFileId());
            result.put("size", String.valueOf(videoParcel.getVideoSize()));
            result.put("length", String.valueOf(videoParcel.getVideoLength()));
            result.put("thumbnailId", videoParcel.getThumbnailFileId());
            result.put("thumbnailSize", String.valueOf(videoParcel.getThumbnailSize()));
            result.put("thumbnailWidth", String.valueOf(videoParcel.getThumbnailWidth()));
            result.put("thumbnailHeight", String.valueOf(videoParcel.getThumbnailHeight()));
            object.put("result", result);
            recordVideoCallback.complete(object.toJSONString());
        }
    }

    /**
     * Derives a 16-character key from the device id. Ids longer than 22 characters give characters
     * 6 to 21, ids of 17 to 22 give the first 16, and shorter ids get a fixed suffix before
     * characters 6 to 21 are taken. For example, a 40-character id yields substring(6,22), and a
     * 20-character id yields substring(0,16).
     */
    private static String getAesKey() {
        String deviceId = StringUtils2.getDeviceId();
        if (deviceId.length() > 22) {
            return deviceId.substring(6, 22);
        } else if (deviceId.length() > 16) {
            return deviceId.substring(0, 16);
        } else {
            deviceId += "oqewfjhakjsfhfoqhkjvqwer";
            return deviceId.substring(6, 22);
        }
    }

    /**
     * Accepts the bridge argument as an org.json object or a JSON string and flattens its top
     * level into a String map. Any other type, null or a JSON null gives an empty map, so callers
     * can use get without null checks.
     */
    @NonNull
    private Map<String, String> parseParams(Object argsObj) {
        String argsJson = null;

        if (argsObj instanceof org.json.JSONObject) {
            argsJson = argsObj.toString();
        } else if (argsObj instanceof String) {
            argsJson = (String) argsObj;
        }

        Map<String, String> args = JSON.parseObject(argsJson, new TypeReference<Map<String, String>>() {});
        if (args == null) {
            args = new HashMap<>();
        }
        return args;
    }

    /**
     * Must receive every onActivityResult of the host. It dispatches on the request codes the
     * bridge uses: 1003 chooseImg, 1002 scanner, 1000/1001 contact picker, 1004 file chooser,
     * camera and album, 1005 session picker and 777 video recorder. Results are forwarded to
     * UMShareAPI first so the share SDK sees them too.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        Fragment fragment = null;
        Activity activity = null;
        if (handler != null) {
            activity = handler.activity();
            fragment = handler.fragment();
        }

        if (activity == null && fragment == null) {
            return;
        }

        android.content.Context context = null;
        if (activity != null) {
            context = activity;
        } else if (fragment.getContext() != null) {
            context = fragment.getContext();
        }
        if (context == null) {
            return;
        }
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    // Gallery results carry the picked Uri in data. Camera results may not, so the
                    // file recorded in cameraImageUri is used instead.
                    Uri imageUri = intent.getData() != null ? intent.getData() : cameraImageUri;
                    handleGalleryImage(imageUri);
                } else {
                    if (cameraImageUri != null) {
                        handleGalleryImage(cameraImageUri);
                    }
                }
            } else {
                // Any result other than OK, including cancel, answers chooseImg with errCode 704.
                sendImageError("704", "用户取消选择", "png", chooseImgParams, pendingCallback);
            }
        } else if (requestCode == 1002 && intent != null) {
            JSONObject result = new JSONObject(true);
            result.put("content", intent.getStringExtra("scan_result"));
            pendingCallback.complete(result.toJSONString());
        } else if ((requestCode == 1001 || requestCode == 1000) && intent != null) {
            JSONArray users = new JSONArray();
            // The picker leaves its choices in the shared pick list, which is read here rather
            // than from the result intent.
            for (BasePickEntity pickEntity : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
                if (pickEntity instanceof PickContact) {
                    String user = ((PickContact) pickEntity).getUserId();
                    if (!TextUtils.isEmpty(user)) {
                        JSONObject userObject = new JSONObject(true);
                        // Names come first from the page-supplied group tree, then from the
                        // contact module. With neither, the id stands in as the name and the
                        // avatar is empty.
                        Vcard userVcard = GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().getVcard(user);
                        if (userVcard == null) {
                            userVcard = GzbIMClient.getInstance().contactModule().getVcardForWebview(user);
                        }
                        userObject.put("id", user);
                        userObject.put("name", userVcard == null ? user : userVcard.getNickName());
                        userObject.put("avatar", userVcard == null ? "" : GzbIMClient.mServerAddr.replaceUrlDomain(userVcard.getAvatarUrl()));
                        users.add(userObject);
                    }
                }
            }
            String result = users.toString();
            pendingCallback.complete(result);
        } else if (requestCode == 1004) {
            // Below Lollipop the WebView chooser takes a single file Uri, so a content Uri is
            // turned into a file Uri through its real path.
            if (!SdkVersionUtils.isLollipopOrAbove()) {
                if (uploadCallback != null) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        uploadCallback.onReceiveValue(null);
                        uploadCallback = null;
                    } else {
                        Uri result = intent == null ? null : intent.getData();
                        if (result != null) {
                            String realPath = BitmapUtils.getRealPath(context, result);
                            uploadCallback.onReceiveValue(Uri.fromFile(new File(realPath)));
                        } else {
                            if (cameraImageUri != null) {
                                uploadCallback.onReceiveValue(cameraImageUri);
                            }
                        }
                        uploadCallback = null;
                    }
                }
            } else {
                if (multiUploadCallback != null) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        multiUploadCallback.onReceiveValue(null);
                        multiUploadCallback = null;
                    } else {
                        // A data string with a resolvable file path becomes a file Uri; otherwise
                        // the original Uri is kept. With no data, the recorded camera file is
                        // used. results stays null if neither exists or if resolving throws.
                        Uri[] results = null;
                        try {
                            if (intent != null && intent.getDataString() != null) {
                                String path = UriUtils.getPath(context, Uri.parse(intent.getDataString()));
                                if (TextUtils.isEmpty(path)) {
                                    results = new Uri[]{Uri.parse(intent.getDataString())};
                                } else {
                                    results = new Uri[]{Uri.fromFile(new File(path))};
                                }
                            } else if (cameraImageUri != null) {
                                results = new Uri[]{cameraImageUri};
                            }
                        } catch (Exception e) {
                            // NO ACTION REQUIRED
                        }

                        // The callback is nulled after every delivery because the WebView expects
                        // exactly one value per chooser request.
                        multiUploadCallback.onReceiveValue(results);
                        multiUploadCallback = null;
                    }
                }
            }
        } else if (requestCode == 1005) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // Each picked entity becomes a map with sessionType, sessionId and, when known,
                // name and icon. User and chat room details come from the contact and chat room
                // modules; the others come from the pick entity itself.
                List<Map<String, String>> result = new LinkedList<>();
                for (BasePickEntity pickEntity : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
                    if (pickEntity instanceof PickContact) {
                        String user = ((PickContact) pickEntity).getUserId();
                        if (!TextUtils.isEmpty(user)) {
                            Vcard userVCard = GzbIMClient.getInstance().contactModule().getVcardForWebview(user);
                            Map<String, String> map = new HashMap<>();
                            map.put("sessionType", "user");
                            map.put("sessionId", user);
                            if (userVCard != null) {
                                map.put("name", userVCard.getNickName());
                                map.put("icon", GzbIMClient.mServerAddr.replaceUrlDomain(userVCard.getAvatarUrl()));
                            }
                            result.add(map);
                        }
                    } else if (pickEntity instanceof PickChatRoom) {
                        String chatRoomId = ((PickChatRoom) pickEntity).getChatRoomId();
                        if (!TextUtils.isEmpty(chatRoomId)) {
                            ChatRoom chatRoom = GzbIMClient.getInstance().chatRoomModule().getChatRoomById(chatRoomId);
                            Map<String, String> map = new HashMap<>();
                            map.put("sessionType", "chatroom");
                            map.put("sessionId", chatRoomId);
                            if (chatRoom != null) {
                                map.put("name", chatRoom.getSubject());
                                map.put("icon",  GzbIMClient.mServerAddr.replaceUrlDomain(chatRoom.getAvatarUrl()));
                            }
                            result.add(map);
                        }
                    } else if (pickEntity instanceof PickLocalContact) {
                        String number = ((PickLocalContact) pickEntity).getPhoneNum();
                        if (!TextUtils.isEmpty(number)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("sessionType", "localContact");
                            map.put("sessionId", number);
                            map.put("name", ((PickLocalContact) pickEntity).getName());
                            result.add(map);
                        }
                    } else if (pickEntity instanceof PickPublicAccount) {
                        String accountId = ((PickPublicAccount) pickEntity).getAccountId();
                        if (!TextUtils.isEmpty(accountId)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("sessionType", "publicAccount");
                            map.put("sessionId", accountId);
                            map.put("name", ((PickPublicAccount) pickEntity).getName());
                            map.put("icon", GzbIMClient.mServerAddr.replaceUrlDomain(((PickPublicAccount) pickEntity).getAvatar()));
                            result.add(map);
                        }
                    } else if (pickEntity instanceof PickVisitorAccount) {
                        String accountId = ((PickVisitorAccount) pickEntity).getAccountId();
                        if (!TextUtils.isEmpty(accountId)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("sessionType", "visitor");
                            map.put("sessionId", accountId);
                            map.put("name", ((PickVisitorAccount) pickEntity).getName());
                            map.put("icon", GzbIMClient.mServerAddr.replaceUrlDomain(((PickVisitorAccount) pickEntity).getAvatar()));
                            result.add(map);
                        }
                    }
                }

                final JSONObject object = new JSONObject(true);
                object.put("result", "true");
                object.put("session", result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sessionPickCallback.complete(object.toJSONString());
                    }
                });
            } else {
                // Cancel or missing data answers with errCode 704 as a number, whereas other
                // replies in this class use string codes.
                final JSONObject object = new JSONObject(true);
                object.put("result", "false");
                object.put("errCode", 704);
                object.put("errMsg", "用户取消选择");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sessionPickCallback.complete(object.toJSONString());
                    }
                });
            }
        } else if (requestCode == 777) {
            // An OK result starts the upload of the recorded video and thumbnail, and the page is
            // answered later by onEvent when the upload reports. A non-OK result with a "reason"
            // extra answers error 403 carrying that reason.
            if (intent != null) {
                if (resultCode == Activity.RESULT_OK) {
                    String outputPath = intent.getStringExtra("video_path");
                    if (TextUtils.isEmpty(outputPath)) {
                        return;
                    }
                    String thumbnailOutPutPath = intent.getStringExtra("thumbnail_path");
                    int videoDuration = intent.getIntExtra("video_duration", 0);
                    int thumbWidth = intent.getIntExtra("thumbnail_width", 0);
                    int thumbHeight = intent.getIntExtra("thumbnail_heigth", 0);

                    VideoParcel cacheVideoParcel = new VideoParcel();

                    File file = new File(outputPath);
                    File f = new File(thumbnailOutPutPath);
                    cacheVideoParcel.setGzbId(new GzbId(GzbIMClient.getInstance().getCurrentUserJid()));
                    cacheVideoParcel.setVideoPath(outputPath);
                    cacheVideoParcel.setVideoName(file.getName());
                    cacheVideoParcel.setVideoSize(file.length());
                    cacheVideoParcel.setVideoLength(videoDuration);
                    cacheVideoParcel.setThumbnailPath(thumbnailOutPutPath);
                    cacheVideoParcel.setThumbnailName(f.getName());
                    cacheVideoParcel.setThumbnailSize(f.length());
                    cacheVideoParcel.setThumbnailWidth(thumbWidth);
                    cacheVideoParcel.setThumbnailHeight(thumbHeight);

                    UploadVideoUtils.upload(cacheVideoParcel);
                } else if (recordVideoCallback != null && !TextUtils.isEmpty(recordVideoRequestId)) {
                    String errorMessage = intent.getStringExtra("reason");
                    if (!TextUtils.isEmpty(errorMessage)) {
                        //录制失败
                        JSONObject object = new JSONObject(true);
                        object.put("jsonrpc", "2.0");
                        if (!TextUtils.isEmpty(recordVideoRequestId)) {
                            object.put("id", recordVideoRequestId);
                        }
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put("code", String.valueOf(403));
                        errorMap.put("message", errorMessage);
                        object.put("error", errorMap);
                        recordVideoCallback.complete(object.toJSONString());
                    }
                }
            }
        }
    }

    /**
     * Called by the host when its back button is pressed. If setBar registered "goback", the page
     * is told with buttonId goback and true is returned so the host skips its own handling. The
     * callback stays registered for later presses.
     */
    public boolean handleGoBack() {
        if (barButtonCallbacks != null && barButtonCallbacks.containsKey("goback")) {
            JSONObject result = new JSONObject(true);
            result.put("result", "true");
            result.put("buttonId", "goback");
            barButtonCallbacks.get("goback").complete(result.toJSONString());
            return true;
        }

        return false;
    }

    /**
     * Same as handleGoBack, for the close button and buttonId close.
     */
    public boolean handleClose() {
        if (barButtonCallbacks != null && barButtonCallbacks.containsKey("close")) {
            JSONObject result = new JSONObject(true);
            result.put("result", "true");
            result.put("buttonId", "close");
            barButtonCallbacks.get("close").complete(result.toJSONString());
            return true;
        }

        return false;
    }

    /**
     * Resolves the picked image to a file path through the media store DATA column, or through the
     * Uri path when no cursor is returned, checks the file, then encodes it on a parallel
     * executor. A missing file answers errCode 701, and a file larger than maxSizeKb answers 703;
     * any exception also ends in 701.
     */
    private void handleGalleryImage(Uri imageUri) {
        Context context = null;
        Fragment fragment = null;
        if (handler != null) {
            context = handler.activity();
            fragment = handler.fragment();
        }

        if (context == null && fragment == null) {
            return;
        }

        try {
            String[] proj = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE
            };
            android.content.Context fragmentContext = context;
            if (fragmentContext == null) {
                if (fragment.getContext() != null) {
                    fragmentContext = fragment.getContext();
                }
            }

            if (fragmentContext != null) {
                Cursor cursor = fragmentContext.getContentResolver().query(imageUri, proj, null, null, null);

                String imagePath;
                if (cursor != null) {
                    cursor.moveToFirst();
                    imagePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                    cursor.close();
                } else {
                    imagePath = imageUri.getPath();
                }

                final File imageFile = new File(imagePath);
                if (!imageFile.isFile() || !imageFile.exists()) {
                    sendImageError("701", "图片选择失败", "image/jpg", chooseImgParams, pendingCallback);
                    return;
                }

                String maxSizeKb = chooseImgParams.get("maxSizeKb");
                // maxSizeKb counts units of 1024 bytes, so "500" allows up to 500 × 1024 = 512000
                // bytes. A missing value means no limit.
                long maxSize = TextUtils.isEmpty(maxSizeKb) ? 0 : Integer.valueOf(maxSizeKb) * 1024;
                if (maxSize != 0 && imageFile.length() > maxSize) {
                    sendImageError("703", "图片原始大小超过", "image/jpg", chooseImgParams, pendingCallback);
                    return;
                }
                // This mime type makes saveBitmap write JPEG and makes the reply report imgType
                // "jpg".
                final String mimeType = "image/jpg";
                // Decoding, scaling and encoding can take time on large images, so they run off
                // the calling thread, and replies are posted back to the UI thread.
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        sendImageBase64(imageFile, mimeType, chooseImgParams, pendingCallback);
                    }
                });
            }
        } catch (Exception e) {
            sendImageError("701", "图片选择失败", "png", chooseImgParams, pendingCallback);
        }
    }

    /**
     * Builds a chooseImg failure reply: result false, the requested quality, imgType jpg for
     * jpeg/jpg mime types and png otherwise, sizes of -1, and the given code and message. The
     * callback is completed on the UI thread.
     */
    private void sendImageError(String eCode, String errMsg, String mimeType, Map<String, String> params,
                                com.dsbridge.CompletionHandler<String> callback) {
        String imgType = "png";
        if (mimeType.contains("jpeg") || mimeType.contains("jpg")) {
            imgType = "jpg";
        }

        JSONObject output = new JSONObject(true);
        output.put("result", "false");
        output.put("quality", params.get("quality"));
        output.put("imgType", imgType);
        output.put("imgData", "123");
        output.put("imgWidth", -1);
        output.put("imgHeight", -1);
        output.put("errCode", String.valueOf(eCode));
        output.put("errMsg", String.valueOf(errMsg));

        final String finalOutput = output.toJSONString();
        final com.dsbridge.CompletionHandler<String> finalPendingCallback = callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finalPendingCallback.complete(finalOutput);
            }
        });
    }

    /**
     * Compresses the image, base64-encodes the resulting file, reads its dimensions by decoding
     * bounds only, and replies with a data: url. An empty encoding answers errCode 777.
     */
    private void sendImageBase64(File file, String mimeType, Map<String, String> params,
                                 com.dsbridge.CompletionHandler<String> callback) {
        File compressedFile = compressImage(file, mimeType, params);

        String base64 = null;
        try {
            base64 = BytesUtils.encodeFile(compressedFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth/outHeight without allocating pixels, so the reported
        // size is that of the compressed file.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressedFile.getPath(), options);

        String imgData = "data:" + mimeType + ";base64," + base64;

        String imgType = "png";
        if (mimeType.contains("jpeg") || mimeType.contains("jpg")) {
            imgType = "jpg";
        }

        if (!TextUtils.isEmpty(base64)) {
            JSONObject output = new JSONObject(true);
            output.put("result", "true");
            output.put("quality", params.get("quality"));
            output.put("imgType", imgType);
            output.put("imgData", imgData);
            output.put("imgWidth", String.valueOf(options.outWidth));
            output.put("imgHeight", String.valueOf(options.outHeight));
            final String finalOutput = output.toJSONString();
            final com.dsbridge.CompletionHandler<String> finalPendingCallback = callback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalPendingCallback.complete(finalOutput);
                }
            });
        } else {
            sendImageError("777", "图片压缩失败", imgType, params, callback);
        }
    }

    /**
     * Scales the image according to targetType and target, then saves it in the temp directory. It
     * returns the new file, or the original file when decoding or saving fails or targetType is
     * unknown. "default" scales the longer side to target; "width" and "height" scale that side.
     * The aspect ratio is kept, target defaults to 400 and quality to 100.
     */
    private File compressImage(File file, String mimeType, Map<String, String> params) {
        String targetType = params.get("targetType");
        int quality = 100;
        try {
            quality = Integer.valueOf(params.get("quality"));
        } catch (Exception e) {
        }

        StringBuilder output = new StringBuilder();
        // Output names follow "js_chooseImg_<targetType>_<millis>_<original name>", so repeated
        // picks of the same file do not overwrite each other.
        output.append("js_chooseImg_").append(targetType).append('_').append((new Date()).getTime()).append('_');
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            Bitmap sbmp;
            File outFile;
            if ("default".equalsIgnoreCase(targetType)) {
                //按长边缩放到target（默认400），另一边等比例
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    int targetWidth = 400;
                    try {
                        targetWidth = Integer.valueOf(params.get("target"));
                    } catch (Exception e) {
                    }

                    sbmp = Bitmap.createScaledBitmap(
                            bitmap,
                            targetWidth,
                            (int) ((float) targetWidth / bitmap.getWidth() *
                                    bitmap.getHeight()),
                            false
                    );
                } else {
                    int targetHeight = 400;
                    try {
                        targetHeight = Integer.valueOf(params.get("target"));
                    } catch (Exception e) {
                    }

                    sbmp = Bitmap.createScaledBitmap(
                            bitmap,
                            (int) ((float) targetHeight / bitmap.getHeight() *
                                    bitmap.getWidth()),
                            targetHeight,
                            false
                    );
                }
                File defaultOutFile = saveBitmap(sbmp, mimeType, quality, PATHConstant.TEMP_FILES_PATH,
                        output.append(String.valueOf(file.getName())).toString());
                if (defaultOutFile != null) outFile = defaultOutFile;
                else outFile = file;
            } else if ("width".equalsIgnoreCase(targetType)) {
                int targetWidth = 400;
                try {
                    targetWidth = Integer.valueOf(params.get("target"));
                } catch (Exception e) {
                }

                // For example, width 400 on a 1000×2000 image gives 400×800.
                sbmp = Bitmap.createScaledBitmap(
                        bitmap,
                        targetWidth,
                        (int) ((float) targetWidth / bitmap.getWidth() *
                                bitmap.getHeight()),
                        false
                );

                //按宽度缩放
                File defaultOutFile = saveBitmap(sbmp, mimeType, quality, PATHConstant.TEMP_FILES_PATH,
                        output.append(String.valueOf(file.getName())).toString());
                if (defaultOutFile != null) outFile = defaultOutFile;
                else outFile = file;
            } else if ("height".equalsIgnoreCase(targetType)) {
                // For example, height 400 on a 2000×1000 image gives 800×400.
                int targetHeight = 400;
                try {
                    targetHeight = Integer.valueOf(params.get("target"));
                } catch (Exception e) {
                }

                sbmp = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) ((float) targetHeight / bitmap.getHeight() * bitmap.getWidth()),
                        targetHeight,
                        false
                );
                File defaultOutFile = saveBitmap(sbmp, mimeType, quality, PATHConstant.TEMP_FILES_PATH,
                        output.append(String.valueOf(file.getName())).toString());
                if (defaultOutFile != null) outFile = defaultOutFile;
                else outFile = file;
            } else {
                outFile = file;
            }
            return outFile;
        } else {
            return file;
        }
    }

    /**
     * Saves the bitmap into the given directory.
     */
    @WorkerThread
    public File saveBitmap(final Bitmap bitmap, final String mimeType, int quality,
                           String path, String fileName) {
        // Returns null without touching the disk when the bitmap, path or file name is missing.
        // JPEG is used when the mime type contains jpg or jpeg, PNG otherwise. The stream is
        // flushed and closed in finally. A failure while writing is only logged, and the File is
        // still returned if it was created.
        if (bitmap == null || TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            return null;
        }

        FileOutputStream fOut = null;
        File file = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            file = new File(dir, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            file.setReadable(true);
            file.setWritable(true);

            fOut = new FileOutputStream(file);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            if (mimeType.contains("jpg") || mimeType.contains("jpeg")) {
                format = Bitmap.CompressFormat.JPEG;
            }

            bitmap.compress(format, quality, fOut);
        } catch (Throwable t) {
            Logger.e(logTag, "# saveSmallBmp : ", t);
        } finally {
            if (fOut != null) {
                try {
                    fOut.flush();
                } catch (Throwable t) {
                } finally {
                    try {
                        fOut.close();
                    } catch (Throwable t) {
                    }
                }
            }
        }

        return file;
    }

    /**
     * Only logs the api name; params and callback are unused, so calls that land here get no
     * reply.
     */
    private void performTargetApi(String api, final Object params, final com.dsbridge.CompletionHandler<String> callback) {
        Logger.d(logTag, "performTargetApi-->" + api);
    }

    /**
     * Builds a capture intent that writes to a new time-stamped file in the temp directory, and
     * records that file's Uri in cameraImageUri. Result handling relies on this side effect when
     * the camera returns no data.
     */
    public Intent createCameraIntent() {
        File externalDataDir = new File(PATHConstant.TEMP_FILES_PATH);
        File cameraDataDir = new File(externalDataDir, createPhotoFileName());
        cameraImageUri = Uri.fromFile(cameraDataDir);

        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraDataDir));
        return cameraIntent;
    }

    /**
     * Picks an image from external media with ACTION_PICK, restricted to image types.
     */
    public Intent createGalleryIntent() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        return i;
    }

    /**
     * Generic picker for openable content of any type, used as the main intent of
     * createChooserIntent.
     */
    private Intent createContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    /**
     * Fetches url with a client from ProgressClientBuilder that has one-minute connect, read and
     * write timeouts and the progress listener attached to the response. A non-2xx response is
     * closed and turned into an IOException "HTTP <code>" for callback.onFailure. Otherwise the
     * body is written to file, and only then is callback.onResponse called.
     */
    private void downloadFile(final String url,
                              final File file,
                              IProgressListener progressListener,
                              final okhttp3.Callback callback) {

        Request request = new Request.Builder()
                .url(url)
                .build();
        ProgressClientBuilder progressClientBuilder =  new ProgressClientBuilder();
        OkHttpClient progressClient = progressClientBuilder.begin(request.isHttps())
                .setConnectTimeout(1, TimeUnit.MINUTES)
                .setReadTimeout(1, TimeUnit.MINUTES)
                .setWriteTimeout(1, TimeUnit.MINUTES)
                .addProgressResponseListener(progressListener)
                .end();
        Call call = progressClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    // try-with-resources closes both the body source and the file sink before the
                    // caller is notified.
                    try (Source source = response.body().source();
                         BufferedSink bufferedSink = Okio.buffer(Okio.sink(file))) {
                        bufferedSink.writeAll(source);
                    }
                } catch (IOException e) {
                    callback.onFailure(call, e);
                    return;
                }

                callback.onResponse(call, response);
            }
        });
    }

    /**
     * Creates the location client once with its options and a single receiver, then starts it if
     * it is not running, so repeated getLocation calls reuse a running client. The client gets the
     * application context so it does not keep the host alive.
     */
    private void startLocation(Context context) {
        if (context != null) {
            if (locationClient == null) {
                locationClient = new LocationClient(context.getApplicationContext());
                LocationClientOption locationOption = new LocationClientOption();
                //设置定位模式
                locationOption.setLocationMode(locationMode);
                //设置返回经纬度的坐标系类型
                locationOption.setCoorType(coordType);
                //设置发起定位请求的间隔时间
                locationOption.setScanSpan(locationSpan);
                //设置可以获取gps
                locationOption.setIsNeedAddress(openGps);
                locationOption.setOpenGps(true);
                locationOption.setLocationNotify(true);
                locationOption.setIgnoreKillProcess(false);
                locationOption.SetIgnoreCacheException(false);
                locationOption.setIsNeedLocationDescribe(true);
                locationOption.setIsNeedLocationPoiList(true);
                locationClient.setLocOption(locationOption);
            }

            if (locationReceiver == null) {
                locationReceiver = new LocationReceiver();
                locationClient.registerLocationListener(locationReceiver);
            }
            if (!locationClient.isStarted()) {
                locationClient.start();
            }
        }
    }

    /**
     * The name is "PHOTO_" plus the date and time to the second in yyyyMMdd_HHmmss form with US
     * locale digits, followed by ".jpg". Two captures in the same second get the same name.
     */
    private String createPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
        String photoFileName = dateFormat.format(date);
        return photoFileName + ".jpg";
    }

    /**
     * Turns each fix into a one-element JSON array with longitude, latitude, address, coordType,
     * speed and accuracy. The first fix is never delivered: callCount starts at 1 and only fixes
     * seen with callCount above 1 reach locationCallback, so the second fix answers the page.
     */
    public class LocationReceiver implements BDLocationListener {

        private int callCount = 1;

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (locationCallback != null) {
                String longitude = String.valueOf(bdLocation.getLongitude());
                String latitude = String.valueOf(bdLocation.getLatitude());
                String address = "";
                // Only GPS and network fixes fill the address. Other location types are logged and
                // answer with an empty address.
                if (bdLocation.getLocType() == BDLocation.TypeGpsLocation) {
                    Logger.d(logTag, "location.getLocType() == BDLocation.TypeGpsLocation");
                    address = bdLocation.getAddrStr();
                } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                    Logger.d(logTag, "location.getLocType() == BDLocation.TypeNetWorkLocation");
                    address = bdLocation.getAddrStr();
                } else if (bdLocation.getLocType() == BDLocation.TypeOffLineLocation) {
                    Logger.d(logTag, "location.getLocType() == BDLocation.TypeOffLineLocation");
                } else if (bdLocation.getLocType() == BDLocation.TypeServerError) {
                    Logger.d(logTag, "location.getLocType() == BDLocation.TypeServerError");
                } else if (bdLocation.getLocType() == BDLocation.TypeNetWorkException) {
                    Logger.d(logTag, "location.getLocType() == BDLocation.TypeNetWorkException");
                } else if (bdLocation.getLocType() == BDLocation.TypeCriteriaException) {
                    Logger.d(logTag, "location.getLocType() == BDLocation.TypeCriteriaException");
                }

                JSONArray output = new JSONArray();
                JSONObject obj = new JSONObject(true);
                obj.put("longitude", longitude);
                obj.put("latitude", latitude);
                obj.put("address", address);
                obj.put("coordType", bdLocation.getCoorType());
                obj.put("speed", String.valueOf(bdLocation.getSpeed()));
                obj.put("accuracy", String.valueOf(bdLocation.getRadius()));
                output.add(obj);
                Logger.d(logTag, "count " + callCount);
                Logger.d(logTag, "getLongitude " + bdLocation.getLongitude() +
                        " getLatitude " + bdLocation.getLatitude() + " address " + address + " LocType " + bdLocation.getLocType());
                Logger.d(logTag, "JSONObject " + output.toString());

                String result = output.toString();
                // After answering, locationCallback is cleared so later fixes wait for a new
                // getLocation. Without watch, the listener is removed and the client stopped and
                // dropped. The next getLocation then builds a fresh client and receiver whose
                // count starts again at 1.
                if (callCount > 1 && locationCallback != null) {
                    locationCallback.complete(result);
                    locationCallback = null;
                    if (!watchLocation && locationClient != null) {
                        locationClient.unRegisterLocationListener(locationReceiver);
                        locationClient.stop();
                        locationClient = null;
                        locationReceiver = null;
                    }
                }
                callCount++;
            }
        }
    }

    /**
     * 请求摄像头和录音权限，都通过后打开文件选择
     */
    public void requestMediaPermissions() {
        // The camera permission is asked first, and audio is requested only once camera is
        // granted; the chooser opens only after both. A denial ends the flow after the dialog
        // shown by the request helpers.
        requestCameraPermission(new IResult<Void, Void>() {
            @Override
            public void onError(Void data) {
                onCameraDenied(data);
            }

            @Override
            public void onSuccess(Void data) {
                onCameraGranted(data);
            }

            public void onCameraGranted(Void data) {
                requestRecordAudioPermission(new IResult<Void, Void>() {
                    @Override
                    public void onError(Void data) {
                        onRecordAudioDenied(data);
                    }

                    @Override
                    public void onSuccess(Void data) {
                        onRecordAudioGranted(data);
                    }

                    public void onRecordAudioGranted(Void data) {
                        openFileChooser();
                    }

                    public void onRecordAudioDenied(Void data) {

                    }
                });
            }

            public void onCameraDenied(Void data) {

            }
        });
    }

    /**
     * Starts the chooser with request code 1004 so the result goes to the host's file chooser
     * callbacks. cameraImageUri is cleared and then set again by createChooserIntent through
     * createCameraIntent.
     */
    private void openFileChooser() {
        if (handler != null) {
            if (handler.activity() != null) {
                Activity activity = handler.activity();
                if (activity != null) {
                    cameraImageUri = null;
                    activity.startActivityForResult(createChooserIntent(), 1004);
                }
            } else if (handler.fragment() != null){
                Fragment fragment = handler.fragment();
                if (fragment != null) {
                    cameraImageUri = null;
                    fragment.startActivityForResult(createChooserIntent(), 1004);
                }
            }
        }
    }

    /**
     * A chooser whose main option is the generic content picker, with the camera and the gallery
     * offered as extra entries.
     */
    private Intent createChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{createCameraIntent(), createGalleryIntent()});
        intent.putExtra(Intent.EXTRA_INTENT, createContentIntent());

        return intent;
    }

    /**
     * Asks for the camera permission (code 200) through the host Activity or Fragment and calls
     * callback.onSuccess when it is granted. A denial shows permission_camera_dialog_content and
     * does not call the callback. Without a host, nothing happens.
     */
    private void requestCameraPermission(final IResult<Void, Void> callback) {
        if (handler != null && (handler.activity() != null || handler.fragment() != null)) {
            (handler.activity() != null ? com.joker.api.Permissions4M.get(handler.activity()) : com.joker.api.Permissions4M.get(handler.fragment()) )
                    .requestForce(true)
                    .requestPermissions(new String[]{Manifest.permission.CAMERA})
                    .requestCodes(new int[]{200})
                    .requestListener(new com.joker.api.wrapper.Wrapper.PermissionRequestListener() {
                        @Override
                        public void permissionGranted(int requestCode) {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public void permissionDenied(int requestCode) {
                            if (handler != null) {
                                if (handler.activity() != null) {
                                    GzbDialogUtils.showPermissionsDeniedDialog(
                                            handler.activity(),
                                            handler.activity().getString(R.string.permission_camera_dialog_content),
                                            null,
                                            null
                                    );
                                } else if (handler.fragment() != null && handler.fragment().getActivity() != null){
                                    GzbDialogUtils.showPermissionsDeniedDialog(
                                            handler.fragment().getActivity(),
                                            handler.fragment().getString(R.string.permission_camera_dialog_content),
                                            null,
                                            null
                                    );
                                }
                            }
                        }

                        @Override
                        public void permissionRationale(int requestCode) {

                        }
                    })
                    .requestCustomRationaleListener(new com.joker.api.wrapper.Wrapper.PermissionCustomRationaleListener() {
                        @Override
                        public void permissionCustomRationale(int requestCode) {
                            // handler may be detached by the time the rationale callback runs, so
                            // it is checked again here.
                            if (handler == null || (handler.activity() == null && handler.fragment() == null)) {
                                return;
                            }
                            Wrapper requester = (handler.activity() != null) ?
                                    com.joker.api.Permissions4M.get(handler.activity()) :
                                    com.joker.api.Permissions4M.get(handler.fragment());
                            if (requester != null) {
                                requester.requestOnRationale()
                                        .requestPermissions(new String[]{Manifest.permission.CAMERA})
                                        .requestCodes(new int[]{requestCode})
                                        .request();
                            }
                        }
                    })
                    .request();
        }
    }

    /**
     * Same flow as requestCameraPermission, for RECORD_AUDIO with code 201 and the microphone
     * denial text.
     */
    private void requestRecordAudioPermission(final IResult<Void, Void> callback) {
        if (handler != null && (handler.activity() != null || handler.fragment() != null)) {
            (handler.activity() != null ? com.joker.api.Permissions4M.get(handler.activity()) : com.joker.api.Permissions4M.get(handler.fragment()) )
                .requestForce(true)
                .requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO})
                .requestCodes(new int[]{201})
                .requestListener(new com.joker.api.wrapper.Wrapper.PermissionRequestListener() {
                    @Override
                    public void permissionGranted(int requestCode) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void permissionDenied(int requestCode) {
                        if (handler != null) {
                            if (handler.activity() != null) {
                                GzbDialogUtils.showPermissionsDeniedDialog(
                                        handler.activity(),
                                        handler.activity().getString(R.string.permission_microphone_dialog_content),
                                        null,
                                        null
                                );
                            } else if (handler.fragment() != null && handler.fragment().getActivity() != null){
                                GzbDialogUtils.showPermissionsDeniedDialog(
                                        handler.fragment().getActivity(),
                                        handler.fragment().getString(R.string.permission_microphone_dialog_content),
                                        null,
                                        null
                                );
                            }
                        }
                    }

                    @Override
                    public void permissionRationale(int requestCode) {

                    }
                })
                .requestCustomRationaleListener(new com.joker.api.wrapper.Wrapper.PermissionCustomRationaleListener() {
                    @Override
                    public void permissionCustomRationale(int requestCode) {
                        if (handler == null || (handler.activity() == null && handler.fragment() == null)) {
                            return;
                        }
                        Wrapper requester = (handler.activity() != null) ?
                                com.joker.api.Permissions4M.get(handler.activity()) :
                                com.joker.api.Permissions4M.get(handler.fragment());
                        if (requester != null) {
                            requester.requestOnRationale()
                                    .requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO})
                                    .requestCodes(new int[]{requestCode})
                                    .request();
                        }
                    }
                })
                .request();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the login screen as the only activity of a new task,
     * dropping the back stack. Failures are only logged.
     */
    public void goBackToLogin(Activity activity) {
        try {
            Intent intent = new Intent(activity, LoginInputActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // 重启登录页面
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception e) {
            Logger.e(logTag, "can not goback to login activity:" + e);
        }
    }

    /**
     * Runs on the worker looper to look up a chat room again after openDialog found none. If it is
     * still missing, session_not_exist is shown on the UI thread; otherwise the chat opens, at the
     * message when one was given. The context is held weakly, so a closed host is skipped.
     */
    private class OpenChatRoomTask implements Runnable {

        private String message;
        private GzbId gzbId;
        private WeakReference<Context> contextRef;

        OpenChatRoomTask(String message, GzbId gzbId, Context context) {
            this.message = message;
            this.gzbId = gzbId;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            if (contextRef.get() != null) {
                if (GzbIMClient.getInstance().chatRoomModule().getChatRoomById(gzbId) == null) {
                    if (contextRef.get() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(contextRef.get(), R.string.session_not_exist, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } else {
                    if (!TextUtils.isEmpty(message)) {
                        StartActivityUtils.startChatActivityWithMessage(gzbId, message, contextRef.get(), true);
                    } else {
                        StartActivityUtils.startChatActivity(gzbId, contextRef.get(), true);
                    }
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so the host sees later additions and removals.
     */
    public Map<String, MenuItem> getMenuItems()
    {
        return menuItems;
    }
}
