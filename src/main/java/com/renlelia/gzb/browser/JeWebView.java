/*
 * A WebView configured once at construction: it creates its page client, chrome client and
 * download listener, binds them, and applies JavaScript, storage, zoom and cookie settings. The
 * clients report back through its synchronized notify methods, which forward to a
 * JeWebViewController set from outside. That controller must be set before loading, since every
 * notify call dereferences it.
 */
package com.renlelia.gzb.browser;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.dsbridge.DWebView;
import com.syvitec.utils.SdkVersion;

/**
 * WebView用于加载页面，设置各项需要的设置
 *
 */
public class JeWebView extends DWebView {
	private JeWebViewController jeWebViewController = null;
	private JeWebViewClient webViewClient;
	private JeChromeClient webChromeClient;
	private JeDownloadListener downloadListener;
	/**
	 * When true, titles reported by pages are not passed to the controller.
	 */
	private boolean customTitleFlag;
	private Context context;

	public JeWebViewController getJeWebViewController() {
		return jeWebViewController;
	}

	public void setJeWebViewController(JeWebViewController jeWebViewController) {
		this.jeWebViewController = jeWebViewController;
	}

	public void setCustomTitleFlag(boolean customTitleFlag) {
		this.customTitleFlag = customTitleFlag;
	}

	public JeWebView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public JeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public JeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	private void initialize() {
		webViewClient = new JeWebViewClient(this);
		webChromeClient = new JeChromeClient(this);
		downloadListener = new JeDownloadListener(context);
		bindListeners();
		applySettings();
	}

	private synchronized void bindListeners() {
		setDownloadListener(downloadListener);
		setWebViewClient(webViewClient);
		setWebChromeClient(webChromeClient);
		setDownloadListener(downloadListener);
	}

	private synchronized void applySettings() {
		getSettings().setJavaScriptEnabled(true);
		// Lets scripts call window.open without a user gesture.
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setUseWideViewPort(true);
		// With the wide viewport, pages honour their viewport meta tag and start zoomed out to fit
		// the screen width.
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		// Pinch zoom works, but the on-screen zoom buttons are hidden.
		getSettings().setDisplayZoomControls(false);
		// API 18及以下关闭密码自动保存功能
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getSettings().setSavePassword(false);
		}
		if (SdkVersion.isAtLeastApi17()) {
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		if (SdkVersion.isAtLeastApi21()) {
			// Compatibility mode lets an HTTPS page load some insecure subresources; third-party
			// cookies are accepted for this view only.
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		}
		StringBuilder userAgent = new StringBuilder(getSettings().getUserAgentString());
		// The app tag is appended to the stock user agent, which is otherwise kept as it is.
		userAgent.append("/GZB/").append("6.8.5");
		getSettings().setUserAgentString(userAgent.toString());
		getSettings().setSavePassword(false);
	}

	public synchronized void notifyProgress(int newProgress) {
		jeWebViewController.updateProgress(newProgress);
	}

	public synchronized void notifyTitle(String title, String url) {
		if (!customTitleFlag) {
			jeWebViewController.updateTitle(title);
		}
	}

	public synchronized void notifyLoadStart() {
		jeWebViewController.onLoadStart();
	}

	public synchronized void notifyPageLoadFinish() {
		jeWebViewController.onPageLoadFinish();
	}

	@Override
	public synchronized void destroy() {
		// Loading is stopped and the view emptied before super.destroy, which comes last because
		// the WebView cannot be used afterwards.
		stopLoading();
		onPause();
		clearHistory();
		setVisibility(GONE);
		removeAllViews();
		destroyDrawingCache();
		super.destroy();
	}

	@Override
	public boolean canGoBack() {
		// While the error page is shown, back navigation is reported as unavailable whatever the
		// history holds.
		return !webViewClient.isErrorPage() && super.canGoBack();
	}
}
