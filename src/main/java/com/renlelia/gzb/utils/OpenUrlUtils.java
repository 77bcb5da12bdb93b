package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.UrlUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.HuaPingDeviceActivity;
import com.renlelia.gzb.utils.localization.StringResLocalizationUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class OpenUrlUtils {
  private static String TAG = "OpenUrlUtils";

  /**
   * With no callback, a null or empty message shows nothing, for example when the reply lacks the
   * localized key.
   */
  private static void notifySuccess(Context context, IResult<String, GzbErrorCode> callback, String message) {
    if (callback != null) {
      callback.onSuccess(message);
    } else {
      if (!TextUtils.isEmpty(message)) {
        ToastUtils.showToastText(context, message, Toast.LENGTH_SHORT);
      }
    }
  }

  private static void notifyError(Context context, IResult<String, GzbErrorCode> callback, GzbErrorCode error) {
    if (callback != null) {
      callback.onError(error);
    } else {
      ToastUtils.showToast(context, R.string.request_fail, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Picks the JSON field from the locale string: en_US gives "message_en-US", zh_TW gives
   * "message_zh-TW", and any other locale, such as zh_CN or en_GB, gives "message".
   */
  private static String getMessageKey(Context context) {
    String defaultKey = "message";
    String loc = StringResLocalizationUtils.getCurrentLocale(context).toString();
    if (loc.equals("en_US")) {
      return defaultKey + "_en-US";
    } else if (loc.equals("zh_TW")) {
      return defaultKey + "_zh-TW";
    } else {
      return defaultKey;
    }
  }

  private static void sendHttpsRequest(final Context context, String url,
                                      final IResult<String, GzbErrorCode> callback) {
    url = UrlUtils.replaceChatRedirect(url, url);

    Request request = new Request.Builder().url(url).build();

    OkHttpHelper.cloneOkHttpsClient().newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Logger.e(TAG, "can not get the json rpc response:" + e);
        notifyError(context, callback, GzbErrorCode.ERROR_JSONRPC_ERROR);
      }

      @Override
      public void onResponse(Call call, Response response) {
        String msg = "";
        try {
          // The HTTP status is not checked, so only the body decides the outcome. A body that is
          // not a JSON object makes parsing or the lookup throw, and the catch reports
          // ERROR_JSONRPC_ERROR instead of success.
          JSONObject jsonObject = JSON.parseObject(response.body().string());
          msg = jsonObject.getString(getMessageKey(context.getApplicationContext()));
          notifySuccess(context, callback, msg);
        } catch (Exception e) {
          // msg is still empty when parsing itself failed, so the log then shows only the prefix.
          Logger.e(TAG, "can not parse the response result:" + msg);
          notifyError(context, callback, GzbErrorCode.ERROR_JSONRPC_ERROR);
        }
      }
    });
  }

  /**
   * 打开部分原生应用
   * @param context 上下文
   * @param url 链接
   * @return 是否已打开原生应用
   */
  public static boolean showNativeApps(final Context context, String url) {
    // Matching is by substring anywhere in url. The conference link casts context to Activity, so
    // callers must pass an Activity for that link. Returning true tells openUrl the link was
    // handled.
    boolean isExec = false;

    if (!TextUtils.isEmpty(url)) {
      String key = "gzb://native/conference/create";
      if (url.contains(key)) {
        ConferenceUtils.pickUsers((Activity) context);
        isExec = true;
      } else if (url.contains("gzb://native/huaping/openVideo")) {
        context.startActivity(new Intent(context, HuaPingDeviceActivity.class));
        isExec = true;
      }
    }

    return isExec;
  }

  public static void openUrl(final Context context, final String url, boolean isWebApp, final IResult<String, GzbErrorCode> callback) {
    if (TextUtils.isEmpty(url)) {
      Logger.e(TAG, "the url is empty");
      return;
    }

    if (showNativeApps(context, url)) {
      return;
    }
    // Background URLs never open a page; the only outcome is the callback or a toast.
    if (url.contains("openMode=background")) {
      String chatRedirectKey = "#chat_redirect";
      if (url.contains(chatRedirectKey)) {
        // The property is fetched asynchronously and substituted for the #chat_redirect part
        // before the request. If it cannot be fetched, nothing is sent and the caller gets
        // ERROR_NETWORK_NOT_CONNECT.
        GzbIMClient.getInstance().privacyModule().getSystemProperty("client.oauth.userIdentify", new IResult<String, GzbErrorCode>() {
          @Override
          public void onSuccess(String userIdentify) {
            String jsonRpcUrl = UrlUtils.replaceChatRedirect(url, userIdentify);
            sendHttpsRequest(context, jsonRpcUrl, callback);
          }

          @Override
          public void onError(GzbErrorCode gzbErrorCode) {
            Logger.e(TAG, "request user identify error:" + gzbErrorCode);
            notifyError(context, callback, GzbErrorCode.ERROR_NETWORK_NOT_CONNECT);
          }
        });
      } else {
        sendHttpsRequest(context, url, callback);
      }
    } else {
      // isWebApp marks the page as a web app for AppWebViewActivity; otherwise the link opens
      // outside the app.
      if (isWebApp) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_web_app", true);
        bundle.putString("web_url", url);
        context.startActivity(IntentUtils.openWebView(context, AppWebViewActivity.class, bundle));
      } else {
        AppWebViewActivity.openOuterBrowser(context, url);
      }
    }
  }
}
