/*
 * Shows one web page in a JeWebView, taking the address and display flags from the intent's
 * "web_bundle" extra and rewriting the address with UrlUtils and the IM server's domain mapping
 * before loading it. The activity registers itself as the view's JeWebViewController, so the view
 * calls back here for title, progress and fullscreen video. Fullscreen state lives in
 * mFullscreenHolder, mCustomView and mVideoView, and any of them being non-null means fullscreen
 * is active. The Back key, the toolbar navigation icon and the back button all check that state
 * first, then web history, and only then leave the page. onCreate must fill mUrl before initViews
 * loads it, and initViews must run before initToolBar, which reads mProgressBar.
 */
package com.renlelia.gzb.ui.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.UrlUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.browser.FullscreenHolder;
import com.renlelia.gzb.browser.JeWebView;
import com.renlelia.gzb.browser.JeWebViewController;
import com.renlelia.gzb.ui.dialog.SubMenuPopupWindow;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.linkify.JePatterns;
import com.renlelia.gzb.view.GzbRippleView;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;

/**
 * 简单的网页浏览页面
 * 可以用来展示一般网页
 */
public class SimpleWebViewActivity extends BaseActivity implements JeWebViewController {
    public static final String TAG = "SimpleWebViewActivity";

    private JeWebView mWebView;
    private ProgressBar mProgressBar;
    private GzbExtToolBar mGzbToolBar;
    private LinearLayout mLeftActionViewLayout;

    /**
     * Starts empty rather than null, so a missing bundle or "web_url" ends up on the empty-address
     * path in initViews, which shows the placeholder text instead of the web view.
     */
    private String mUrl = "";

    /*全屏网页请求状态*/
    private View mCustomView;
    /**
     * Set together in onShowCustomView and cleared in onHideCustomView. They hold the view the
     * page asked to show fullscreen and the window-level holder that wraps it.
     */
    private FullscreenHolder mFullscreenHolder;
    private FrameLayout mContentFrame;
    /**
     * Orientation requested before fullscreen forced landscape, so onHideCustomView can restore
     * it.
     */
    private int mOriginalOrientation;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private VideoView mVideoView;

    /**
     * Defaults match the defaults used when reading the bundle, so an intent without a bundle
     * shows the toolbar and the share menu.
     */
    private boolean isHideBar;
    private boolean isShare = true;
    private boolean isWebApp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        //网址url处理.........
        Bundle bundle = getIntent().getBundleExtra("web_bundle");
        if(bundle != null ){
            mUrl = bundle.getString("web_url");
            isShare = bundle.getBoolean("with_share", true);
            isHideBar = bundle.getBoolean("is_hide_toolbar", false);
            isWebApp = bundle.getBoolean("is_web_app", true);
        }
        // TextUtils.isEmpty also covers a null from getString, so neither rewrite runs on a
        // missing address.
        if (!TextUtils.isEmpty(mUrl)){
            //获取到的mUrl有可能不是http开头
            mUrl = UrlUtils.replaceMatched(mUrl, JePatterns.WEB_URL, new String[]{"http://", "https://", "rtsp://"});

            //进行域名替换.........
            mUrl = GzbIMClient.mServerAddr.replaceUrlDomain(mUrl);
        }

