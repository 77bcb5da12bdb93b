/*
 * Shows a tab's web page in a JeWebView, with a WebAppBridge attached so page scripts can call
 * into the fragment. The page URL comes from the FragmentConfig. If an app agent id is set, the
 * agent's URL is looked up on a background thread and looked up again when the apps content URI
 * changes. Otherwise the root URL is loaded, and with neither the network error page URL is used.
 * Every load goes through loadUrl, which normalizes and checks mTheNewUrl, resolves
 * "#chat_redirect" URLs asynchronously and falls back to local asset error pages. Touching an
 * error page retries the load.
 */
package com.renlelia.gzb.ui.fragment.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.webapps.AppsTable;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.UrlUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.browser.IJsApiHandler;
import com.renlelia.gzb.browser.JeWebView;
import com.renlelia.gzb.browser.JeWebViewController;
import com.renlelia.gzb.browser.WebAppBridge;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.ui.fragment.GzbBaseMainFragment;
import com.renlelia.gzb.utils.linkify.JePatterns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Use the {@link GzbMainWebFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GzbMainWebFragment extends GzbBaseMainFragment implements IJsApiHandler, JeWebViewController,
        ForceLoadContentObserver.IObserver {
    public static final String TAG = "GzbMainWebFragment";

    /**
     * Match code mUriMatcher returns for the apps table URI and for any single path segment below
     * it.
     */
    private static final int APPAGENT_URI_CODE = 4;

    private IOnFragmentInteractionListener mListener;

    private JeWebView mWebView;
    private UriMatcher mUriMatcher;
    private ForceLoadContentObserver mAppAgentsObserver;
    /**
     * Next URL to show; set by onActivityCreated or notifyChanged, and overwritten by loadUrl with
     * its normalized form or the error page URL.
     */
    private String mTheNewUrl;
    private WebAppBridge jsApi;
    /**
     * Set when a touch retry starts; onPageLoadFinish clears it and the WebView history once the
     * next page finishes, so Back does not return to the error page.
     */
    private boolean clearHistory;
    /**
     * Time in milliseconds of the last touch retry, used to allow at most one retry per 3000 ms.
     */
    private long lastTouchTimestamp;
    /**
     * URL last sent to the WebView before chat-redirect rewriting; reset to "" when an error page
     * finishes loading.
     */
    private String mVisitingUrl;
    /**
     * Background lookup thread; it is non-null while a lookup runs, so getAppAgent starts at most
     * one at a time, and onDestroy interrupts it.
     */
    private volatile Thread mTask;
    /**
     * Main-looper handler the lookup thread uses to hand its result back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reused runnable, so removeCallbacks can drop a pending notification before a newer one
     * is posted.
     */
    private AgentNotifyTask agentNotifyTask;

    public GzbMainWebFragment() {
    }

    @Override
    protected void initViews() {

    }

    @Nullable
    @Override
    public Activity activity() {
        return null;
    }

    @Nullable
    @Override
    public Fragment fragment() {
        return this;
    }

    @Override
    public void showBar(int visible) {

    }

    @Override
    public void setBarColor(int color) {

    }

    @Override
    public void setWebTitle(String title) {

    }

    @Override
    public void exitWebApp() {

    }

    @Override
    public void setMoreButtonVisible(int visible) {

    }

    @Override
    public void setCloseButtonVisible(int visible) {

    }

    @Override
    public void setBackButtonVisible(int visible) {

    }

    @Override
    public void onCountOfMenuItemChange() {

    }

    @Override
    public void showRefreshMenuItem(boolean visible) {

    }

    @Override
    public void showShareMenuItem(boolean visible) {

    }

    @Override
    public void showCopyUrlMenuItem(boolean visible) {

    }

    @Override
    public void showOpenWidthBrowserMenuItem(boolean visible) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the bridge; before onCreateView there is no bridge and they are
        // dropped.
        if (jsApi != null) {
            jsApi.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public FragmentConfig getFragmentConfig() {
        // Narrows the base config to this subclass, which is the only type the Builder accepts.
        return (FragmentConfig) super.getFragmentConfig();
    }

    /**
     * @return A new instance of fragment {@link GzbMainWebFragment}.
     */
    public static GzbMainWebFragment newInstance(FragmentConfig fragmentConfig) {
        return new GzbMainWebFragment.Builder()
                .fragmentConfig(fragmentConfig)
                .build();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof GzbMainWebFragment.IOnFragmentInteractionListener) {
            mListener = (GzbMainWebFragment.IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.onDetachFragment(this);
            mListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
    }

    @Override
    public void onFragmentSelected() {
        if (mListener != null) {
            // This tab never shows the host's search bar.
            mListener.onShowSearchBar(false);
        }
    }

    /**
     * network Changed
     */
    public void onNetworkChanged(boolean isConnected) {
        if (mWebView != null) {
            // Offline shows the network error page; back online, loadUrl retries mTheNewUrl, which
            // may itself have been replaced by an error page URL earlier.
            if (!isConnected) {
                mWebView.loadUrl(getNetWorkErrorPageUrl(mWebView.getContext()));
            } else {
                loadUrl();
            }
        }
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown detaches the bridge, interrupts any running lookup and stops content
        // observation.
        if (jsApi != null) {
            jsApi.detach();
        }
        if (mTask != null) {
            mTask.interrupt();
        }
        if (mAppAgentsObserver != null) {
            mAppAgentsObserver.unregisterObserver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gzb_fragment_main_web, container, false);

        setupWebView(view);

        return view;
    }

    private void setupWebView(View view) {
        mWebView = ViewUtils.findView(view, R.id.webview);

        jsApi = new WebAppBridge();
        jsApi.attachHandler(this);

        mWebView.attachJsApi(jsApi, null);
        mWebView.setJeWebViewController(this);
        mWebView.setWebViewClient(new MainWebViewClient(mWebView));
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Retries only while a local error page (URL contains "android_asset/error") is
                // shown, at most once per 3 seconds and only when the network is connected.
                if (mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().contains("android_asset/error")) {
                    if (System.currentTimeMillis() - lastTouchTimestamp > 3000 && NetworkUtils.isNetworkConnected(mWebView.getContext())) {
                        loadUrl();
                        lastTouchTimestamp = System.currentTimeMillis();
                        clearHistory = true;
                    }
                }
                // Returning false lets the WebView still receive the touch.
                return false;
            }
        });
    }

    private void loadUrl() {
        // An empty URL, which includes an app agent with no URL or a failed lookup, shows the
        // permission error page.
        if (TextUtils.isEmpty(mTheNewUrl)) {
            mWebView.loadUrl(getPermissionErrorPageUrl(mWebView.getContext()));
        } else {
            mTheNewUrl = UrlUtils.replaceMatched(mTheNewUrl, JePatterns.WEB_URL, new String[]{"http://", "https://", "rtsp://"});

            // A string that fails isUrl is replaced by the network error page URL, and loading
            // continues with that.
            if (!isUrl(mTheNewUrl)) {
                mTheNewUrl = getNetWorkErrorPageUrl(mWebView.getContext());
            }
            // Final copy for the asynchronous callbacks, since mTheNewUrl can change before they
            // run.
            final String appAgentUrl = mTheNewUrl;
            // Chat-redirect URLs need the "client.oauth.userIdentify" system property; once it
            // arrives, UrlUtils.replaceChatRedirect builds the final URL. Both callbacks post to
            // the main looper because WebView calls must run on the UI thread.
            if (mTheNewUrl.contains("#chat_redirect")) {
                GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(final String result) {
                        Handler mainUIThreadHandler = new Handler(Looper.getMainLooper());
                        mainUIThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final String chatUrl = UrlUtils.replaceChatRedirect(appAgentUrl, result);
                                mVisitingUrl = appAgentUrl;
                                mWebView.loadUrl(chatUrl);
                            }
                        });
                    }

                    @Override
                    public void onError(final GzbErrorCode gzbErrorCode) {
                        Handler mainUIThreadHandler = new Handler(Looper.getMainLooper());
                        mainUIThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the property lookup fails, the network error page is loaded
                                // with the original URL under Referer, referer and failingUrl, as
                                // MainWebViewClient.onReceivedError does.
                                Map<String, String> additionalHttpHeaders = new HashMap<>();
                                additionalHttpHeaders.put("Referer", appAgentUrl);
                                additionalHttpHeaders.put("referer", appAgentUrl);
                                additionalHttpHeaders.put("failingUrl", appAgentUrl);

                                mWebView.loadUrl(getNetWorkErrorPageUrl(mWebView.getContext()), additionalHttpHeaders);
                            }
                        });

                    }
                });
            } else {
                mVisitingUrl = appAgentUrl;
                mWebView.loadUrl(appAgentUrl);
            }
        }
    }

    /**
     * Null or blank input is false, and with no context the result is also false. Otherwise the
     * whole string must match the "url.regex" general config pattern, or
     * JePatterns.WEB_URL_ONLY_ENGLISH when that setting is empty or does not compile.
     */
    public boolean isUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }

        boolean isUrl = false;
        Context context = this.getContext();
        if (context == null) {
            // the result is not used; only getContext() is checked below
            this.getActivity();
        }
        if (context != null) {
            String regex = SharePreHelper.getGeneralConfig(context, "url.regex", "");
            if (!TextUtils.isEmpty(regex)) {
                try {
                    isUrl = Pattern.compile(regex).matcher(url).matches();
                } catch (PatternSyntaxException e) {
                    Logger.e(TAG, e.getMessage());
                    isUrl = JePatterns.WEB_URL_ONLY_ENGLISH.matcher(url).matches();
                }
            } else {
                isUrl = JePatterns.WEB_URL_ONLY_ENGLISH.matcher(url).matches();
            }
        }

        return isUrl;
    }

    private static String getPermissionErrorPageUrl(Context context) {
        // Error page URLs contain "android_asset/error", which the touch listener and
        // onPageLoadFinish look for; title and message come from string resources.
        return "file:///android_asset/" + "error_permission.html?" +
                "title=" + context.getResources().getString(R.string.page_error_title) + "&" +
                "message=" + context.getResources().getString(R.string.page_permission_error);
    }

    private static String getNetWorkErrorPageUrl(Context context) {
        return "file:///android_asset/" +
                "error_network.html?" +
                "title=" + context.getResources().getString(R.string.page_error_title) + "&" +
                "message=" + context.getResources().getString(R.string.page_network_error);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String appAgentId = getFragmentConfig().getAppAgentId();
        // The observer is built on the application context rather than the hosting activity.
        Context context = getContext().getApplicationContext();

        // An app agent id takes precedence over a root URL here, and the network error page is the
        // last resort.
        if (!TextUtils.isEmpty(appAgentId)) {
            List<Uri> uris = new ArrayList<>(7);
            uris.add(AppsTable.CONTENT_URI);
            mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            mUriMatcher.addURI(AppsTable.CONTENT_URI.getEncodedAuthority(),
                    AppsTable.CONTENT_URI.getEncodedPath().substring(1), APPAGENT_URI_CODE);

            mUriMatcher.addURI(AppsTable.CONTENT_URI.getEncodedAuthority(),
                    AppsTable.CONTENT_URI.getEncodedPath().substring(1) + "/*", APPAGENT_URI_CODE);

            // Watches the apps table URI and calls onChange when it changes.
            mAppAgentsObserver = new ForceLoadContentObserver(context, this, uris);
            mAppAgentsObserver.registerObserver();

            getAppAgent();
        } else if (!TextUtils.isEmpty(getFragmentConfig().getRootUrl())) {
            mTheNewUrl = getFragmentConfig().getRootUrl();
            loadUrl();
        } else {
            mTheNewUrl = getNetWorkErrorPageUrl(mWebView.getContext());
            loadUrl();
        }
    }

    private void getAppAgent() {
        // A call while a lookup is running is dropped, not queued.
        if (mTask == null) {
            mTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppAgent appAgent = GzbIMClient.getInstance().appAgentModule().getAppAgentBy(
                            new GzbId(
                                    getFragmentConfig().getAppAgentId(),
                                    GzbConversationType.WEB_APP
                            )
                    );

                    if (agentNotifyTask == null) {
                        agentNotifyTask = new AgentNotifyTask();
                    }

                    // Debounce: a pending notification is cancelled and the newest result is
                    // posted 1500 ms later, so two lookups finishing 0.5 s apart lead to one
                    // notifyChanged with the later agent.
                    handler.removeCallbacks(agentNotifyTask);
                    agentNotifyTask.setAppAgent(appAgent);

                    handler.postDelayed(agentNotifyTask, 1500);

                    // Clearing the reference lets the next getAppAgent start a new thread.
                    mTask = null;
                }
            }, "GzbMainWebFragment.getAppAgent");
            mTask.start();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Content changes start a new lookup only when there is an agent id and no root URL.
        if (TextUtils.isEmpty(getFragmentConfig().getRootUrl()) && !TextUtils.isEmpty(getFragmentConfig().getAppAgentId())) {
            getAppAgent();
        }
    }

    /**
     * Carries the latest looked-up agent to the main thread and passes it to notifyChanged there.
     */
    private class AgentNotifyTask implements Runnable {
        private AppAgent appAgent;

        public AgentNotifyTask() {
        }

        public void setAppAgent(AppAgent appAgent) {
            this.appAgent = appAgent;
        }

        @Override
        public void run() {
            notifyChanged(appAgent);
        }
    }

    private void notifyChanged(AppAgent appAgent) {
        Logger.d(TAG, "# notifyChanged : " + appAgent);
        String newUrl = "";
        boolean notify = false;
        // A null agent (not found) gives an empty URL and no red tip, which leads loadUrl to the
        // permission error page.
        if (appAgent != null) {
            newUrl = appAgent.getUrl();
            notify = appAgent.isNotify();
        }

        mTheNewUrl = newUrl;
        // getUrl may be null; it is turned into "" so loadUrl's empty check catches it.
        if (TextUtils.isEmpty(mTheNewUrl)) {
            mTheNewUrl = "";
        }

        loadUrl();

        // Tells the host whether to show this tab's red tip, using the agent's notify flag.
        if (mListener != null) {
            mListener.onRefreshRedTip(this, notify);
        }
    }

    @Override
    public void updateTitle(String title) {

    }

    @Override
    public void updateProgress(int progress) {

    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onCreateView(WebView view, Message msg) {

    }

    @Override
    public void onPageLoadFinish() {
        // Once an error page finishes, no real page is being visited.
        if (!TextUtils.isEmpty(mWebView.getUrl()) && mWebView.getUrl().contains("android_asset/error")) {
            mVisitingUrl = "";
        }

        if (this.clearHistory) {
            this.clearHistory = false;
            mWebView.clearHistory();
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback) {

    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> uriCallback, WebChromeClient.FileChooserParams fileChooserParams) {

    }

    @Override
    public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    @Override
    public boolean onHideCustomView() {
        return false;
    }

    /**
     * Static, and it holds only the JeWebView, not the fragment.
     */
    public static class MainWebViewClient extends WebViewClient {
        private JeWebView webView;

        public MainWebViewClient(JeWebView webView) {
            this.webView = webView;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The failing URL is passed along under Referer, referer and failingUrl headers with
            // the network error page load.
            Map<String, String> additionalHttpHeaders = new HashMap<>();
            additionalHttpHeaders.put("Referer", failingUrl);
            additionalHttpHeaders.put("referer", failingUrl);
            additionalHttpHeaders.put("failingUrl", failingUrl);

            Logger.e(TAG, "onReceivedError errorCode:" + errorCode + ", description:" + description);
            webView.loadUrl(getNetWorkErrorPageUrl(webView.getContext()), additionalHttpHeaders);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load, so the page is never shown over that connection.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Tells the JeWebView a page has finished before the default handling runs.
            webView.notifyPageLoadFinish();
            super.onPageFinished(view, url);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface IOnFragmentInteractionListener extends GzbBaseMainFragment.IOnFragmentInteractionListener {
        /**
         * isUnread is the app agent's notify flag, false when no agent was found.
         */
        void onRefreshRedTip(GzbMainWebFragment fragment, boolean isUnread);
    }

    public static final class Builder {
        private FragmentConfig mConfig;

        /**
         * @param config 必需
         */
        public final Builder fragmentConfig(FragmentConfig config) {
            // Rejects null at once, so build can only fail when this was never called.
            if (config == null) {
                throw new NullPointerException("Null fragmentConfig");
            }
            this.mConfig = config;
            return this;
        }

        public GzbMainWebFragment build() {
            String missing = "";

            if (this.mConfig == null) {
                missing += " fragmentConfig";
            }

            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }

            GzbMainWebFragment fragment = new GzbMainWebFragment();
            // The config is set on the field for immediate use and also stored as a Parcelable
            // under "arg_fragment_config", since Android keeps the arguments bundle across
            // recreation.
            fragment.mFragmentConfig = mConfig;
            final Bundle args = new Bundle();
            args.putParcelable("arg_fragment_config", mConfig);
            fragment.setArguments(args);

            return fragment;
        }
    }

    public static class FragmentConfig extends GzbBaseMainFragment.FragmentConfig {
        /**
         * Parcelable creator that rebuilds configs through the Parcel constructor.
         */
        public static final Creator<FragmentConfig> CREATOR = new Creator<FragmentConfig>() {
            @Override
            public FragmentConfig createFromParcel(Parcel in) {
                return new FragmentConfig(in);
            }

            @Override
            public FragmentConfig[] newArray(int size) {
                return new FragmentConfig[size];
            }
        };
        private String mRootUrl;
        private String mAppAgentId;

        protected FragmentConfig(String title, int order, String icon, Drawable iconDrawable, String rootUrl, String appAgentId) {
            super(title, order, icon, iconDrawable);
            this.mRootUrl = rootUrl;
            this.mAppAgentId = appAgentId;
        }

        public static FragmentConfig create(String title, int order, String icon, Drawable iconDrawable, String rootUrl, String appAgentId) {
            return new FragmentConfig(title, order, icon, iconDrawable, rootUrl, appAgentId);
        }

        public String getRootUrl() {
            return mRootUrl;
        }

        public String getAppAgentId() {
            return mAppAgentId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the Parcel constructor: base fields first, then root URL,
            // then app agent id.
            super.writeToParcel(dest, flags);
            dest.writeString(mRootUrl);
            dest.writeString(mAppAgentId);
        }

        protected FragmentConfig(Parcel in) {
            super(in);
            mRootUrl = in.readString();
            mAppAgentId = in.readString();
        }
    }
}
