/*
 * Hosts a web app inside an embedded WebView and acts as the native side of its JavaScript bridge.
 * onCreate reads the "web_bundle" extras, normalises the URL, builds the toolbar and views, and
 * then loads the page. For "#chat_redirect" URLs, loading first waits for an asynchronous
 * system-property lookup. The WebAppBridge is attached to this activity and calls back through the
 * IJsApiHandler and JeWebViewController methods to change the toolbar, menu flags, progress, file
 * choosers and fullscreen video; back, close and activity results reach the bridge before local
 * handling. Page-facing features share callback fields with their later completions: location
 * fixes, contact picks, downloads and image compression.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickGroupTreeDataSource;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.exception.AesException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.http.progress.builder.ProgressClientBuilder;
import com.syvitec.sdk.http.progress.listener.IProgressListener;
import com.syvitec.sdk.http.progress.listener.impl.UIProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.AesBase64Cipher;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.utils.BytesUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.StringUtils2;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.UrlUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.browser.FullscreenHolder;
import com.renlelia.gzb.browser.IJsApiHandler;
import com.renlelia.gzb.browser.JeWebView;
import com.renlelia.gzb.browser.JeWebViewController;
import com.renlelia.gzb.browser.WebAppBridge;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.model.web.JSONGroup;
import com.renlelia.gzb.model.web.JSONGroupChildren;
import com.renlelia.gzb.model.web.JSONGroupTree;
import com.renlelia.gzb.model.web.JSONSelectedSession;
import com.renlelia.gzb.model.web.JSONWebUser;
import com.renlelia.gzb.ui.dialog.SubMenuPopupWindow;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.NavigationUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.ShareMsgUtils;
import com.renlelia.gzb.utils.linkify.JePatterns;
import com.renlelia.gzb.utils.localization.StringResLocalizationUtils;
import com.renlelia.gzb.view.GzbRippleView;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;
import com.joker.api.wrapper.Wrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

import org.jivesoftware.smack.util.MD5;

/**
 * Activity that implements both bridge-facing interfaces, so a single instance serves as the
 * bridge's UI handler and as the WebView's controller. Shared state links its callbacks: the four
 * menu flags, the fullscreen fields and the pending location callback. Lifecycle methods release
 * the bridge, the location client and the WebView, in that order.
 */
public class AppWebViewActivity extends BaseActivity implements IJsApiHandler, JeWebViewController {

    public static final String TAG = "AppWebViewActivity";

    private FrameLayout mContentFrame;

    /**
     * Container added to the window's decor view while a page shows fullscreen content; it is
     * non-null only between onShowCustomView and onHideCustomView, and handleGoBack reads it as a
     * "fullscreen is showing" marker.
     */
    private FullscreenHolder mFullscreenHolder;

    /**
     * View handed over by the WebView for fullscreen display; a non-null value makes
     * onShowCustomView reject any second request until onHideCustomView clears it.
     */
    private View mCustomView;

    /**
     * Set only when the fullscreen view's focused child is a VideoView, so that playback end or
     * error can close fullscreen automatically.
     */
    private VideoView mVideoView;

    /**
     * Callback from the WebView for the current fullscreen view; onHideCustomView needs it to be
     * non-null before it does anything.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * Orientation requested before fullscreen forced landscape; onHideCustomView restores it.
     */
    private int mOriginalOrientation;

    private GzbExtToolBar mGzbToolBar;

    private JeWebView mWebView;

    private ProgressBar mProgressBar;

    private LinearLayout mLeftActionViewLayout;

    /**
     * Request code used by selectFile; the result reaches the bridge through onActivityResult like
     * every other result.
     */
    public static final int FILECHOOSER_RESULTCODE = 1004;

    /**
     * Request code used when the QR scanner is asked to return its result rather than just being
     * opened.
     */
    public static final int OBTAIN_SCAN_QR_CODE = 1002;

    private ViewGroup mBtnMore;

    /**
     * Starts empty, so when no bundle is supplied doLoadUrl sees an empty URL and hides the
     * WebView instead of loading anything.
     */
    private String mUrl = "";

    private WebAppBridge jsApi;

    /**
     * Time of the last retry triggered by touching the error page; it spaces retries at least 3000
     * ms apart.
     */
    private long lastTouchTimestamp;

    /**
     * Set when the error page triggers a reload; onPageLoadFinish consumes it and wipes the
     * WebView history so the error page does not remain reachable with back.
     */
    private boolean clearHistory;

    private TextView mTvBack;

    private TextView mTvClose;

    /**
     * Callback from the session-selection request, kept after the picker is launched with
     * REQUEST_PICKMEMBER_FORWARD.
     */
    private CallBackFunction mPickMemberCallback;

    /**
     * Request code for a single-choice contact pick; PICK_FORM_WEB_MUTIL below is the multi-choice
     * counterpart.
     */
    public static final int PICK_FORM_WEB_SINGLE = 1000;

    public static final int PICK_FORM_WEB_MUTIL = 1001;

    /**
     * One-shot receiver for the next location fix; MyLocationListener nulls it after a delivery,
     * so each getLocation call gets one answer.
     */
    private CallBackFunction mGeoCallBackFunction;

    /**
     * Output file URI for a capture intent; selectFile resets it to null and openVideo sets it.
     */
    private Uri mPhotoUri = null;

    private static final int REQUEST_CODE_CHOOSE_IMAGE = 1003;

    private static final int REQUEST_PICKMEMBER_FORWARD = 1005;

    private static final int CAMERA_CODE = 200;

    private static final int AUDIO_CODE = 201;

    private static final int LOCATION_CODE_ACCESS_FINE = 203;

    private CallBackFunction mCallBackFunction;

    private Map<String, String> mMap;

    /**
     * Read from the bundle before initToolBar runs; when true, the toolbar and progress bar stay
     * hidden, even after rotation back to portrait.
     */
    private boolean isHideBar;

    /**
     * When false, the location client is torn down after the first delivered fix; when true, it
     * keeps running after delivery.
     */
    private boolean mWatchPosition = false;

    /**
     * Created lazily by setupLocation and reused across requests; it is set back to null after a
     * one-off fix so the next request builds a fresh client.
     */
    public LocationClient mLocationClient = null;

    /**
     * Value handed to setScanSpan as the location request interval.
     */
    private int span = 1000;

    private boolean isNeedAddress = true;

    public static String GCJ02 = "gcjo2";

    public static String BD09LL = "bd09ll";

    public static String BD09 = "bd09";

    private String tempCoor = BD09LL;//BD09LL: 百度经纬度坐标系 GCJ02：国测局坐标系 BD09:百度墨卡托坐标系

    /**
     * Account value from the bundle's "client_bind" entry, returned as a result extra by
     * goBackToLoginForClientBind.
     */
    private String userId;

    private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;//Hight_Accuracy、Device_Sensors、Battery_Saving

    public MyLocationListener mMyLocationListener;

    /**
     * Together with the three flags below, decides which built-in entries showMenu adds;
     * setShowMoreMenu hides the more button when all four are false and the bridge has no menu
     * items.
     */
    private boolean mShowRefreshMenuItem = true;

    private boolean mShowShareMenuItem = true;

    private boolean mShowCopyUrlMenuItem = true;

    private boolean mShowOpenWithBrowserMenuItem = true;

    /**
     * Page-defined menu entries keyed by id, so adding an existing id replaces the earlier entry;
     * onCreate creates the map before the page starts loading.
     */
    private Map<String, ExtMenuItem> mExtMenuItems;

    public static final String LANGUAGE_PARAM = "_lang";

    /**
     * Filled by onResponseJsSetBar, which maps "close" and/or "goback" to the same callback; each
     * call clears earlier entries first.
     */
    private Map<String, CallBackFunction> mCustomButtons = new HashMap<>();

    /**
     * When true, back, close and exitWebApp all send the user to the login screen in a fresh task
     * instead of just finishing.
     */
    private boolean isForgotPassword = false;

    /**
     * Gives the bridge an Activity for starting intents and showing dialogs.
     */
    @Nullable
    @Override
    public Activity activity() {
        return this;
    }

    /**
     * This handler sits directly on an activity, so there is no fragment to report.
     */
    @Nullable
    @Override
    public Fragment fragment() {
        return null;
    }

    /**
     * Receives a View visibility constant straight from the bridge; the null check makes the call
     * a no-op when no toolbar is present.
     */
    @Override
    public void showBar(final int visible) {
        if (mGzbToolBar != null) {
            mGzbToolBar.setVisibility(visible);
        }
    }

    /**
     * Colours the status bar even when the toolbar is missing, so the two stay in the same colour
     * whenever both exist.
     */
    @Override
    public void setBarColor(int color) {
        if (mGzbToolBar != null) {
            mGzbToolBar.setBackgroundColor(color);
        }
        setStatusBarColor(color);
    }

    /**
     * Ignores null or empty titles so the current title stays; updateTitle below has no such
     * check.
     */
    @Override
    public void setWebTitle(String title) {
        if (mGzbToolBar != null && !TextUtils.isEmpty(title)) {
            mGzbToolBar.setTitle(title);
        }
    }

    /**
     * Same routing as a close that the page did not handle: login screen for the forgot-password
     * flow, otherwise finish.
     */
    @Override
    public void exitWebApp() {
        if (isForgotPassword) {
            goBackToLogin();
        } else {
            finish();
        }
    }

    @Override
    public void setMoreButtonVisible(int visible) {
        if (mBtnMore != null) {
            mBtnMore.setVisibility(visible);
        }
    }

    @Override
    public void setCloseButtonVisible(final int visible) {
        if (mTvClose != null) {
            mTvClose.setVisibility(visible);
        }
    }

    @Override
    public void setBackButtonVisible(final int visible) {
        if (mTvBack != null) {
            mTvBack.setVisibility(visible);
        }
    }

    /**
     * Recomputes the more button's visibility whenever the bridge's item count changes.
     */
    @Override
    public void onCountOfMenuItemChange() {
        setShowMoreMenu();
    }

    /**
     * This and the three setters below only store the flag; neither the menu nor the more button
     * changes until showMenu or setShowMoreMenu runs next.
     */
    @Override
    public void showRefreshMenuItem(boolean show) {
        this.mShowRefreshMenuItem = show;
    }

    @Override
    public void showShareMenuItem(boolean show) {
        this.mShowShareMenuItem = show;
    }

    @Override
    public void showCopyUrlMenuItem(boolean show) {
        this.mShowCopyUrlMenuItem = show;
    }

    @Override
    public void showOpenWidthBrowserMenuItem(boolean show) {
        this.mShowOpenWithBrowserMenuItem = show;
    }

