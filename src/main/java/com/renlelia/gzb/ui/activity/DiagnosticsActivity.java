/*
 * Diagnostics screen that shows device and network details and uploads logs or the database.
 * initViews fills the device-info text once, and the toolbar's right button copies that text and
 * the result text to the clipboard. The diagnose button refreshes the info. Each upload button
 * starts an AsyncTask on a new cached thread pool, cancelling any earlier task of the same kind.
 * onDestroy cancels both tasks and shuts down the main thread executor.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.ExecutorThreadFactory;
import com.syvitec.sdk.utils.log.DiagnoseUtil;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.DeviceUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.dialog.GzbMaterialProgressDialog;
import com.renlelia.gzb.view.TextDrawable;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.concurrent.Executors;

/**
 * activity of diagnostics network
 */
public class DiagnosticsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DiagnosticsActivity";

    private TextView mDeviceInfoText;
    private TextView mPingResultText;

    /**
     * Disabled while a diagnosis is shown as running; within this class it is re-enabled only when
     * no network is found.
     */
    private Button mDiagnosticsNetWorkBtn;
    private UploadLogsAsync mUploadLogsAsync;
    private UploadDatabaseFileTask mUploadDatabaseFileTask;

    /**
     * Shared by both upload tasks; each onPreExecute replaces it, so it refers to the dialog of
     * the task started most recently.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption keeps pending results from reaching the UI after the
        // activity is destroyed.
        if (null != mUploadLogsAsync) {
            mUploadLogsAsync.cancel(true);
        }
        if (null != mUploadDatabaseFileTask) {
            mUploadDatabaseFileTask.cancel(true);
        }
        MainThreadExecutor.newInstance().shutdownNow();
    }

    @Override
    protected void initToolBar() {
        GzbToolBar mToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mToolBar);
        // The dimension read is already in pixels.
        int width = getResources().getDimensionPixelOffset(R.dimen.dim_45_dp);
        TextDrawable drawable = TextDrawable.builder().beginConfig()
                .textColor(Color.WHITE).width(width).height(width).fontSize(DensityUtils.dp2px(this, 16.0F)).endConfig()
                .buildRect(getResources().getString(R.string.save),
                        GzbConfiguration.getThemeColor(this));
        mToolBar.setRightImageResource(drawable);

        mToolBar.setRightLayoutVisibility(View.VISIBLE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagnosticsActivity.this.finish();
            }
        });
        mToolBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the device text, a newline, then the result text; a missing view leaves
                // its part out.
                StringBuffer stringBuffer = new StringBuffer("");
                if (mDeviceInfoText != null) {
                    stringBuffer.append(mDeviceInfoText.getText().toString() + "\n");
                }
                if (mPingResultText != null) {
                    stringBuffer.append(mPingResultText.getText().toString());
                }
                try {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText(null, stringBuffer.toString()));
                    ToastUtils.showToast(DiagnosticsActivity.this, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        mDeviceInfoText = (TextView) ViewUtils.findView(this, R.id.device_info_text);
        mPingResultText = (TextView) ViewUtils.findView(this, R.id.ping_result_text);
        mDiagnosticsNetWorkBtn = (Button) ViewUtils.findView(this, R.id.diagnose_btn);
        // Built once at start; unlike the diagnose click, it also lists Manufacturer and Product.
        StringBuilder sb = new StringBuilder("");
        sb.append("OSVersion: ").append(DeviceUtils.getOsVersion()).append("\n");
        sb.append("APILevel: ").append(DeviceUtils.getApiLevel()).append("\n");
        sb.append("Model: ").append(DeviceUtils.getModel()).append("\n");
        sb.append("Connected: ").append(NetworkUtils.isNetworkConnected(this)).append("\n");
        sb.append("NetworkType: ").append(NetworkUtils.getNetWorkType(this)).append("\n");
        sb.append("Manufacturer: ").append(DeviceUtils.getManufacturer()).append("\n");
        sb.append("Product: ").append(DeviceUtils.getProduct()).append("\n");
        mDeviceInfoText.setText(sb.toString());
    }

    @Override
    protected void setListeners() {
        getViewById(R.id.upload_logs).setOnClickListener(this);
        getViewById(R.id.upload_databases).setOnClickListener(this);
        mDiagnosticsNetWorkBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.diagnose_btn: {
                // Disabled first so repeated taps cannot restart the run.
                mDiagnosticsNetWorkBtn.setEnabled(false);
                StringBuilder sb = new StringBuilder("");
                // Rebuilds only the first five lines, so after a click the Manufacturer and
                // Product lines are no longer shown.
                sb.append("OSVersion: ").append(DeviceUtils.getOsVersion()).append("\n");
                sb.append("APILevel: ").append(DeviceUtils.getApiLevel()).append("\n");
                sb.append("Model: ").append(DeviceUtils.getModel()).append("\n");
                sb.append("Connected: ").append(NetworkUtils.isNetworkConnected(this)).append("\n");
                sb.append("NetworkType: ").append(NetworkUtils.getNetWorkType(this)).append("\n");
                mDeviceInfoText.setText("");
                mDeviceInfoText.setText(sb.toString());

                mPingResultText.setText("");
                mPingResultText.setText(R.string.diagnosis_ing);

                // With no connection the run ends at once: the button is enabled again and the
                // result text says diagnosis is not possible.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    mDiagnosticsNetWorkBtn.setEnabled(true);
                    mPingResultText.setText(R.string.cannot_diagnosis_network);
                }
                break;
            }
            case R.id.upload_logs:
                if (NetworkUtils.isNetworkConnected(this)) {
                    // cancel(true) may interrupt the earlier upload's thread. If that task has not
                    // finished, AsyncTask runs onCancelled in place of onPostExecute, so only the
                    // new task reports a result.
                    if (null != mUploadLogsAsync) {
                        mUploadLogsAsync.cancel(true);
                    }
                    mUploadLogsAsync = new UploadLogsAsync();
                    // Each click creates a new cached pool whose threads are named through
                    // ExecutorThreadFactory; doInBackground ignores the empty String array.
                    mUploadLogsAsync.executeOnExecutor(Executors.newCachedThreadPool(
                            new ExecutorThreadFactory("Upload logs Executor")), new String[0]);
                } else {
                    ToastUtils.showToast(this, R.string.str_network_unavailable, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.upload_databases:
                if (NetworkUtils.isNetworkConnected(this)) {
                    if (null != mUploadDatabaseFileTask) {
                        mUploadDatabaseFileTask.cancel(true);
                    }
                    mUploadDatabaseFileTask = new UploadDatabaseFileTask();
                    mUploadDatabaseFileTask.executeOnExecutor(Executors.newCachedThreadPool(
                            new ExecutorThreadFactory("Upload database Executor")), new String[0]);
                } else {
                    ToastUtils.showToast(this, R.string.str_network_unavailable, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.tab_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Uploads logs off the UI thread and reports success or failure with a toast.
     */
    class UploadLogsAsync extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new GzbMaterialProgressDialog.Builder(DiagnosticsActivity.this)
                    .setContent(getResources().getString(R.string.diagnosis_ing))
                    .setCancle(false).create();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Runs on the pool thread; the Boolean it returns is passed to onPostExecute.
            return DiagnoseUtil.uploadLogs(DiagnosticsActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);
            // Skips UI work when the task was cancelled or the activity is finishing, so no toast
            // appears on a closing screen.
            if (isCancelled() || DiagnosticsActivity.this == null || DiagnosticsActivity.this.isFinishing()) {
                return;
            }
            if (null != mDialog) {
                mDialog.dismiss();
            }
            // true selects the success string and false the failure string.
            ToastUtils.showToast(DiagnosticsActivity.this,
                    isSuccessful ? R.string.diagnosis_success : R.string.diagnosis_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same flow as UploadLogsAsync, except that it uploads the database through
     * DiagnoseUtil.uploadDB.
     */
    private class UploadDatabaseFileTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new GzbMaterialProgressDialog.Builder(DiagnosticsActivity.this)
                    .setContent(getResources().getString(R.string.diagnosis_ing))
                    .setCancle(false).create();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return DiagnoseUtil.uploadDB(DiagnosticsActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            super.onPostExecute(isSuccessful);
            if (isCancelled() || DiagnosticsActivity.this == null || DiagnosticsActivity.this.isFinishing()) {
                return;
            }
            if (null != mDialog) {
                mDialog.dismiss();
            }
            ToastUtils.showToast(DiagnosticsActivity.this,
                    isSuccessful ? R.string.diagnosis_success : R.string.diagnosis_fail, Toast.LENGTH_SHORT);
        }
    }
}
