/*
 * Asks the IM client's simple-service module to prepare an online preview of a file, given by
 * name, id and type for the current user, and opens the returned URL in AppWebViewActivity with
 * the toolbar shown. The result comes back through the IResult callback, so the page opens only
 * after the request finishes.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;

public class OnlinePreviewUtils {
    private static final String TAG = "OnlinePreviewUtils";

    public static void showFileOnlinePreview(final Context context, String name, String id, String fileType) {
        GzbIMClient.getInstance().simpleServiceModule()
                .showFileMsgOnlinePreview(name, id, fileType,
                                          GzbIMClient.getInstance().getCurrentUserId(),
                                          new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String url) {
                // An empty or null URL counts as success with nothing to show: no page opens and
                // no message appears.
                if (!TextUtils.isEmpty(url)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", url);
                    bundle.putBoolean("is_hide_toolbar", false);
                    context.startActivity(IntentUtils.openWebView(context, AppWebViewActivity.class, bundle));
                }
            }

            @Override
            public void onError(GzbErrorCode gzbErrorCode) {
                ToastUtils.showToastText(context, "在线预览失败!", Toast.LENGTH_SHORT);
                Logger.e(TAG, "GzbErrorCode = " + gzbErrorCode);
            }
        });
    }
}
