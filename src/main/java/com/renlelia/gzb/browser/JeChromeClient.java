/*
 * Relays WebView chrome events to the owning JeWebView: progress and title go through its notify
 * methods, while new windows, file choosing and full-screen video go straight to its
 * JeWebViewController. Every event reads that controller, so it must be set on the JeWebView
 * before pages load. Location requests are answered through a yes/no dialog.
 */
package com.renlelia.gzb.browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.gzb.R;

/**
 * WebChromeClient允许自定义WebChrome，用于监听WebView进度、标题的改变，
 *
 */
public class JeChromeClient extends WebChromeClient {
    /**
     * All callbacks are routed through this view rather than through the WebView argument Android
     * passes in.
     */
    private JeWebView webView;

    /*!
     * 构造函数
     */
    public JeChromeClient(JeWebView webView) {
        this.webView = webView;
    }

    /*!
     * 增加了新的应用窗口时加入视图
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        // The controller always receives resultMsg, but the return value reports a window as
        // created only for user-initiated requests, so a script-only window.open is reported as
        // declined.
        webView.getJeWebViewController().onCreateView(view, resultMsg);
        return isUserGesture;
    }

    /*!
     * 关闭视图
     */
    @Override
    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
    }

    /*!
     * 页面加载进度改变
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Forwarded after super; WebView reports load progress from 0 to 100.
        webView.notifyProgress(newProgress);
    }

    /*!
     * 标题改变
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The current URL is passed along, but JeWebView forwards only the title, and drops it
        // when a custom title is set.
        webView.notifyTitle(title, view.getUrl());
    }

    /*!
     * 显示视图（处于多媒体播放全屏事件）
     */
    @Deprecated
    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback callback) {
        webView.getJeWebViewController().onShowCustomView(view, requestedOrientation, callback);
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    /*!
     * 显示视图（处于多媒体播放全屏事件）
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        webView.getJeWebViewController().onShowCustomView(view, callback);
        super.onShowCustomView(view, callback);
    }

    /*!
     * 取消显示视图（处于多媒体播放全屏事件）
     */
    @Override
    public void onHideCustomView() {
        webView.getJeWebViewController().onHideCustomView();
        super.onHideCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Returning true tells WebView the app owns this request, so the controller must
        // eventually invoke filePathCallback, passing null to cancel.
        this.webView.getJeWebViewController().showFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // The dialog cannot be cancelled, so the user must press a button and callback is always
        // invoked; retain is false in both branches, so the choice is not remembered and the same
        // origin is asked again next time.
        new MaterialDialog.Builder(webView.getContext())
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(webView.getContext().getString(R.string.web_location_prompt, origin))
                .cancelable(false)
                .positiveText(R.string.allow)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        callback.invoke(origin, true, false);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }
}
