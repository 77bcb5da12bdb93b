/*
 * Callbacks through which JeWebView and JeChromeClient hand page state and UI requests to the
 * view's host: progress, title, load start and end, file choosing, new windows, and entering or
 * leaving full-screen media.
 */
package com.renlelia.gzb.browser;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChrome中的刷新视图方法
 *
 */
public interface JeWebViewController {


    void updateProgress(int progress);

    void updateTitle(String title);

    void showFileChooser(ValueCallback<Uri[]> uploadFile, WebChromeClient.FileChooserParams fileChooserParams);

    void openFileChooser(ValueCallback<Uri> uploadFile);

    void onCreateView(WebView webView, Message message);

    void onLoadStart();

    void onPageLoadFinish();

    /*!
     * 多媒体播放器1
     */
    boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    /*!
     * 多媒体播放器2
     */
    boolean onShowCustomView(View view, int requestedOrientation,
                             WebChromeClient.CustomViewCallback callback);

    /*!
     * 多媒体播放器隐藏
     */
    boolean onHideCustomView();
}
