/*
 * Controls navigation for a JeWebView: web URLs load in place and other schemes go to the system.
 * Load start and finish are reported through the view, network errors swap in a bundled error
 * page, and SSL errors stop the load.
 */
package com.renlelia.gzb.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;

/**
 * 自定义webViewClient便于拓展设置
 */
public class JeWebViewClient extends WebViewClient {
	private static final String TAG = JeWebViewClient.class.getSimpleName();
	private JeWebView webView;
	private Context context;

	/*!
	 * 构造函数
	 */
	public JeWebViewClient(JeWebView webView) {
		this.webView = webView;
		this.context = webView.getContext();
	}

	/*!
	 * 判断当前是不是处于错误页面
	 */
	public boolean isErrorPage() {
		// True while the page from buildErrorPageUrl is showing; an empty URL counts as not an
		// error page.
		return !TextUtils.isEmpty(webView.getUrl()) ? webView.getUrl().contains("android_asset/error") : false;
	}

	private String buildErrorPageUrl() {
		// The asset page receives its title and message as query parameters.
		return "file:///android_asset/error_network.html?title=" + context.getResources().getString(R.string.page_error_title) + "&message=" + context.getResources().getString(R.string.page_network_error);
	}

	/*!
	 * 覆盖加载页面
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			// The default handling wins if it claims the URL; an exception there is logged and
			// routing continues.
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "super.shouldOverrideUrlLoading " + e);
		}
		// http and https stay in this WebView; anything else, such as tel: or mailto:, is offered
		// to other apps.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		// Otherwise allow the OS to handle
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG, "shouldOverrideUrlLoading " + e);
		}

		// True even when no app takes the URL, so the WebView never tries to load that scheme
		// itself.
		return true;
	}

	/*!
	 * 页面开始加载
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		webView.notifyLoadStart();
		super.onPageStarted(view, url, favicon);
	}

	/*!
	 * 页面加载完成
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		webView.notifyPageLoadFinish();
		super.onPageFinished(view, url);
	}

	/*!
	 * 网页加载出错
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Logger.e(TAG, "onReceivedError errorCode:" + errorCode + ", description:" + description);
		// Replaces the failing page in the same view, which makes isErrorPage true and canGoBack
		// false.
		webView.loadUrl(buildErrorPageUrl());
	}

	/*!
	 * 网页加载SSL证书错误
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// 证书无效时取消加载
		handler.cancel();
	}
}
