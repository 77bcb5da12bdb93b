/*
 * Receives an Android share intent, turns it into a share message and forwards it to the app's
 * main screen or its launch screen. A text share passes the shared text straight on. A stream
 * share passes a file path: either the stream's own path, or the name returned after the stream is
 * copied on a worker thread while a progress dialog is shown. The forwarding method decides where
 * to go from the IM client's connection state, and packs the share type and message into one
 * bundle.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.utils.FilePathUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.ShareMsgUtils;

import java.io.File;
import java.io.IOException;

public class ActionSendActivity extends BaseActivity {

    private static final String TAG = ActionSendActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_send);

        int pid = android.os.Process.myPid();
        int taskId = getTaskId();
        Logger.d(TAG, "create, process id:" + pid + ", task id:" + taskId);

        // Any action other than ACTION_SEND leaves the activity showing its layout with nothing
        // forwarded.
        if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
            // The type is computed once and reused in every branch, including inside the worker
            // runnable, so it must be final.
            final int shareType = ShareMsgUtils.getShareMsgType(this, getIntent());
            // 11: plain text share
            if(shareType == 11){
                String shareMsg = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                sendShareMsgToTarget(shareType, shareMsg);
                finish();
            } else {
                final Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                // Only a file inside the app's own folder is handed on as it is; any other stream is
                // copied in first, whoever marked the share as the app's own.
                if(getIntent().getBooleanExtra("gzb.intent.extra.SHARE_FROM_GZB", false)
                        && isInsideDir(PATHConstant.GZB_ROOT_PATH, uri.getPath())) {
                    sendShareMsgToTarget(shareType, uri.getPath());
                } else {
                    // The dialog is shown on the calling thread before the copy starts and is
                    // dismissed from the runnable afterwards.
                    final Dialog dialog = GzbDialogUtils.showProgressDialog(this,
                            getResources().getString(R.string.tip),
                            getResources().getString(R.string.make_conferenceing));
                    ExecutorHelper.executeParallel(new Runnable() {
                        @Override
                        public void run() {
                            // The copy runs on the parallel executor, off the main thread; a null
                            // or empty returned name counts as failure.
                            String fileName = ShareMsgUtils.copyFileFromUri(ActionSendActivity.this, uri);
                            if(TextUtils.isEmpty(fileName)) {
                                ToastUtils.showToast(ActionSendActivity.this, R.string.share_fail,
                                        Toast.LENGTH_LONG);
                            } else {
                                sendShareMsgToTarget(shareType, fileName);
                            }
                            // Dismiss and finish run after both outcomes, so a failed copy still
                            // shows its toast and then closes the activity.
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Because of the short-circuit, getInstance is reached only after isInit returns true. When
     * the client is not connected, the package's launch intent is used, so the share goes through
     * the app's normal startup.
     */
    private void sendShareMsgToTarget(int shareType, String shareMsg) {
        Intent intent;
        if (GzbIMClient.isInit()
                && GzbIMClient.getInstance().getConnState() == GzbConnection.ConnState.CONNECTED) {
            Logger.d(TAG, "start main activity");
            intent = new Intent(ActionSendActivity.this, MainActivity.class);
        } else {
            Logger.d(TAG, "start launch activity");
            String pkg = this.getApplicationContext().getPackageName();
            intent = this.getApplicationContext().getPackageManager().
                    getLaunchIntentForPackage(pkg);
        }
        // The receiver must read the type and the message from this nested bundle, using these
        // exact keys.
        Bundle bundle = new Bundle();
        bundle.putString("gzb.intent.extra.SHARE_MSG", shareMsg);
        bundle.putInt("gzb.intent.SHARE_TYPE", shareType);
        intent.putExtra("gzb.intent.extra.SHARE_MSG_BUNDLE", bundle);
        Logger.d(TAG, "share type:" + shareType + ", share message:" + shareMsg + ", bundle:" +bundle);
        startActivity(intent);
    }

    /**
     * An IOException while resolving the paths returns false, which sends the share down the copy
     * path.
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            return FilePathUtils.isInsideDirectory(new File(dirPath), new File(filePath));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Left empty; the activity's only view is the layout set in onCreate.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initToolBar() {

    }
}