    /**
     * Opens a URL outside the app. URLs containing "#chat_redirect" first fetch the user-identify
     * property asynchronously, then rewrite the redirect and replace the domain. When no activity
     * can handle the intent, the failure is only printed.
     */
    public static void openOuterBrowser(final Context context, final String url) {
        // Any other URL goes straight to the link intent with no domain replacement.
        if (url.contains("#chat_redirect")) {
            GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        String replaceUrl = UrlUtils.replaceChatRedirect(url, result);
                        replaceUrl = GzbIMClient.mServerAddr.replaceUrlDomain(replaceUrl);
                        context.startActivity(IntentUtils.openLink(replaceUrl));
                    } catch (android.content.ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }

                // On lookup failure the original URL is opened unchanged, keeping its
                // "#chat_redirect" marker and its domain.
                @Override
                public void onError(GzbErrorCode error) {
                    try {
                        context.startActivity(IntentUtils.openLink(url));
                    } catch (android.content.ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            try {
                context.startActivity(IntentUtils.openLink(url));
            } catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void fixUrl() {
        if (!TextUtils.isEmpty(mUrl)) {
            mUrl = UrlUtils.replaceMatched(mUrl, JePatterns.WEB_URL, new String[]{"http://", "https://", "rtsp://"});
            mUrl = GzbIMClient.mServerAddr.replaceUrlDomain(mUrl);
            // A URL that already has _lang keeps its own value, so a caller can override the
            // device locale.
            String language = Uri.parse(mUrl).getQueryParameter(LANGUAGE_PARAM);
            if (language == null) {
                // Picks the separator by whether any "?" already appears in the URL.
                mUrl += mUrl.indexOf("?") < 0 ? "?" : "&";
                mUrl += LANGUAGE_PARAM + "=";
                mUrl += StringResLocalizationUtils.getCurrentLocale(this).toString().replace("_", "-");
            }
        }
    }

    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }

    /**
     * The order matters here. The bundle must be read before initToolBar, which checks isHideBar,
     * and fixUrl must run before loadUrl. The ext-menu map is built before loading because bridge
     * calls can arrive once the page runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("web_bundle");
        if (bundle != null) {
            mUrl = bundle.getString("web_url");
            isHideBar = bundle.getBoolean("is_hide_toolbar", false);
            isForgotPassword = bundle.getBoolean("is_forgot_password", false);
            userId = bundle.getString("client_bind", "");
            // URLs that carry an identity value or a chat redirect lose the share, copy-link and
            // open-in-browser entries, so the menu offers no way to pass that URL on.
            if (mUrl.contains("userIdentify=") || mUrl.contains("#chat_redirect")) {
                mShowShareMenuItem = false;
                mShowCopyUrlMenuItem = false;
                mShowOpenWithBrowserMenuItem = false;
            }
        }
        // The layout must be set before fixUrl and the init methods, since those look up views by
        // id.
        setContentView(R.layout.activity_webview);
        fixUrl();
        initToolBar();
        initViews();

        mExtMenuItems = new ConcurrentHashMap<>();
        loadUrl();
    }

    /**
     * Loads mUrl, first resolving "#chat_redirect" through an asynchronous property lookup. Both
     * outcomes hop to the UI thread, because WebView methods must be called on the thread that
     * owns the view.
     */
    private void loadUrl() {
        if (mUrl.contains("#chat_redirect")) {
            GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                @Override
                public void onSuccess(String result) {
                    // Only this rewritten URL is loaded; mUrl keeps the unrewritten form, so later
                    // reloads from the error page repeat the lookup.
                    final String replaceUrl = UrlUtils.replaceChatRedirect(mUrl, result);
                    AppWebViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doLoadUrl(replaceUrl);
                        }
                    });
                }

                @Override
                public void onError(GzbErrorCode error) {
                    // On failure the page is still loaded, using the URL with its redirect marker
                    // left in place.
                    AppWebViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doLoadUrl(mUrl);
                        }
                    });
                }
            });
        } else {
            doLoadUrl(mUrl);
        }
    }

    /**
     * An empty URL hides the WebView instead of loading a blank page; a null WebView makes the
     * call a no-op.
     */
    private void doLoadUrl(String url) {
        if (mWebView != null) {
            if (TextUtils.isEmpty(url)) {
                mWebView.setVisibility(View.GONE);
            } else {
                mWebView.loadUrl(url);
            }
        }
    }

    /**
     * Wires the bridge in both directions: the bridge gets this activity as its handler, and the
     * WebView gets the bridge plus this activity as its controller.
     */
    @Override
    protected void initViews() {
        mWebView = (JeWebView) getViewById(R.id.webview);
        jsApi = new WebAppBridge();
        jsApi.attachHandler(this);
        mWebView.setJsApi(jsApi, null);
        mWebView.setJeWebViewController(this);

        // Tapping the built-in error page retries the load, at most once per 3000 ms and only
        // while a network is connected. Example: with the network connected, taps at 0 ms, 2000 ms
        // and 3500 ms after a retry give retries at 0 ms and 3500 ms; the first tap always passes
        // because the timestamp starts at 0.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().contains("android_asset/error")) {
                    if (System.currentTimeMillis() - lastTouchTimestamp > 3 * 1000) {
                        if (NetworkUtils.isNetworkConnected(AppWebViewActivity.this)) {
                            loadUrl();
                            // The timestamp moves only when a retry actually starts, so taps made
                            // while offline never delay the next retry.
                            lastTouchTimestamp = System.currentTimeMillis();
                            // Marks the error entry for removal once the retried page finishes
                            // loading.
                            clearHistory = true;
                        }
                    }
                }
                // Returning false leaves the touch to the WebView, so normal page interaction
                // still works.
                return false;
            }
        });
    }

    /**
     * Every back key press is consumed here and routed through handleGoBack, so the framework's
     * default back handling never runs for the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared click handler for the more button and the toolbar's back and close texts, all
     * registered in initToolBar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_more:
                showMenu();
                break;
            case R.id.action_bar_back:
                handleGoBack();
                break;
            case R.id.action_bar_close:
                handleClose();
                break;
        }
    }

    /**
     * The bridge gets first refusal; local close behaviour runs only when handleClose returns
     * false.
     */
    private void handleClose() {
        if (!jsApi.handleClose()) {
            if (isForgotPassword) {
                goBackToLogin();
            } else {
                finish();
            }
        }
    }

    /**
     * Back resolves in a fixed order: the page's own handler, then the forgot-password route to
     * login, then leaving fullscreen, then WebView history, and finally finishing the activity.
     */
    private void handleGoBack() {
        if (!jsApi.handleGoBack()) {
            // Read before branching; it is only used when the WebView has history to go back to.
            String goBackUrl =  jsApi.getGobackUrl();
            if (isForgotPassword) {
                goBackToLogin();
            } else {
                // Any leftover fullscreen field counts as fullscreen; onHideCustomView itself
                // returns without effect unless both the view and its callback are set.
                if (mFullscreenHolder != null || mCustomView != null || mVideoView != null) {
                    onHideCustomView();
                } else {
                    if (mWebView != null && this.mWebView.canGoBack()) {
                        // With no override URL, ordinary history navigation is used.
                        if (TextUtils.isEmpty(goBackUrl)) {
                            this.mWebView.goBack();
                        } else {
                            // A page-supplied goback URL is loaded as a new navigation instead of
                            // popping history.
                            this.mWebView.loadUrl(goBackUrl);
                        }
                    } else {
                        // Nothing left to go back to in the page, so the activity closes.
                        finish();
                    }
                }
            }
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes every activity in the task, so the login screen
     * becomes the only one left.
     */
    public void goBackToLogin() {
        Intent intent = new Intent(this, LoginInputActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The intent is never started; it only carries the result. With needBack false, the activity
     * finishes without setting a result here.
     */
    public void goBackToLoginForClientBind(boolean needBack) {
        Intent intent = new Intent(this, LoginInputActivity.class);
        if (needBack) {
            intent.putExtra("client_bind", userId);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Releases the WebView: child views are removed, the view is detached from its parent, then
     * destroyed and nulled. Because of the null check, the second call from onPause and onDestroy
     * does nothing.
     */
    public void onFinish() {
        if (mWebView != null) {
            mWebView.removeAllViews();
            // Detaching before destroy keeps the destroyed view out of the layout hierarchy.
            if (this.mWebView.getParent() != null && mWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Detaches the bridge and stops location updates before the WebView is released, so neither
     * keeps calling into a destroyed view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (jsApi != null) {
            jsApi.detach();
        }
        Logger.i(TAG, "destroy app web activity");
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        onFinish();
    }

    /**
     * Builds the toolbar's left and right custom views and attaches click handlers; it depends on
     * isHideBar already having been read from the bundle.
     */
    @Override
    protected void initToolBar() {
        mGzbToolBar = (GzbExtToolBar) ViewUtils.findView(this, R.id.toolbar);
        mLeftActionViewLayout = (LinearLayout) mGzbToolBar.inflateLeftView(R.layout.layout_toolbar_left_title);

        mGzbToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGoBack();
            }
        });

        mProgressBar = (ProgressBar) getViewById(R.id.webview_progressBar);
        // The progress bar is hidden as well; updateProgress also keeps it hidden while isHideBar
        // is true.
        if (isHideBar) {
            mGzbToolBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }

        // 更多按钮
        mBtnMore = (ViewGroup) mGzbToolBar.inflateRightView(R.layout.layout_more_btn);
        GzbRippleView rippleView = (GzbRippleView) ViewUtils.findView(mBtnMore, R.id.tab_more);
        rippleView.setOnClickListener(this);

        mTvBack = (TextView) ViewUtils.findView(mLeftActionViewLayout, R.id.action_bar_back);
        mTvBack.setOnClickListener(this);
        mTvClose = (TextView) ViewUtils.findView(mLeftActionViewLayout, R.id.action_bar_close);
        mTvClose.setOnClickListener(this);
    }

    /**
     * Every activity result, including codes started by this class such as file choosing, scanning
     * and picking, goes to the bridge.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (jsApi != null) {
            jsApi.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Compresses a picked image, Base64-encodes it, and sends the page a JSON result on the main
     * thread. The reported width and height are those of the compressed file. When encoding
     * produces nothing, error 777 is sent instead.
     */
    private void onTranslatePicToJS(File file, final String type, Map<String, String> args, final CallBackFunction callBackFunction) {
        // The returned file may be the original, when it could not be decoded or the target type
        // is unknown, or a scaled copy in the temp folder.
        file = onPressPic(file, type, args);

        String base64Data = null;
        try {
            base64Data = BytesUtils.encodeFileToBase64(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Reads only the image dimensions without allocating pixels, since the encoded data is
        // already in hand.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), op);
        // Builds a data URI such as "data:image/jpeg;base64,..." from the MIME type passed in.
        String imgData = "data:" + type + ";base64," + base64Data;
        String imgType;
        // Any type string without "jpeg" or "jpg" is reported as png.
        if (type.contains("jpeg") || type.contains("jpg")) {
            imgType = "jpg";
        } else {
            imgType = "png";
        }
        if (!TextUtils.isEmpty(base64Data)) {
            // Passing true makes the fastjson object keep insertion order, so keys reach the page
            // in the order they are put.
            JSONObject jsonObject = new JSONObject(true);
            jsonObject.put("result", "true");
            jsonObject.put("quality", args.get("quality"));
            jsonObject.put("imgType", imgType);
            jsonObject.put("imgData", imgData);
            jsonObject.put("imgWidth", String.valueOf(op.outWidth));
            jsonObject.put("imgHeight", String.valueOf(op.outHeight));
            final String finalImgData = jsonObject.toJSONString();
            // The callback may be reached from a worker thread, so delivery is posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBackFunction.onCallBack(finalImgData);
                }
            });
        } else {
            // Here imgType is already "jpg" or "png"; the error builder below repeats the same
            // check on it.
            onTranslatePicToJsError("777", "图片压缩失败", imgType, args, callBackFunction);
        }
    }

    /**
     * Sends a failure result with the same keys as success. errCode and errMsg are added, imgWidth
     * and imgHeight are the number -1 rather than strings, and imgData is a fixed placeholder.
     */
    private void onTranslatePicToJsError(final String errCode, final String errMsg, String type, Map<String, String> args, final CallBackFunction callBackFunction) {
        String imgType = "";
        if (type.contains("jpeg") || type.contains("jpg")) {
            imgType = "jpg";
        } else {
            imgType = "png";
        }
        JSONObject jsonObject = new JSONObject(true);
        jsonObject.put("result", "false");
        jsonObject.put("quality", args.get("quality"));
        jsonObject.put("imgType", imgType);
        jsonObject.put("imgData", "123");
        jsonObject.put("imgWidth", -1);
        jsonObject.put("imgHeight", -1);
        jsonObject.put("errCode", String.valueOf(errCode));
        jsonObject.put("errMsg", String.valueOf(errMsg));
        final String finalImgData = jsonObject.toJSONString();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBackFunction.onCallBack(finalImgData);
            }
        });
    }

    /**
     * Scales the image according to args targetType and target, then saves it beside the temp
     * files. quality defaults to 100 and target to 400 when missing or non-numeric.
     */
    private File onPressPic(File file, String type, Map<String, String> args) {
        String targetType = args.get("targetType");
        // Integer.valueOf throws on null or non-numeric text, so the catch leaves this default in
        // place.
        int quality = 100;
        try {
            quality = Integer.valueOf(args.get("quality"));
        } catch (Exception e) {
        }
        int targetSize = 400;
        StringBuilder fname = new StringBuilder();
        // The name becomes "js_chooseImg_<targetType>_<epoch millis>_<original name>", so repeated
        // calls create separate files.
        fname.append("js_chooseImg_").append(targetType).append('_').append(new Date().getTime()).append('_');
        // A file that cannot be decoded leaves bm null, and the original file is returned
        // untouched.
        Bitmap bm = BitmapFactory.decodeFile(file.getPath());
        if (bm != null) {
            File saveSmallFile = null;
            // "default" fits the longer side to target and keeps the aspect ratio. Example with
            // target 400: 1200x800 becomes w=400 and h=(400/1200)*800=266.66, truncated to 266; an
            // 800x1200 image becomes 266x400. Square images take the else branch.
            if ("default".equalsIgnoreCase(targetType)) {
                int h;
                int w;
                if (bm.getWidth() > bm.getHeight()) {
                    targetSize = 400;
                    try {
                        targetSize = Integer.valueOf(args.get("target"));
                    } catch (Exception e) {
                    }
                    w = targetSize;
                    // Float division keeps the ratio before the cast truncates; integer division
                    // would yield 0 for any image wider than target.
                    h = (int) ((float) targetSize / bm.getWidth() * bm.getHeight());
                } else {
                    targetSize = 400;
                    try {
                        targetSize = Integer.valueOf(args.get("target"));
                    } catch (Exception e) {
                    }
                    h = targetSize;
                    w = (int) ((float) targetSize / bm.getHeight() * bm.getWidth());
                }
                File createFile = new File(PATHConstant.TEMP_FILES_PATH);
                // Scaling is not clamped, so a target larger than the image enlarges it.
                saveSmallFile = saveBmpToDisk(Bitmap.createScaledBitmap(bm, w, h, false), type, quality, createFile.getPath(), fname.append(String.valueOf(file.getName())).toString());
            } else if ("width".equalsIgnoreCase(targetType)) {
                try {
                    targetSize = Integer.valueOf(args.get("target"));
                } catch (Exception e) {
                }
                // Uses the same float-then-truncate scaling as the default branch.
                int h = (int) ((float) targetSize / bm.getWidth() * bm.getHeight());
                File createFile = new File(PATHConstant.TEMP_FILES_PATH);
                saveSmallFile = saveBmpToDisk(Bitmap.createScaledBitmap(bm, targetSize, h, false), type, quality, createFile.getPath(), fname.append(String.valueOf(file.getName())).toString());
            } else if ("height".equalsIgnoreCase(targetType)) {
                try {
                    targetSize = Integer.valueOf(args.get("target"));
                } catch (Exception e) {
                }
                int w = (int) ((float) targetSize / bm.getHeight() * bm.getWidth());
                File createFile = new File(PATHConstant.TEMP_FILES_PATH);
                saveSmallFile = saveBmpToDisk(Bitmap.createScaledBitmap(bm, w, targetSize, false), type, quality, createFile.getPath(), fname.append(String.valueOf(file.getName())).toString());
            }
            // A failed save keeps the original file, so the caller always has a file path to work
            // with.
            if (saveSmallFile != null) {
                file = saveSmallFile;
            }
        }
        return file;
    }

    /**
     * Writes bitmap to dirPath/fileName as JPEG when type mentions jpg or jpeg, otherwise as PNG.
     * Missing folders are created and an existing file is overwritten. Returns null when the
     * bitmap, folder or name is missing. Once the File object exists it is returned even if a
     * later step threw, because the error is only logged.
     */
    @WorkerThread
    public File saveBmpToDisk(Bitmap bitmap, String type, int quality, String dirPath, String fileName) {
        if (bitmap != null && !TextUtils.isEmpty(dirPath) && !TextUtils.isEmpty(fileName)) {
            FileOutputStream fos = null;
            File result = null;
            try {
                File file = new File(dirPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                result = new File(file, fileName);
                // Creating the file in advance is harmless; FileOutputStream would create it
                // anyway, and it truncates an existing one.
                if (!result.exists()) {
                    result.createNewFile();
                }
                result.setReadable(true);
                result.setWritable(true);
                fos = new FileOutputStream(result);
                // Same substring rule as onTranslatePicToJS, so the saved format matches the
                // data-URI type reported to the page.
                if (type.contains("jpg") || type.contains("jpeg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                } else {
                    // PNG is lossless, so Android ignores the quality value for this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
                }
            } catch (Throwable t) {
                Logger.e(TAG, "# saveSmallBmp : ", t);

            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                    } catch (Throwable t) {
                    }
                    try {
                        fos.close();
                    } catch (Throwable t) {
                    }
                }
            }
            // Flushing and closing happen in finally, so the stream is released on both the
            // success and the failure path.
            return result;
        }
        return null;
    }

    /**
     * Called from the WebView with the page title; unlike setWebTitle it sets empty titles too.
     */
    @Override
    public void updateTitle(String title) {
        mGzbToolBar.setTitle(title);
    }

    /**
     * Hides the bar at 100 percent or when bars are hidden, and shows it for every other value.
     * Example: 40 shows the bar at 40, and 100 hides it.
     */
    @Override
    public void updateProgress(final int newProgress) {
        // Setting GONE first, then the value, then the final visibility means the bar never
        // briefly shows a stale value.
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setProgress(newProgress);
        mProgressBar.setVisibility(newProgress != 100 && !isHideBar ? View.VISIBLE : View.GONE);
    }

    /**
     * Each new page load shows back and close again and calls the bridge's reset, so a page's
     * earlier setBar choices do not carry over to the next page.
     */
    @Override
    public void onLoadStart() {
        mTvClose.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.VISIBLE);
        if (jsApi != null) {
            jsApi.reset();
        }
    }

    /**
     * Runs after the retried page has finished, so clearing history at this point leaves the new
     * page as the only entry.
     */
    @Override
    public void onPageLoadFinish() {
        if (clearHistory) {
            clearHistory = false;
            mWebView.clearHistory();
        }
    }

    /**
     * Single-file chooser: the callback is parked in the bridge, and the bridge requests
     * permissions before choosing; the chosen file returns through onActivityResult.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        jsApi.setUploadCallback(uploadMsg);
        jsApi.requestMediaPermissions();
    }

    /**
     * Multi-file variant of openFileChooser, following the same bridge path.
     */
    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        jsApi.setMultiUploadCallback(filePathCallback);
        jsApi.requestMediaPermissions();
    }

    /**
     * New-window requests from the page are not opened.
     */
    @Override
    public void onCreateView(WebView view, Message resultMsg) {
        // ignore
    }

    /**
     * Downloads args url into the temp folder, shows a spinner dialog with a percentage, then
     * opens the file with a viewer chosen by the response Content-Type. On failure it replies with
     * error 702; on success it replies {"result":"true"} after the viewer starts.
     */
    private void onResponseJsOpenFile(Map<String, String> args, final CallBackFunction callBackFunction) {
        final Application context = getApplication();
        String url = args.get("url");

        // Naming the file by the MD5 hex of the URL means a repeat download of the same URL
        // overwrites the same file.
        File file = new File(PATHConstant.TEMP_FILES_PATH, MD5.hex(url));
        final File storeFile = file;
        // A one-element array lets the anonymous listeners below assign and share the dialog
        // instance.
        final ProgressDialog[] mDialog = new ProgressDialog[1];
        downloadFile(url, file, new UIProgressListener() {
            @Override
            public void onStart(long currentByteReadLen, long totalByteLen, boolean isDone) {
                String message = String.format(context.getResources().getString(R.string.downloading_file), 0);
                mDialog[0] = new ProgressDialog(AppWebViewActivity.this);
                mDialog[0].setTitle(context.getResources().getString(R.string.tip));
                mDialog[0].setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog[0].setMessage(message);
                mDialog[0].setIndeterminate(false);
                mDialog[0].setCancelable(false);
                mDialog[0].setCanceledOnTouchOutside(false);
                mDialog[0].setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
                // The dialog is created even when the activity is finishing, but it is shown only
                // when the activity is not.
                if (!AppWebViewActivity.this.isFinishing()) {
                    mDialog[0].show();
                }
            }

            @Override
            public void onProgress(long currentByteReadLen, long totalByteLen, boolean isDone) {
                // Percentage from bytes read over the total, truncated. Example: 512 of 2048 bytes
                // shows 25.
                String message = String.format(context.getResources().getString(R.string.downloading_file), (int) ((double) currentByteReadLen / (double) totalByteLen * 100));
                mDialog[0].setMessage(message);
            }

            @Override
            public void onFinish(long currentByteReadLen, long totalByteLen, boolean isDone) {
                // The dialog is dismissed only when the listener reports completion; the response
                // and failure paths below dismiss it as well.
                if (isDone) {
                    mDialog[0].dismiss();
                }
            }
        }, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppWebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog[0] != null) {
                            mDialog[0].dismiss();
                        }
                        JSONObject jsonObject = new JSONObject(true);
                        jsonObject.put("result", "false");
                        jsonObject.put("errCode", "702");
                        jsonObject.put("errMsg", "文件下载失败");
                        callBackFunction.onCallBack(jsonObject.toJSONString());
                    }
                });
            }

            // By now downloadFile has fully written the body to storeFile, so the viewer opens a
            // complete file.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the network thread, before the hop to the UI thread.
                final String contentTypes = parseContentTypes(response);
                AppWebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog[0] != null) {
                            mDialog[0].dismiss();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Tags the file URI with the MIME type so the system can pick a viewer.
                        intent.setDataAndType(Uri.fromFile(storeFile), contentTypes);
                        // NEW_TASK is needed because the intent is started from the application
                        // context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        JSONObject jsonObject = new JSONObject(true);
                        jsonObject.put("result", "true");
                        callBackFunction.onCallBack(jsonObject.toJSONString());
                    }
                });
            }

            @NonNull
            private String parseContentTypes(Response response) {
                List<String> contentTypes = response.headers("Content-Type");
                if (contentTypes != null && !contentTypes.isEmpty()) {
                    StringBuilder b = new StringBuilder();
                    for (String t : contentTypes) {
                        if (!TextUtils.isEmpty(t)) {
                            b.append(t).append(';');
                        }
                    }
                    if (!TextUtils.isEmpty(b)) {
                        // Drops the trailing ';' appended after the last value.
                        return b.substring(0, b.length() - 1).trim().toLowerCase();
                    }
                }
                return "*/*";
            }
        });
    }

    /**
     * Downloads url into downloadFile asynchronously. Non-2xx responses close the body and are
     * turned into a failure with "HTTP <code>". Only after the whole body is written does
     * callback.onResponse run, on OkHttp's worker thread.
     */
    private void downloadFile(String url, final File downloadFile, IProgressListener listener, final okhttp3.Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        ProgressClientBuilder builder = new ProgressClientBuilder();
        // Connect, read and write timeouts are one minute each, and the progress listener is
        // attached to the response body.
        OkHttpClient client = builder.begin(request.isHttps())
                .setConnectTimeout(1, TimeUnit.MINUTES)
                .setReadTimeout(1, TimeUnit.MINUTES)
                .setWriteTimeout(1, TimeUnit.MINUTES)
                .addProgressResponseListener(listener)
                .end();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error page must not be saved as the file, so the response is closed and
                // reported as a failure.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Okio's sink would also create the file; this call only makes sure the file
                // exists before writing.
                if (!downloadFile.exists()) {
                    downloadFile.createNewFile();
                }
                // try-with-resources closes both the network source and the file sink, even when
                // writing throws.
                try (Source source = response.body().source(); BufferedSink sink = Okio.buffer(Okio.sink(downloadFile))) {
                    sink.writeAll(source);
                }
                // The response passed on has already been consumed, so the callback can read
                // headers but not the body.
                callback.onResponse(call, response);
            }
        });
    }

    /**
     * Ignores the requested orientation and delegates, so fullscreen always goes to sensor
     * landscape.
     */
    @Override
    public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        return onShowCustomView(view, callback);
    }

    /**
     * Shows page fullscreen content over the whole window. The orientation is saved, the view is
     * wrapped in a FullscreenHolder on the decor view, the screen is kept on and the window goes
     * fullscreen. A focused VideoView gets listeners that leave fullscreen when playback ends. A
     * null view, or a second request while one is showing, returns false, and the second request's
     * callback is told it was hidden.
     */
    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (view == null) {
            return false;
        }
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null && callback != null) {
            callback.onCustomViewHidden();
            return false;
        }
        // The orientation must be saved here, before landscape is forced further down.
        mCustomView = view;
        mOriginalOrientation = getRequestedOrientation();
        mFullscreenHolder = new FullscreenHolder(this);
        mFullscreenHolder.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Adding to the decor view puts the holder above the toolbar and the WebView rather than
        // inside the content layout.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        FrameLayout.LayoutParams framelayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        decorView.addView(mFullscreenHolder, framelayoutParams);
        mCustomView.setKeepScreenOn(true);
        // Must run after mCustomView is set, because setCustomFullscreen picks its target view
        // from that field.
        setCustomFullscreen(true);
        // Only a FrameLayout whose focused child is a VideoView gets the auto-close listeners;
        // other fullscreen content stays until back or the page ends it.
        if (view instanceof FrameLayout && ((FrameLayout) view).getFocusedChild() instanceof VideoView) {
            // Handle video playback errors
            mVideoView = (VideoView) ((FrameLayout) view).getFocusedChild();
            mVideoView.setOnErrorListener(new VideoCompletionListener());
            mVideoView.setOnCompletionListener(new VideoCompletionListener());
        }

        // Stored last; onHideCustomView treats a missing callback as "nothing showing".
        mCustomViewCallback = callback;
        // Show custom view in landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // true tells the WebView that this activity took the fullscreen view.
        return true;
    }

    /**
     * Reverses onShowCustomView: removes the holder, turns off keep-screen-on and fullscreen,
     * clears the fields and restores the saved orientation. Returns false when nothing is showing.
     */
    @Override
    public boolean onHideCustomView() {
        // Both fields are required, so a partly set state is left alone and reported as not
        // handled.
        if (mCustomView == null || mCustomViewCallback == null) {
            return false;
        }
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        if (decorView != null) {
            decorView.removeView(mFullscreenHolder);
        }
        // The WebView is told the view was hidden only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCustomView.setKeepScreenOn(false);
        // Must run before mCustomView is nulled so the system UI reset targets the fullscreen
        // view.
        setCustomFullscreen(false);
        // Clearing these fields is what handleGoBack and onShowCustomView use to see that
        // fullscreen has ended.
        this.mFullscreenHolder = null;
        this.mCustomView = null;
        if (mVideoView != null) {
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnCompletionListener(null);
            mVideoView = null;
        }
        // Restore the original orientation.
        setRequestedOrientation(mOriginalOrientation);
        // Reports the view as hidden whether or not a VideoView was involved.
        return true;
    }

    /**
     * Landscape always hides the toolbar; portrait shows it again unless the bundle asked for it
     * hidden. This makes the toolbar disappear during forced-landscape fullscreen and come back
     * afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGzbToolBar.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !isHideBar) {
            mGzbToolBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes fullscreen when video playback ends.
     */
    private class VideoCompletionListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            onHideCustomView();
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on the window's attributes; when clearing, it also resets
     * system UI flags on the fullscreen view or, if none, on mContentFrame.
     */
    private void setCustomFullscreen(boolean fullscreen) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (fullscreen) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            // Clears only the fullscreen bit and keeps every other window flag.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                mContentFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        window.setAttributes(layoutParams);
    }

    /**
     * Clears any earlier capture URI before launching the chooser, so a stale path is never
     * reused.
     */
    private void selectFile() {
        mPhotoUri = null;
        Intent i = createFileChooserIntent();
        startActivityForResult(i, FILECHOOSER_RESULTCODE);
    }

    /**
     * Builds a system chooser whose main option is a generic openable-file picker of any type,
     * with camera capture and gallery pick offered as extra entries.
     */
    private Intent createFileChooserIntent() {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // title
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        // add the intents to the list chooser
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{openCamera(), openImagePick()});
        // The generic picker is the chooser's primary target.
        chooser.putExtra(Intent.EXTRA_INTENT, openExplorer());
        return chooser;
    }

    /**
     * Gallery pick restricted to images in external media storage.
     */
    private Intent openImagePick() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    /**
     * CATEGORY_OPENABLE limits results to content that can be opened as a stream.
     */
    private Intent openExplorer() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    /**
     * The bridge builds the camera intent, so the capture output location is managed there.
     */
    private Intent openCamera() {
        return jsApi.createCameraIntent();
    }

    /**
     * Video capture into the temp folder, named by getPhotoFileName; the same URI is kept in
     * mPhotoUri for reading back after capture.
     */
    private Intent openVideo() {
        File file = new File(PATHConstant.TEMP_FILES_PATH);
        File finalJpeg = new File(file, getPhotoFileName());
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mPhotoUri = Uri.fromFile(finalJpeg);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(finalJpeg));
        return intent;
    }

    /**
     * Produces "PHOTO_" followed by yyyyMMdd_HHmmss and ".jpg", so names differ at one-second
     * resolution.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Applies a page's toolbar request. onlyCallBack lists which of "close" and "goback" the page
     * wants to receive, hideMoreBtn toggles the more button, and left picks which of back and
     * close stay visible.
     */
    private void onResponseJsSetBar(Map<String, String> args, CallBackFunction callBackFunction) {
        String onlyCallBack  = args.get("onlyCallBack");
        // fastjson returns null for a null string, so a missing onlyCallBack just leaves no custom
        // buttons.
        List<String> callBackList = JSON.parseObject(onlyCallBack, new TypeReference<List<String>>() {});
        // Cleared before refilling, so each call replaces the previous registrations.
        mCustomButtons.clear();
        if (callBackList != null) {
            if (callBackList.contains("close")) {
                mCustomButtons.put("close", callBackFunction);
            }
            if (callBackList.contains("goback")) {
                mCustomButtons.put("goback", callBackFunction);
            }
        }

        // The more button changes only when hideMoreBtn is present; exactly "true" hides it and
        // any other value shows it.
        if (args.containsKey("hideMoreBtn")) {
            if ("true".equals(args.get("hideMoreBtn"))) {
                mBtnMore.setVisibility(View.GONE);
            } else {
                // 默认显示更多按钮
                mBtnMore.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(args.get("right"))) {

        }

        String gobackUrl  = args.get("gobackUrl");
        // left is a JSON array such as ["goback","close"]; each listed name shows its text view
        // and an unlisted one hides it.
        String leftJsonArray = args.get("left");
        List<String> leftList = JSON.parseObject(leftJsonArray, new TypeReference<List<String>>() {});
        if (leftList != null && !leftList.isEmpty()) {
            if (leftList.contains("close")) {
                mTvClose.setVisibility(View.VISIBLE);
            } else {
                mTvClose.setVisibility(View.GONE);
            }
            if (leftList.contains("goback")) {
                mTvBack.setVisibility(View.VISIBLE);
            } else {
                mTvBack.setVisibility(View.GONE);
            }
        } else {
            // A missing or empty left array hides both back and close.
            mTvClose.setVisibility(View.GONE);
            mTvBack.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the QR scanner with the server address pairs. With needResult true it waits for a
     * result under OBTAIN_SCAN_QR_CODE, which reaches the bridge through onActivityResult;
     * otherwise it just starts the scanner.
     */
    private void onResponseJsScanQRCode(Map<String, String> args, CallBackFunction callBackFunction) {
        boolean needResult = Boolean.parseBoolean(args.get("needResult"));
        Intent intent = new Intent(this, ScannerActivity.class);
        // The raw cast turns the address list into the CharSequence list the intent extra
        // requires.
        intent.putCharSequenceArrayListExtra("addr_pair", (ArrayList)GzbIMClient.mServerAddr.getAddrPairList());
        // Boolean.parseBoolean treats null and anything other than "true" (ignoring case) as
        // false.
        if (needResult) {
            intent.putExtra("needResult", true);
            startActivityForResult(intent, OBTAIN_SCAN_QR_CODE);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Opens another web app by its id. The app agent's URL gets domain substitution and, for chat
     * redirects, the identity rewrite; it then opens inside a new instance of this activity when
     * the show mode is INNER, or externally otherwise.
     */
    private void onResponseOpenWebApp(Map<String, String> args, final CallBackFunction callBackFunction) {
        GzbId gzbId = new GzbId(args.get("id"), GzbIdType.WEB_APP);
        final AppAgent appAgent = GzbIMClient.getInstance().appAgentModule().getAppAgentBy(gzbId);
        // Domain replacement happens before the redirect check, so every branch below uses the
        // substituted URL.
        final String url = GzbIMClient.mServerAddr.replaceUrlDomain(appAgent.getUrl());
        if (url.contains("#chat_redirect")) {
            GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                @Override
                public void onSuccess(String result) {
                    // The rewritten URL goes into a fresh bundle, and the new instance repeats
                    // fixUrl on it.
                    if (appAgent.getShowMode() == AppAgent.ShowMode.INNER) {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_url", UrlUtils.replaceChatRedirect(url, result));
                        AppWebViewActivity.this.startActivity(IntentUtils.openWebView(AppWebViewActivity.this, AppWebViewActivity.class, bundle));
                    } else {
                        try {
                            AppWebViewActivity.this.startActivity(IntentUtils.openLink(UrlUtils.replaceChatRedirect(url, result)));
                        } catch (android.content.ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(GzbErrorCode error) {
                    // If the lookup fails, the unrewritten URL is opened in the same way.
                    if (appAgent.getShowMode() == AppAgent.ShowMode.INNER) {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_url", url);
                        AppWebViewActivity.this.startActivity(IntentUtils.openWebView(AppWebViewActivity.this, AppWebViewActivity.class, bundle));
                    } else {
                        try {
                            AppWebViewActivity.this.startActivity(IntentUtils.openLink(url));
                        } catch (android.content.ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // URLs without a redirect skip the lookup and open directly.
            if (appAgent.getShowMode() == AppAgent.ShowMode.INNER) {
                Bundle bundle = new Bundle();
                bundle.putString("web_url", url);
                this.startActivity(IntentUtils.openWebView(this, AppWebViewActivity.class, bundle));
            } else {
                try {
                    this.startActivity(IntentUtils.openLink(url));
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts an image pick for the page, with actionType "gallery", "camera" or anything else
     * (default). The chosen image returns under REQUEST_CODE_CHOOSE_IMAGE through
     * onActivityResult.
     */
    private void onResponseJsChooseImg(Map<String, String> args, final CallBackFunction callBackFunction) {
        String actionType = "";
        // A missing actionType counts as "default".
        if (args.get("actionType") == null) {
            actionType = "default";
        } else {
            actionType = args.get("actionType");
        }
        // Gallery picking needs no camera permission, so it starts right away.
        if (actionType.equals("gallery")) {
            startActivityForResult(Intent.createChooser(openImagePick(),
                    "Image Chooser"), REQUEST_CODE_CHOOSE_IMAGE);
        } else {
            final String type = actionType;
            // Camera and default modes start only after camera permission is granted; on denial
            // nothing is launched, and the request shows its own dialog.
            requestCameraPermission(new IResult<Void, Void>() {
                @Override
                public void onSuccess(Void result) {
                    // Camera only, wrapped in a chooser.
                    if (type.equals("camera")) {
                        Intent cameraIntent =
                                Intent.createChooser(openCamera(), "Image Chooser");
                        startActivityForResult(cameraIntent,
                                REQUEST_CODE_CHOOSE_IMAGE);
                    } else {
                        // This branch starts the gallery chooser with the camera offered as an
                        // extra option.
                        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
                        chooser.addCategory(Intent.CATEGORY_OPENABLE);
                        chooser.setType("image/*");
                        Intent i = Intent.createChooser(openImagePick(),
                                "Image Chooser");
                        i.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{openCamera()});
                        startActivityForResult(i, REQUEST_CODE_CHOOSE_IMAGE);
                    }
                }

                // Never called by requestCameraPermission, which reports only success.
                @Override
                public void onError(Void s) {

                }
            });
        }
    }

    /**
     * Opens the contact picker for the page. An optional items JSON is loaded into the shared
     * group-tree source, and in multi mode users from the user JSON are pre-selected with their
     * unselect flag. The type "single" picks one contact with request code PICK_FORM_WEB_SINGLE;
     * anything else uses PICK_FORM_WEB_MUTIL.
     */
    private void onResponseJsOpenContact(Map<String, String> args, CallBackFunction callBackFunction) {
        String type = args.get("type");
        String user = args.get("user");
        String tenementId  = args.get("tenementId");
        String limitStr  = args.get("limit");
        int limit = -1;
        // A missing limit means no limit.
        if (TextUtils.isEmpty(limitStr)) {
            limit = Integer.MAX_VALUE;
        } else {
            // Integer.valueOf throws NumberFormatException for non-numeric text, and nothing here
            // catches it.
            limit = Integer.valueOf(limitStr);
        }
        String unselect = args.get("unselect");
        // Pre-selected entries default to unselectable unless unselect says otherwise.
        boolean valueUnselect = true;
        if (!TextUtils.isEmpty(unselect)) {
            valueUnselect = Boolean.parseBoolean(unselect);
        }
        Logger.d(TAG, "type " + type + " tenementId " + tenementId + " limit " + limit);

        String items = args.get("items");
        // The group-tree source is shared, so it is cleared first to keep earlier requests' trees
        // out.
        GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().clear();
        if (!TextUtils.isEmpty(items)) {
            List<JSONGroupTree> groupTreeList = JSON.parseObject(items, new TypeReference<List<JSONGroupTree>>() {});
            if (!CollectionUtils.isEmpty(groupTreeList)) {
                for (JSONGroupTree groupTree : groupTreeList) {
                    // Builds three levels, tree, group and child, each with its id, name and
                    // order.
                    PickGroupTreeDataSource.GroupTree tree = new PickGroupTreeDataSource.GroupTree(groupTree.getId(), groupTree.getName(), groupTree.getOrder());
                    GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().addGroupTree(tree);
                    for (JSONGroup group: groupTree.getGroupList()) {
                        PickGroupTreeDataSource.Group group0 = new PickGroupTreeDataSource.Group(group.getId(), group.getName(), group.getOrder());
                        tree.addGroup(group0);
                        for (JSONGroupChildren children: group.getChildrenList()) {
                            group0.addChild(new PickGroupTreeDataSource.Children(children.getId(), children.getName(), children.getOrder()));
                        }
                        // Sorting goes bottom-up: children inside each group, then groups inside
                        // each tree, then all trees at the end.
                        group0.sort();
                    }
                    tree.sort();
                }
                GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().sort();
            }
        }

        // A null type counts as multi-select.
        if (type == null || !type.equals("single")) {
            List<JSONWebUser> webUsers = JSON.parseObject(user, new TypeReference<ArrayList<JSONWebUser>>() {});
            GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
            if (!CollectionUtils.isEmpty(webUsers)) {
                for (JSONWebUser webUser : webUsers) {
                    // Every listed user is added to the shared pick list as pre-selected before
                    // the picker opens.
                    GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(webUser.getId(), valueUnselect));
                }
            }
            // Mode 2 opens the picker for multiple choice, and mode 1 for single choice below.
            startActivityForResult(PickMemberUtils.openPickMemberFromWeb(this, getString(R.string.room_pick_session_participator), tenementId, 2, limit == -1 ? Integer.MAX_VALUE : limit), AppWebViewActivity.PICK_FORM_WEB_MUTIL);
        } else {
            // Single mode starts with an empty pick list and no pre-selection.
            GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
            startActivityForResult(PickMemberUtils.openPickMemberFromWeb(this, getString(R.string.room_pick_session_participator), tenementId, 1, limit == -1 ? Integer.MAX_VALUE : limit), AppWebViewActivity.PICK_FORM_WEB_SINGLE);
        }
    }

    /**
     * Opens the session picker for the page. It builds a pickFeature bitmask from sessionType,
     * optional tenement ids and an optional group tree, pre-selects the selected sessions, stores
     * the callback and starts the picker with REQUEST_PICKMEMBER_FORWARD.
     */
    private void onResponseJsSelectSession(Map<String, String> args, CallBackFunction callBackFunction) {
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        boolean isMulti = false;
        try {
            isMulti = Boolean.valueOf(args.get("multiple"));
        } catch (Exception e) {
        }
        // Mode 2 is multi-select and mode 1 single; a missing or non-"true" multiple gives 1.
        int mode = isMulti ? 2 : 1;

        String tempTitle = args.get("title");
        String title = TextUtils.isEmpty(tempTitle) ? getString(R.string.room_pick_session_participator) : tempTitle;
        String tenementId = args.get("tenementId");
        String tenementIds = args.get("tenementIds");
        List<String> tenementList = new ArrayList<>();
        // tenementIds, a JSON array, takes precedence over the single tenementId.
        if (!TextUtils.isEmpty(tenementIds)) {
            tenementList = JSON.parseArray(tenementIds, String.class);
        } else if (!TextUtils.isEmpty(tenementId)) {
            tenementList.add(tenementId);
        }

        String limitStr  = args.get("limit");
        int limit = -1;
        if (TextUtils.isEmpty(limitStr)) {
            limit = Integer.MAX_VALUE;
        } else {
            limit = Integer.valueOf(limitStr);
        }

        String unselect = args.get("unselect");
        boolean valueUnselect = true;
        if (!TextUtils.isEmpty(unselect)) {
            valueUnselect = Boolean.parseBoolean(unselect);
        }

        // Bits set per sessionType token: "user" sets 0x21, plus 0x02 when the friend tab is
        // visible; "chatroom" sets 0x04, plus 0x08 when the top tab is visible; "publicAccount"
        // sets 0x40 and "localContact" sets 0x10 when their tabs are visible; "visitor" sets 0x80.
        // Example: ["user","chatroom"] with both tabs visible gives 0x21|0x02|0x04|0x08 = 0x2F.
        int pickFeature = 0x00;
        String sessionTypeJsonArray = args.get("sessionType");
        if (!TextUtils.isEmpty(sessionTypeJsonArray)) {
            List<String> sessionTypes = JSON.parseArray(sessionTypeJsonArray, String.class);
            if (!CollectionUtils.isEmpty(sessionTypes)) {
                // "user" with at least one tenement id sets exactly 0x01, and the other listed
                // types are not applied.
                if (sessionTypes.contains("user") && !CollectionUtils.isEmpty(tenementList)) {
                    pickFeature = 0x01;
                } else {
                    // 过滤调部门选人功能
                    tenementList.clear();

                    // Tokens not listed are ignored, and duplicates do nothing because the bits
                    // are OR-ed.
                    for (String s : sessionTypes) {
                        if (s.equals("user")) {
                            // 最近联系人（联系人 + 群组）
                            pickFeature |= 0x21;
                            ContactExtraInfo.PersonalItem tabFriendItem = UIConfig.getInstance(this).getPersonalItem("friend");
                            // A missing tab configuration counts as visible.
                            boolean isFriendVisible = tabFriendItem != null ? tabFriendItem.getVisible() : true;
                            if (isFriendVisible) {
                                pickFeature |= 0x02;
                            }
                        } else if (s.equals("chatroom")) {
                            pickFeature |= 0x04;
                            ContactExtraInfo.PersonalItem tabGroupChatItem = UIConfig.getInstance(this).getPersonalItem("top");
                            boolean isGroupChatVisible = tabGroupChatItem != null ? tabGroupChatItem.getVisible() : true;
                            if (isGroupChatVisible) {
                                pickFeature |= 0x08;
                            }
                        } else if (s.equals("publicAccount")) {
                            ContactExtraInfo.PersonalItem tabGroupChatItem = UIConfig.getInstance(this).getPersonalItem("publicAccount");
                            boolean isGroupChatVisible = tabGroupChatItem != null ? tabGroupChatItem.getVisible() : true;
                            if (isGroupChatVisible) {
                                pickFeature |= 0x40;
                            }
                        } else if (s.equals("localContact")) {
                            ContactExtraInfo.PersonalItem tabGroupChatItem = UIConfig.getInstance(this).getPersonalItem("localContact");
                            boolean isGroupChatVisible = tabGroupChatItem != null ? tabGroupChatItem.getVisible() : true;
                            if (isGroupChatVisible) {
                                pickFeature |= 0x10;
                            }
                        } else if (s.equals("visitor")) {
                            // Visitor sessions have no tab visibility check.
                            pickFeature |= 0x80;
                        }
                    }
                }
            }
        }

        String items = args.get("items");
        // Same tree rebuild as onResponseJsOpenContact; a non-empty tree also adds bit 0x100.
        GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().clear();
        if (!TextUtils.isEmpty(items)) {
            List<JSONGroupTree> groupTreeList = JSON.parseObject(items, new TypeReference<List<JSONGroupTree>>() {});
            if (!CollectionUtils.isEmpty(groupTreeList)) {
                for (JSONGroupTree groupTree : groupTreeList) {
                    PickGroupTreeDataSource.GroupTree tree = new PickGroupTreeDataSource.GroupTree(groupTree.getId(), groupTree.getName(), groupTree.getOrder());
                    GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().addGroupTree(tree);
                    for (JSONGroup group: groupTree.getGroupList()) {
                        PickGroupTreeDataSource.Group group0 = new PickGroupTreeDataSource.Group(group.getId(), group.getName(), group.getOrder());
                        tree.addGroup(group0);
                        for (JSONGroupChildren children: group.getChildrenList()) {
                            group0.addChild(new PickGroupTreeDataSource.Children(children.getId(), children.getName(), children.getOrder()));
                        }
                        group0.sort();
                    }
                    tree.sort();
                }
                GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().sort();
                pickFeature |= 0x100;
            }
        }

        // Each selected session is mapped to the pick type matching its sessionType; unknown types
        // are skipped. Local contacts reuse the session id as both id and vcard value.
        List<JSONSelectedSession> webSessions = JSON.parseObject(args.get("selected"), new TypeReference<ArrayList<JSONSelectedSession>>() {});
        if (!CollectionUtils.isEmpty(webSessions)) {
            for (JSONSelectedSession webSession : webSessions) {
                if (webSession.getSessionType().equals("user")) {
                    GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(webSession.getSessionId(), valueUnselect));
                } else if (webSession.getSessionType().equals("chatroom")) {
                    GzbIMClient.getInstance().contactModule().getPickList().add(new PickChatRoom(webSession.getSessionId(), webSession.getName(), valueUnselect));
                } else if (webSession.getSessionType().equals("publicAccount")) {
                    GzbIMClient.getInstance().contactModule().getPickList().add(new PickPublicAccount(webSession.getSessionId(), webSession.getName(), webSession.getIcon(),
                            valueUnselect));
                } else if (webSession.getSessionType().equals("localContact")) {
                    GzbIMClient.getInstance().contactModule().getPickList().add(new PickLocalContact(webSession.getSessionId(), webSession.getSessionId(), new VcardItem(webSession.getSessionId(), 2), valueUnselect));
                } else if (webSession.getSessionType().equals("visitor")) {
                    GzbIMClient.getInstance().contactModule().getPickList().add(new PickVisitorAccount(webSession.getSessionId(), webSession.getName(), valueUnselect));
                }
            }
        }

        // Kept so the picker's result can be answered after it returns.
        mPickMemberCallback = callBackFunction;

        // limit here stays Integer.MAX_VALUE when missing, and there is no -1 mapping as in
        // onResponseJsOpenContact.
        startActivityForResult(PickMemberUtils.openPickMemberForJs(this, title, tenementList,
                pickFeature, mode, limit), REQUEST_PICKMEMBER_FORWARD);
    }

    /**
     * Replies with the current app locale in hyphen form, for example zh_CN becomes "zh-CN"; an
     * empty locale string also yields "zh-CN".
     */
    private void onResponseJsGetLanguage(Map<String, String> args, final CallBackFunction callBackFunction) {
        final JSONObject jsonObject = new JSONObject(true);
        jsonObject.put("result", "true");
        String locale = StringResLocalizationUtils.getCurrentLocale(this).toString();
        // Only the first underscore matters in practice, but replace converts every '_' to '-'.
        jsonObject.put("language", TextUtils.isEmpty(locale) ? "zh-CN" : locale.replace('_', '-'));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBackFunction.onCallBack(jsonObject.toJSONString());
            }
        });
    }

    /**
     * Registers a page-defined menu entry by id and title, replacing any entry with the same id.
     * Missing id or title answers error 402 right away. On success no immediate reply is sent; the
     * stored callback answers {"result":"true"} from ExtMenuItem.onClick.
     */
    private void onResponseJsAddMenuItem(Map<String, String> args, CallBackFunction callBackFunction) {
        String id = args.get("id");
        String title = args.get("title");
        JSONObject jsonObject = new JSONObject(true);
        // TextUtils.isEmpty treats null and "" alike, so either missing field fails.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(title)) {
            jsonObject.put("result", "false");
            jsonObject.put("errCode", "402");
            jsonObject.put("errMsg", "参数错误");
            callBackFunction.onCallBack(jsonObject.toJSONString());
        } else {
            // The button refresh runs only on success; the error path returns without changing
            // visibility.
            mExtMenuItems.put(id, new ExtMenuItem(id, title, callBackFunction));
            setShowMoreMenu();
        }
    }

    /**
     * Removes menu entries listed in the ids JSON array. Unknown ids are ignored and still count
     * as success, while a missing ids value answers error 402.
     */
    private void onResponseJsRemoveMenuItem(Map<String, String> args, CallBackFunction callBackFunction) {
        String ids = args.get("ids");
        List<String> idList = null;
        if (!TextUtils.isEmpty(ids)) {
            idList = JSON.parseObject(ids, new TypeReference<List<String>>() {});
        }
        JSONObject jsonObject = new JSONObject(true);
        // A JSON "null" also parses to null and is reported as the same parameter error.
        if (idList == null) {
            jsonObject.put("result", "false");
            jsonObject.put("errCode", "402");
            jsonObject.put("errMsg", "参数错误");
            callBackFunction.onCallBack(jsonObject.toJSONString());
        } else {
            // Removal tolerates ids that are not present.
            for (String key : idList) {
                 mExtMenuItems.remove(key);
            }
            jsonObject.put("result", "true");
            callBackFunction.onCallBack(jsonObject.toJSONString());
        }
        // Runs on both paths, so the more button is recomputed even after an error.
        setShowMoreMenu();
    }

    /**
     * Toggles one built-in menu entry: id is "refresh", "share", "copyLink" or "openWithBrowser",
     * and visible must be exactly "true" to show. Any other id is accepted and still answered with
     * success.
     */
    private void onResponseJsSetNativeMenuItem(Map<String, String> args, CallBackFunction callBackFunction) {
        String id = args.get("id");
        String visible = args.get("visible");
        JSONObject jsonObject = new JSONObject(true);
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(visible)) {
            jsonObject.put("result", "false");
            jsonObject.put("errCode", "402");
            jsonObject.put("errMsg", "参数错误");
            callBackFunction.onCallBack(jsonObject.toJSONString());
        } else {
            // Example: id "share" with visible "false" clears mShowShareMenuItem, and showMenu
            // then leaves that entry out.
            if (id.equals("refresh")) {
                mShowRefreshMenuItem = visible.equals("true");
            } else if (id.equals("share")) {
                mShowShareMenuItem = visible.equals("true");
            } else if (id.equals("copyLink")) {
                mShowCopyUrlMenuItem = visible.equals("true");
            } else if (id.equals("openWithBrowser")) {
                mShowOpenWithBrowserMenuItem = visible.equals("true");
            }
            // The reply is sent before setShowMoreMenu updates the button.
            jsonObject.put("result", "true");
            callBackFunction.onCallBack(jsonObject.toJSONString());
        }
        setShowMoreMenu();
    }

    /**
     * Opens the image pager on a JSON array of URLs, starting at index. A non-numeric index falls
     * back to 0, and a missing url array answers error 402.
     */
    private void onResponseJsPreviewImage(Map<String, String> args, CallBackFunction callBackFunction) {
        String indexStr = args.get("index");
        int index = 0;
        try {
            // Parse failures are logged and index keeps 0.
            index = Integer.valueOf(indexStr);
        } catch (Exception e) {
            Logger.w(TAG, "can not conver index:" + e);
        }
        String urls = args.get("url");
        ArrayList<String> urlList = null;
        if (!TextUtils.isEmpty(urls)) {
            urlList = JSON.parseObject(urls, new TypeReference<ArrayList<String>>() {});
        }
        JSONObject jsonObject = new JSONObject(true);
        // An empty url string skips parsing, so urlList stays null and the error is sent.
        if (urlList == null) {
            jsonObject.put("result", "false");
            jsonObject.put("errCode", "402");
            jsonObject.put("errMsg", "参数错误");
            callBackFunction.onCallBack(jsonObject.toJSONString());
        } else {
            // The index is passed through without a range check against the list size.
            ImagePagerBrowserActivity.showUrlImages(this, urlList, index);
            jsonObject.put("result", "true");
            callBackFunction.onCallBack(jsonObject.toJSONString());
        }
    }

    /**
     * Opens a navigation-app selector between from and to points, each a JSON object with
     * longitude, latitude and address. A missing object leaves that point at 0.0/0.0 with an empty
     * address. Any parse exception is swallowed, no menu appears, and the page gets no reply.
     */
    private void onResponseJsGeoNavigate(Map<String, String> args, CallBackFunction callBackFunction) {
        try {
            Map<String, String> fromMap = JSON.parseObject(args.get("from"), new TypeReference<Map<String, String>>() {});
            double fromPointLongitude = 0.0;
            double fromPointLatitude = 0.0;
            String fromPointAddress = "";
            // A present object with a missing or non-numeric coordinate throws here and lands in
            // the catch below.
            if (fromMap != null) {
                fromPointLongitude = Double.valueOf(fromMap.get("longitude"));
                fromPointLatitude = Double.valueOf(fromMap.get("latitude"));
                fromPointAddress = fromMap.get("address");
            }

            Map<String, String> toMap = JSON.parseObject(args.get("to"), new TypeReference<Map<String, String>>() {});
            double endPointLongtitude = 0.0;
            double endPointLatitude = 0.0;
            String endPointAddress = "";
            if (toMap != null) {
                endPointLongtitude = Double.valueOf(toMap.get("longitude"));
                endPointLatitude = Double.valueOf(toMap.get("latitude"));
                endPointAddress = toMap.get("address");
            }
            // The callback is never called on this path either.
            NavigationUtils.showNavigationSelectorMenu(this, fromPointLongitude, fromPointLatitude, fromPointAddress, endPointLongtitude, endPointLatitude, endPointAddress);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the callback for the next fix and the watch flag, then asks for location permission;
     * the fix itself arrives in MyLocationListener.
     */
    private void onResponseJsGetLocation(Map<String, String> args, CallBackFunction callBackFunction) {
        mGeoCallBackFunction = callBackFunction;
        try {
            // Boolean.valueOf gives false for null or non-"true" text, so watching is off unless
            // asked for.
            mWatchPosition = Boolean.valueOf(args.get("watch"));
        } catch (Exception e) {

        }
        // A new request replaces the stored callback, so only the latest caller gets the next fix.
        requestLocationPermissions();
    }

    /**
     * Handles JSON-RPC 2.0 calls from the page, echoing id when present. Missing method or params
     * answers error 402. Three methods are handled: notification.deviceBind,
     * notification.mobileBind and sso.getIdentifyGrant. Any other method gets no reply.
     */
    private void onResponseRPC(Map<String, String> args, final CallBackFunction callBackFunction) {
        String id = args.get("id");
        String method = args.get("method");
        Map<String, String> params = JSON.parseObject(args.get("params"), new TypeReference<Map<String, String>>() {});
        // success reads the params "success" entry; null params or any non-"true" value counts as
        // false.
        boolean success = params != null && Boolean.parseBoolean(params.get("success"));
        final JSONObject jsonObject = new JSONObject(true);
        jsonObject.put("jsonrpc", "2.0");
        // A missing id is left out instead of being sent as null.
        if (id != null) {
            jsonObject.put("id", id);
        }

        // fastjson turns a missing params string into null, so both missing cases share this
        // error.
        if (TextUtils.isEmpty(method) || params == null) {
            Map<String, String> error = new HashMap<>();
            error.put("code", "402");
            error.put("message", "参数错误");
            jsonObject.put("error", error);
            callBackFunction.onCallBack(jsonObject.toJSONString());
        } else {
            // On success the reply is sent first, then the activity returns the client_bind result
            // and finishes. On failure it finishes without replying.
            if ("notification.deviceBind".equals(method)) {
                if (success) {
                    jsonObject.put("result", "true");
                    callBackFunction.onCallBack(jsonObject.toJSONString());
                    // needBack true puts userId into the result intent.
                    goBackToLoginForClientBind(true);
                } else {
                    finish();
                }
            } else if ("notification.mobileBind".equals(method)) {
                // mobileBind never replies: success finishes, and failure sends the user back to
                // login in a fresh task.
                if (success) {
                    finish();
                } else {
                    goBackToLogin();
                }
            } else if ("sso.getIdentifyGrant".equals(method)) {
                // Fetches the user-identify grant asynchronously; both outcomes hop to the UI
                // thread before replying.
                GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String grant) {
                        // The payload collects company code, company name, inner and outer server
                        // "ip:port" strings and the grant, then is encrypted as a JSON string.
                        AppWebViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("corpCode", SharePreHelper.getIdentifyCodeFromPreference(AppWebViewActivity.this));
                                data.put("corpName", SharePreHelper.getCompanyNameFromPreference(AppWebViewActivity.this));
                                data.put("serverAddrInner", SharePreHelper.getHttpsInnerIp(AppWebViewActivity.this) + ":" + SharePreHelper.getHttpsInnerPort(AppWebViewActivity.this));
                                data.put("serverAddrOuter", SharePreHelper.getHttpsOuterIp(AppWebViewActivity.this) + ":" + SharePreHelper.getHttpsOutPort(AppWebViewActivity.this));
                                data.put("userIdentify", grant);
                                // The key is the Base64 of the 16-character value from
                                // createUqiKey; the same key is sent back as encodingAesKey next
                                // to the encrypted data.
                                String aesKey = BytesUtils.encodeToBase64(AppWebViewActivity.createUqiKey().getBytes());
                                try {
                                    // The result becomes {"encodingAesKey":...,
                                    // "data":{"encrypt":...}} inside the RPC envelope.
                                    String encrypt = AesBase64Cipher.encrypt(data.toJSONString(), aesKey);
                                    JSONObject result = new JSONObject();
                                    JSONObject dataJson = new JSONObject();
                                    dataJson.put("encrypt", encrypt);
                                    result.put("encodingAesKey", aesKey);
                                    result.put("data", dataJson);
                                    jsonObject.put("result", result);
                                    callBackFunction.onCallBack(jsonObject.toJSONString());
                                } catch (AesException ex) {
                                    // When encryption throws, the exception is printed and the
                                    // page gets no reply.
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        AppWebViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject errorJson = new JSONObject();
                                // Lookup failure is reported as error 615 with the localized
                                // message string.
                                errorJson.put("code", "615");
                                String errorMsg = AppWebViewActivity.this.getResources().getString(R.string.account_password_incorrect);
                                errorJson.put("message", errorMsg);
                                jsonObject.put("error", errorJson);
                                callBackFunction.onCallBack(jsonObject.toJSONString());
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Derives a 16-character value from the device id. Longer than 22: characters 6 to 21. Length
     * 17 to 22: the first 16. Otherwise the id is extended with a fixed 24-character suffix and
     * characters 6 to 21 are taken. Example: a 30-character id gives its characters 6 to 21, and a
     * 20-character id gives its first 16.
     */
    private static String createUqiKey() {
        String uqk = StringUtils2.getDeviceId();
        // The suffix makes every padded string at least 24 characters long, so substring(6, 22)
        // cannot go out of range even for an empty id.
        return uqk.length() > 22 ? uqk.substring(6, 22) : (uqk.length() > 16 ? uqk.substring(0, 16) : (uqk + "oqewfjhakjsfhfoqhkjvqwer").substring(6, 22));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Releases the WebView as soon as a finishing activity pauses, instead of waiting for
     * onDestroy; onFinish's null check makes the later call harmless.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            onFinish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A new intent is only logged; the current page keeps loading and nothing is reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("web_bundle");
            // Logging happens only with a non-empty web_url and a live WebView.
            if (bundle != null && !TextUtils.isEmpty(bundle.getString("web_url")) && mWebView != null) {
                Logger.i(TAG, "on new intent:" + bundle.getString("web_url"));
            }
        }
    }

    /**
     * Passing true to clearCache also removes disk-cached files, not just memory; form autofill
     * data is cleared too.
     */
    private void clearCache() {
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearFormData();
        }
    }

    /**
     * Builds the more-menu popup from the four flags and the bridge's menu items, then shows it
     * under the toolbar, aligned to the right edge. Without a WebView only the refresh entry is
     * added and the popup is never shown.
     */
    private void showMenu() {
        SubMenuPopupWindow window = new SubMenuPopupWindow(this);
        // Refresh empties the cache before reload, so the page is fetched again rather than served
        // from cache.
        if (mShowRefreshMenuItem) {
            window.addSubMenuItem(null, getResources().getString(R.string.refresh), new SubMenuPopupWindow.SubMenuClickListener() {
                @Override
                public void onClick() {
                    clearCache();
                    mWebView.reload();
                }
            });
        }

        if (mWebView != null) {
            final String title = mWebView.getTitle();
            // The URL is captured when the menu opens and falls back to mUrl when the WebView has
            // none yet, so share, copy and open all act on that captured value.
            final String url = TextUtils.isEmpty(mWebView.getUrl()) ? mUrl : mWebView.getUrl();

            if (mShowShareMenuItem) {
                window.addSubMenuItem(null, getResources().getString(R.string.share_link), new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        // Shares the page's current title along with the captured URL.
                        ShareMsgUtils.shareURL(AppWebViewActivity.this, url, title);
                    }
                });
            }

            if (mShowCopyUrlMenuItem) {
                window.addSubMenuItem(null, getResources().getString(R.string.copy_link), new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        // 复制链接
                        try {
                            // 获取系统剪贴板
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
                            ClipData clip = ClipData.newPlainText(null, url);
                            // 把剪贴数据集设置（复制）到剪贴板
                            clipboard.setPrimaryClip(clip);
                            // The toast appears only after the clip is set; a null clipboard
                            // service lands in the catch and shows nothing.
                            ToastUtils.showToast(AppWebViewActivity.this,
                                    R.string.copy_in_clipBroad, Toast.LENGTH_SHORT);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Hands the captured URL to an external handler; when no handler exists, the failure
            // is only printed.
            if (mShowOpenWithBrowserMenuItem) {
                window.addSubMenuItem(null, getResources().getString(R.string.open_in_broswer), new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        try {
                            startActivity(IntentUtils.openLink(url));
                        } catch (android.content.ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            // Bridge menu items follow the built-in entries, in the map's iteration order.
            if (jsApi != null) {
                Map<String, WebAppBridge.MenuItem> mMap = jsApi.getMenuItems();
                for (WebAppBridge.MenuItem m : mMap.values()) {
                    // The id is captured instead of the item, and the item is looked up again at
                    // click time, so an item removed after the menu opened does nothing.
                    final String menuId = m.getId();
                    window.addSubMenuItem(null, m.getTitle(), new SubMenuPopupWindow.SubMenuClickListener() {
                        @Override
                        public void onClick() {
                            WebAppBridge.MenuItem mi = jsApi.getMenuItems().get(menuId);
                            if (mi != null) {
                                mi.sendResult();
                            }
                        }
                    });
                }
            }

            // Offsetting by screen width minus popup width lines the popup's right edge up with
            // the screen's right edge. Example: a 1080-pixel screen and a 400-pixel popup give an
            // x offset of 680.
            final int popWidth = window.getWidth();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            window.showAsDropDown(mGzbToolBar, screenWidth - popWidth, 0);
        }
    }

    /**
     * Page-defined menu entry holding its id, title and the callback that answers when it is
     * clicked.
     */
    private class ExtMenuItem  {
        private String mMenuId;
        private String mMenuTitle;
        private CallBackFunction mCallback;

        public ExtMenuItem(String menuId, String title, CallBackFunction callback) {
            this.mMenuId = menuId;
            this.mMenuTitle = title;
            this.mCallback = callback;
        }

        public String getTitle() {
            return mMenuTitle;
        }

        public String getId() {
            return mMenuId;
        }

        /**
         * Answers {"result":"true"} through the stored callback; a null callback makes the click
         * silent.
         */
        public void onClick() {
            if (mCallback != null) {
                JSONObject jsonObject = new JSONObject(true);
                jsonObject.put("result", "true");
                mCallback.onCallBack(jsonObject.toJSONString());
            }
        }
    }

    /**
     * Turns location fixes into a one-element JSON array with longitude, latitude, address,
     * coordType, speed and accuracy, and delivers it to the pending callback. The first fix
     * received by a listener is never delivered, because delivery starts from the second one.
     */
    public class MyLocationListener implements BDLocationListener {
        /**
         * Counts fixes per listener instance; a new listener after a one-off teardown starts again
         * at 1.
         */
        private int count = 1;

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes with no pending callback are dropped without advancing count.
            if (mGeoCallBackFunction != null) {
                String longitude = String.valueOf(location.getLongitude());
                String latitude = String.valueOf(location.getLatitude());
                String address = "";

                // An address is filled only for GPS and network fixes; every other result type is
                // logged and sends an empty address.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    Logger.d(TAG, "location.getLocType() == BDLocation.TypeGpsLocation");
                    address = location.getAddrStr();
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    Logger.d(TAG, "location.getLocType() == BDLocation.TypeNetWorkLocation");
                    address = location.getAddrStr();
                } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                    Logger.d(TAG, "location.getLocType() == BDLocation.TypeOffLineLocation");
                } else if (location.getLocType() == BDLocation.TypeServerError) {
                    Logger.d(TAG, "location.getLocType() == BDLocation.TypeServerError");
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    Logger.d(TAG, "location.getLocType() == BDLocation.TypeNetWorkException");
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    Logger.d(TAG, "location.getLocType() == BDLocation.TypeCriteriaException");
                }

                // Coordinates and metrics are sent as strings, and coordType comes from the fix
                // itself.
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject(true);
                jsonObject.put("longitude", longitude);
                jsonObject.put("latitude", latitude);
                jsonObject.put("address", address);
                jsonObject.put("coordType", location.getCoorType());
                jsonObject.put("speed", String.valueOf(location.getSpeed()));
                jsonObject.put("accuracy", String.valueOf(location.getRadius()));
                jsonArray.add(jsonObject);

                Logger.d(TAG, "count " + count);
                Logger.d(TAG, "getLongitude " + location.getLongitude() + " getLatitude " + location.getLatitude() + " address " + address + " LocType " + location.getLocType());
                Logger.d(TAG, "JSONObject " + jsonArray.toString());
                final String data = jsonArray.toString();
                // Example: first fix, count 1, skipped and count becomes 2; second fix delivered.
                // While watching, the callback is nulled after each delivery, so later fixes are
                // dropped until a new getLocation call stores another callback.
                if (count > 1 && mGeoCallBackFunction != null) {
                    mGeoCallBackFunction.onCallBack(data);
                    // Nulling here makes each stored callback answer at most once.
                    mGeoCallBackFunction = null;
                    // Without watching, the listener is unregistered and the client stopped and
                    // nulled, so the next request builds both again.
                    if (!mWatchPosition && mLocationClient != null) {
                        mLocationClient.unRegisterLocationListener(AppWebViewActivity.this.mMyLocationListener);
                        mLocationClient.stop();
                        mLocationClient = null;
                        AppWebViewActivity.this.mMyLocationListener = null;
                    }
                }
                // Incremented after the delivery check, which is why the first fix is skipped.
                count++;
            }
        }
    }

    /**
     * Idempotent setup: creates and configures the client once, registers the listener once and
     * starts the client only if it is stopped. Repeated requests reuse the running client.
     */
    private void setupLocation() {
        // Options apply only when the client is created; changing the fields later has no effect
        // on an existing client.
        if (mLocationClient == null) {
            // 声明LocationClient类
            mLocationClient = new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();

            option.setLocationMode(tempMode);//设置定位模式
            option.setCoorType(tempCoor);
            // The scan span makes the client report repeatedly, which the watch mode relies on.
            option.setScanSpan(span);
            option.setIsNeedAddress(isNeedAddress);
            option.setOpenGps(true);
            option.setLocationNotify(true);
            option.setIgnoreKillProcess(false);
            option.SetIgnoreCacheException(false);
            option.setIsNeedLocationDescribe(true);
            option.setIsNeedLocationPoiList(true);

            mLocationClient.setLocOption(option);
        }

        // A separate check lets a fresh listener attach after a one-off teardown has nulled both
        // fields.
        if (mMyLocationListener == null) {
            mMyLocationListener = new MyLocationListener();
            mLocationClient.registerLocationListener(mMyLocationListener);
        }

        // Starting an already running client is skipped.
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }
    }

    /**
     * Starts location at once when fine location is already granted; otherwise it asks through
     * Permissions4M. A denial shows a settings dialog and never reaches setupLocation, so the
     * page's callback stays pending without a reply.
     */
    private void requestLocationPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupLocation();
        } else {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // requestForce(true) keeps asking even after earlier refusals.
            com.joker.api.Permissions4M.get(this)
                    .requestForce(true)
                    .requestPermissions(permissions)
                    .requestCodes(new int[]{LOCATION_CODE_ACCESS_FINE})
                    .requestListener(new Wrapper.PermissionRequestListener() {
                        @Override
                        public void permissionGranted(int requestCode) {
                            setupLocation();
                        }

                        @Override
                        public void permissionDenied(int requestCode) {
                            // Denial only explains the missing permission; mGeoCallBackFunction is
                            // not answered.
                            GzbDialogUtils.showPermissionsDeniedDialog(AppWebViewActivity.this, getString(R.string.permission_location_dialog_content), null, null);
                        }

                        @Override
                        public void permissionRationale(int requestCode) {
                        }
                    })
                    .requestCustomRationaleListener(new Wrapper.PermissionCustomRationaleListener() {
                        // The custom-rationale path repeats the same request with the same
                        // permission and code.
                        @Override
                        public void permissionCustomRationale(int requestCode) {
                            com.joker.api.Permissions4M.get(AppWebViewActivity.this).requestOnRationale()
                                    .requestPermissions(permissions)
                                    .requestCodes(new int[]{requestCode})
                                    .request();
                        }
                    })
                    .request();
        }
    }

    /**
     * Same request flow as the camera permission, but for RECORD_AUDIO; the callback runs only on
     * grant and may be null.
     */
    private void requestAudioPermission(IResult<Void, Void> callback) {
        final IResult<Void, Void> callbackDelegate = callback;
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        com.joker.api.Permissions4M.get(this).requestForce(true).requestPermissions(permissions)
                .requestCodes(new int[]{AUDIO_CODE})
                .requestListener(new Wrapper.PermissionRequestListener() {
                    @Override
                    public void permissionGranted(int requestCode) {
                        // Success carries no value, so null is passed.
                        if (callbackDelegate != null) {
                            callbackDelegate.onSuccess(null);
                        }
                    }

                    @Override
                    public void permissionDenied(int requestCode) {
                        // Denial shows the microphone dialog, and callback.onError is never
                        // called.
                        GzbDialogUtils.showPermissionsDeniedDialog(AppWebViewActivity.this, getString(R.string.permission_microphone_dialog_content), null, null);
                    }

                    @Override
                    public void permissionRationale(int requestCode) {

                    }
                })
                .requestCustomRationaleListener(new Wrapper.PermissionCustomRationaleListener() {
                    @Override
                    public void permissionCustomRationale(int requestCode) {
                        com.joker.api.Permissions4M.get(AppWebViewActivity.this).requestOnRationale()
                                .requestPermissions(permissions)
                                .requestCodes(new int[]{requestCode})
                                .request();
                    }
                })
                .request();
    }

    /**
     * Asks for CAMERA and calls callback.onSuccess only on grant. Denial shows the camera dialog
     * and does not call onError, so callers must not wait on it.
     */
    private void requestCameraPermission(IResult<Void, Void> callback) {
        final IResult<Void, Void> callbackDelegate = callback;
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        com.joker.api.Permissions4M.get(this).requestForce(true).requestPermissions(permissions)
                .requestCodes(new int[]{CAMERA_CODE})
                .requestListener(new Wrapper.PermissionRequestListener() {
                    @Override
                    public void permissionGranted(int requestCode) {
                        if (callbackDelegate != null) {
                            callbackDelegate.onSuccess(null);
                        }
                    }

                    @Override
                    public void permissionDenied(int requestCode) {
                        GzbDialogUtils.showPermissionsDeniedDialog(AppWebViewActivity.this, getString(R.string.permission_camera_dialog_content), null, null);
                    }

                    @Override
                    public void permissionRationale(int requestCode) {

                    }
                })
                .requestCustomRationaleListener(new Wrapper.PermissionCustomRationaleListener() {
                    @Override
                    public void permissionCustomRationale(int requestCode) {
                        com.joker.api.Permissions4M.get(AppWebViewActivity.this).requestOnRationale()
                                .requestPermissions(permissions)
                                .requestCodes(new int[]{requestCode})
                                .request();
                    }
                })
                .request();
    }

    /**
     * Handles only request code 100, showing the phone-permission dialog; any other code shows
     * nothing.
     */
    public void permissionsDenied(int requestCode) {
        String content = "";
        if (requestCode == 100) {
            content = getString(R.string.permission_phone_dialog_content);
        }
        if (!TextUtils.isEmpty(content)) {
            GzbDialogUtils.showPermissionsDeniedDialog(this, content, null, null);
        }
    }

    /**
     * Re-requests CALL_PHONE for code 100 only; other codes are ignored.
     */
    public void permissionsCustomRationale(int requestCode) {
        String permission = "";
        if (requestCode == 100) {
            permission = Manifest.permission.CALL_PHONE;
        }
        if (!TextUtils.isEmpty(permission)) {
            com.joker.api.Permissions4M.get(this).requestOnRationale()
                    .requestPermissions(new String[]{permission})
                    .requestCodes(new int[]{requestCode})
                    .request();
        }
    }

    /**
     * Final, so subclasses cannot bypass the forwarding that the Permissions4M listeners above
     * depend on.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        // The library handles the result first and calls the matching granted, denied or rationale
        // listener.
        com.joker.api.Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The more button disappears only when all four built-in flags are false and the bridge
     * reports no menu items; a null bridge counts as no items.
     */
    private void setShowMoreMenu() {
        if (!mShowRefreshMenuItem && !mShowShareMenuItem && !mShowCopyUrlMenuItem
                && !mShowOpenWithBrowserMenuItem && (jsApi == null || jsApi.getMenuItems().size() <= 0)) {
            mBtnMore.setVisibility(View.GONE);
        } else {
            mBtnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the bundle sets with_share to false, every item in the text-selection action mode is
     * removed, not only sharing; the default keeps the menu.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        boolean withShare = true;
        Bundle bundle = getIntent().getBundleExtra("web_bundle");
        if (bundle != null) {
            withShare = bundle.getBoolean("with_share", true);
        }
        // Clearing happens before super so the cleared menu is what the framework shows.
        if (!withShare) {
            Menu m = mode.getMenu();
            m.clear();
        }
        super.onActionModeStarted(mode);
    }
}