        // Order matters: initViews loads mUrl, and initToolBar hides mProgressBar, which initViews
        // looks up.
        initViews();
        initToolBar();
    }

    @Override
    protected void initViews() {
        mWebView = (JeWebView) getViewById(R.id.webview);
        mProgressBar = (ProgressBar) getViewById(R.id.webview_progressBar);

        mWebView.setJeWebViewController(this);
        // The address is loaded even when empty; the web view is then hidden and the "show_text"
        // view shown in its place.
        mWebView.loadUrl(mUrl);
        if(TextUtils.isEmpty(mUrl)){
            View showTextView = findViewById(R.id.show_text);
            showTextView.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*全屏播放退出处理*/
        if ((mFullscreenHolder != null || mCustomView != null || mVideoView != null)
                && keyCode == KeyEvent.KEYCODE_BACK) {
            // In fullscreen, Back only leaves fullscreen; the page stays. The result of
            // onHideCustomView is returned, so the key is reported as unhandled (false) when no
            // custom view or callback is set, and the default Back handling runs.
            return onHideCustomView();
        }
        // While the page has history, Back steps back inside the web view and consumes the key.
        // Otherwise the activity's default handling runs.
        if(mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_back: //返回上一级
                // Same three-way choice as the toolbar navigation and the Back key: leave
                // fullscreen, else go back in history, else finish.
                if(mFullscreenHolder != null || mCustomView != null || mVideoView != null){
                    this.onHideCustomView();
                } else if(mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else { //正常网页
                    this.finish();
                }
                break;

            // Goes straight to onBackPressed, skipping the web history and fullscreen checks that
            // the back button uses.
            case R.id.action_bar_close:
                onBackPressed();
                break;

            case R.id.tab_more:
                showMenu();
                break;
        }
    }

    /**
     * Called from onPause only while finishing. The web view is detached from its parent before
     * destroy() so no layout still holds it.
     */
    public void onFinish(){
        if(mWebView != null){
            mWebView.removeAllViews();
            if(mWebView.getParent() != null && mWebView.getParent() instanceof ViewGroup)
                ((ViewGroup)(mWebView.getParent())).removeView(mWebView);
            mWebView.destroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //强制杀死进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void initToolBar(){
        mGzbToolBar = ViewUtils.findView(this, R.id.toolbar);

        // The left title layout is inflated even when the bar is hidden, but its click listeners
        // are attached only when the bar is shown.
        mLeftActionViewLayout = (LinearLayout)mGzbToolBar.inflateLeftView(R.layout.layout_toolbar_left_title);
        mGzbToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mFullscreenHolder != null || mCustomView != null || mVideoView != null){
                    onHideCustomView();
                } else if(mWebView != null && mWebView.canGoBack()) { //正常网页
                        mWebView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Hiding the toolbar hides the progress bar too, since the bar has no visible context on
        // its own.
        if(isHideBar){
            mGzbToolBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }else{
            // The "more" menu button exists only when sharing is enabled. Without it, showMenu
            // cannot be reached.
            if (isShare) {
                ViewGroup rightActionView = (ViewGroup) mGzbToolBar.inflateRightView(R.layout.layout_more_btn);
                GzbRippleView menuBtn = ViewUtils.findView(rightActionView, R.id.tab_more);
                menuBtn.setOnClickListener(this);
            }
            TextView backView = ViewUtils.findView(mLeftActionViewLayout, R.id.action_bar_back);
            backView.setOnClickListener(this);
            TextView closeView = ViewUtils.findView(mLeftActionViewLayout, R.id.action_bar_close);
            closeView.setOnClickListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only logged; nothing is delivered back to the page.
        Logger.d(TAG, "requestCode " + requestCode + " " + resultCode);
    }

    @Override
    public void updateTitle(String title) {
        mGzbToolBar.setTitle(title);
    }

    @Override
    public void updateProgress(int newProgress) {
        // Progress drives visibility. For example, 40 leaves the bar visible at 40, and 100 hides
        // it until the next load reports less.
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setProgress(newProgress);
        mProgressBar.setVisibility((newProgress == 100) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onPageLoadFinish() {

    }

    //============================网页选择文件===================================
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
    }
    @TargetApi(21)
    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    }
    //============================网页选择文件==================================

    @Override
    public void onCreateView(WebView view, Message resultMsg) {

    }

    //============================全屏视频处理============================
    @Override
    public boolean onShowCustomView(final View view,
                                    int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored. Both overloads end up forcing sensor landscape.
        return onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowCustomView(View view,
                                    WebChromeClient.CustomViewCallback customViewCallback) {
        // A null view is refused and no state changes.
        if (view == null) {
            return false;
        }
        /*如果一个视图已经存在，那么立刻终止*/
        if (mCustomView != null && customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            return false;
        }
        mCustomView = view;
        // Saved before the landscape request further down, so the value is the page's own
        // orientation.
        mOriginalOrientation = getRequestedOrientation();
        // The holder goes onto the window's decor view, not the content layout, so it covers the
        // toolbar and the whole screen.
        mFullscreenHolder = new FullscreenHolder(SimpleWebViewActivity.this);
        mFullscreenHolder.addView(mCustomView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.addView(mFullscreenHolder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomView.setKeepScreenOn(true);
        setCustomFullscreen(true);

        // The VideoView is found only when the custom view is a FrameLayout whose focused child is
        // one. The completion listener then leaves fullscreen by itself when playback ends.
        if (view instanceof FrameLayout) {
            if (((FrameLayout) view).getFocusedChild() instanceof VideoView) {
                mVideoView = (VideoView) ((FrameLayout) view).getFocusedChild();
                mVideoView.setOnErrorListener(new VideoCompletionListener());
                mVideoView.setOnCompletionListener(new VideoCompletionListener());
            }
        }
        // Stored last; onHideCustomView treats a null callback as "not fullscreen" and does
        // nothing.
        mCustomViewCallback = customViewCallback;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        return true;
    }

    @Override
    public boolean onHideCustomView() {
        // Returning false here is what onKeyDown passes back, letting the default Back handling
        // run.
        if (mCustomView == null || mCustomViewCallback == null) {
            return false;
        }

        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        if(decorView != null) {
            decorView.removeView(mFullscreenHolder);
        }

        // The page's callback is told the view is hidden only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mCustomView.setKeepScreenOn(false);
        // Runs while mCustomView is still set, so the system UI flag is reset on the custom view,
        // not on mContentFrame.
        setCustomFullscreen(false);
        mFullscreenHolder = null;
        mCustomView = null;

        // Listeners are dropped before releasing the reference. A later completion would find
        // mCustomView null anyway, and onHideCustomView would return false.
        if (mVideoView != null) {
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnCompletionListener(null);
            mVideoView = null;
        }

        // 恢复原来的屏幕方向
        setRequestedOrientation(mOriginalOrientation);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private class VideoCompletionListener implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false leaves the error to the VideoView's default handling.
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // End of playback exits fullscreen, the same way Back does.
            onHideCustomView();
        }
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit (OR to set, AND with its complement to clear),
     * so other window flags are kept.
     */
    private void setCustomFullscreen(boolean fullscreen) {
        Window mWindow = getWindow();
        WindowManager.LayoutParams mWindowAttrs = mWindow.getAttributes();
        if (fullscreen) {
            mWindowAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            mWindowAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                mContentFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        // The edited attributes take effect only once written back to the window.
        mWindow.setAttributes(mWindowAttrs);

    }
    //============================全屏视频处理============================

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view is torn down only when the activity is actually finishing. A plain pause,
        // such as going to the background, keeps the page.
        if(isFinishing()){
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent loads its address as given, without the scheme and domain rewrite done in
        // onCreate. mUrl keeps the earlier value, and the copy and open-in-browser items fall back
        // to it.
        if(intent != null){
            Bundle bundle = intent.getBundleExtra("web_bundle");
            if (bundle != null){
                if(!TextUtils.isEmpty(bundle.getString("web_url"))){
                    if(mWebView != null){
                        mWebView.loadUrl(bundle.getString("web_url"));
                    }
                }
            }
        }
    }

    private void showMenu() {
        final SubMenuPopupWindow morePopWindow = new SubMenuPopupWindow(this);

        morePopWindow.addSubMenuItem(null, getResources().getString(R.string.refresh),new SubMenuPopupWindow.SubMenuClickListener() {
            @Override
            public void onClick() {
                // Reloads whatever the web view currently shows, not necessarily mUrl.
                mWebView.reload();
            }
        });

        morePopWindow.addSubMenuItem(null, getResources().getString(R.string.copy_link),new SubMenuPopupWindow.SubMenuClickListener() {
            @Override
            public void onClick() {
                try {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Prefers the web view's current address, which changes as the user follows
                    // links. mUrl is used only when the view reports none.
                    ClipData clip = ClipData.newPlainText(null, TextUtils.isEmpty(mWebView.getUrl()) ? mUrl : mWebView.getUrl());
                    cmb.setPrimaryClip(clip);
                    ToastUtils.showToast(SimpleWebViewActivity.this, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        morePopWindow.addSubMenuItem(null, getResources().getString(R.string.open_in_broswer),new SubMenuPopupWindow.SubMenuClickListener() {
            @Override
            public void onClick() {
                try {
                    // ActivityNotFoundException, thrown when no installed app handles the link
                    // intent, is only logged.
                    startActivity(IntentUtils.openLink(TextUtils.isEmpty(mWebView.getUrl()) ? mUrl : mWebView.getUrl()));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // The x offset pushes the popup toward the right. With a 1080-pixel-wide screen and a
        // 400-pixel popup, the offset is 680, so for a toolbar starting at the screen's left edge
        // the popup's right edge meets the screen's right edge.
        int offsetX = morePopWindow.getWidth();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        morePopWindow.showAsDropDown(mGzbToolBar, metrics.widthPixels - offsetX, 0);
    }

}
