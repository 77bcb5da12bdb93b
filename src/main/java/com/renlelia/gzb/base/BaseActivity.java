/*
 * Wraps each subclass layout in a watermark layout when watermarks are switched on and the
 * subclass opts in, then fills in the watermark text on a background thread and draws rotated,
 * alternating-colour text rows over the content. It also localizes the base context, applies the
 * theme colour to the status bar and the recent-tasks entry whenever content changes, and reports
 * create, resume and destroy to ActivityLifecycleManager. onCreate must run before setContentView,
 * because it sets the shared WaterMarkUtils enabled flag and the preferences that the background
 * task reads. runOnWeakMainThread queues runnables on the main looper and drops them if the
 * activity is destroyed by the time they are handled.
 */
package com.renlelia.gzb.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.syvitec.GzbBaseActivity;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.MultiProcessSharePrefs;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.WeakReferenceHandler;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ActivityLifecycleManager;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.SdkVersion;
import com.renlelia.gzb.utils.localization.StringResLocalizationUtils;
import com.renlelia.gzb.view.watermark.WaterMarkUtils;
import com.renlelia.gzb.view.watermark.render.WaterMarkRenderer;
import com.renlelia.gzb.view.watermark.view.RotateLinearLayout;
import com.renlelia.gzb.view.watermark.view.WaterMarkTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

public abstract class BaseActivity extends GzbBaseActivity implements View.OnClickListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * The only message code WeakMainHandler acts on; any other what value is ignored.
     */
    private static final int MSG_RUN_ON_UI = 11;
    private MultiProcessSharePrefs sharePrefs;
    private Context mContext;
    /**
     * Created with the instance and bound to the main looper, so queued runnables always run on
     * the UI thread whichever thread queued them.
     */
    private WeakMainHandler mWeakMainHandler = new WeakMainHandler(this);

    @SuppressLint("StaticFieldLeak")
    private AsyncTask<Void, Void, Void> initWaterMarkTask = new AsyncTask<Void, Void, Void>() {
        WeakReference<BaseActivity> activityRef = new WeakReference<>(BaseActivity.this);

        @Override
        protected Void doInBackground(Void... params) {
            String userName;
            // The name comes from the contact module for the current user only when watermarks are
            // still enabled and available; otherwise it falls back to the stored current user
            // name, with an empty default.
            if (WaterMarkUtils.isEnabled() && isWaterMarkAvailable()) {
                userName = GzbIMClient.getInstance().contactModule()
                        .getUserName(GzbIMClient.getInstance().getCurrentUserId());
            } else {
                userName = sharePrefs.getCurrentUserName("");
            }

            // The text joins the login snapshot user name, the chosen user name and today's date
            // in slash format, and is stored in WaterMarkUtils before onPostExecute builds the
            // text views.
            String waterMarkText = SharePreHelper.getXmppLoginSnapshotUserName(getApplicationContext())
                    + "" + userName + ""
                    + DateTimeUtils.slashDateFormat.get().format(new Date());

            WaterMarkUtils.setText(waterMarkText);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (activityRef.get() != null) {
                ViewGroup viewGroup = (ViewGroup) getContentView().findViewById(R.id.watermark_view);
                if (viewGroup != null) {
                    new WaterMarkRenderer(viewGroup, activityRef.get()).render();
                    buildWaterMark(viewGroup);
                }
            }
        }
    };

    protected abstract void initToolBar();

    protected abstract void initViews();

    protected void initOnService(){}

    protected void setListeners(){}

    @Override
    public void onClick(View view){}

    public BaseActivity(Context context) {
        this.mContext = context;
    }
    public BaseActivity() {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(StringResLocalizationUtils.attachBaseContext(newBase));
    }

    @Override
    public void setContentView(int layoutResID) {
        // In the watermark branch the subclass layout is inflated into watermark_container inside
        // the wrapper, so the watermark layer sits in the same tree; the background task starts
        // only after the layout exists.
        if (WaterMarkUtils.isEnabled() && isWaterMarkAvailable()) {
            super.setContentView(R.layout.gzb_fragment_water_mark);
            ViewGroup group = (ViewGroup) getContentView().findViewById(R.id.watermark_container);
            LayoutInflater.from(this).inflate(layoutResID, group);
            initWaterMark();
        } else {
            super.setContentView(layoutResID);
        }
    }

    private boolean isWaterMarkAvailable() {
        // Both conditions must hold: the database must be open and the subclass must override
        // isWaterMarkEnable to return true.
        return DBHelper.isOpen() && isWaterMarkEnable();
    }

    /**
     * 子类如需显示水印，应该覆盖此函数，返回true
     */
    protected boolean isWaterMarkEnable() {
        return false;
    }

    private void initWaterMark() {
        initWaterMarkTask.execute();
    }

    private void buildWaterMark(ViewGroup viewGroup) {
        // Cleared first so a rebuild never stacks rows on top of earlier ones.
        viewGroup.removeAllViews();

        int textHeight = getResources().getDimensionPixelSize(R.dimen.dim_15_sp);
        int padding = getResources().getDimensionPixelSize(R.dimen.dim_28_dp);
        // Rows cover the diagonal span, so the count uses height plus width over the row step with
        // integer division; for example a 1920 by 1080 screen, 45 px text and 84 px padding give a
        // step of 129 and 3000 / 129 = 23, and the loop builds 22 rows; a count of 1 or less
        // builds none.
        int textCount = (DensityUtils.getScreenHeight(this) + DensityUtils.getScreenWidth(this)) / (textHeight + padding);
        for (int i = 0; i < textCount - 1; i++) {
            WaterMarkTextView waterMarkTextView = new WaterMarkTextView(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            waterMarkTextView.setLayoutParams(lp);
            waterMarkTextView.setupText();

            // Even rows are black and odd rows white, each at 12 percent opacity and 15 sp text.
            if (i % 2 == 0) {
                waterMarkTextView.setTextColor(getResources().getColorStateList(R.color.black_ff000000));
            } else {
                waterMarkTextView.setTextColor(getResources().getColorStateList(R.color.white_ffffffff));
            }

            waterMarkTextView.setAlpha(0.12f);
            waterMarkTextView.setTextSize(15);

            RotateLinearLayout rotateLinearLayout = new RotateLinearLayout(this);
            rotateLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            rotateLinearLayout.setBackgroundColor(getResources().getColor(R.color.black_00000000));

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rotateLinearLayout.setLayoutParams(params);
            // Each row is a full-size layout rotated 315 degrees and shifted by one more step than
            // the last, so row 0 moves 129 px and row 1 moves 258 px in the example above.
            rotateLinearLayout.setDegrees(315);
            rotateLinearLayout.setTranslate(textHeight + padding + i * (textHeight + padding));
            rotateLinearLayout.addView(waterMarkTextView);
            viewGroup.addView(rotateLinearLayout);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        setStatusBarColor(GzbConfiguration.getThemeColor(this));
        if (SdkVersion.isAtLeastApi21()) {
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, GzbConfiguration.getThemeColor(this));
            setTaskDescription(taskDescription);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharePrefs = new MultiProcessSharePrefs(this, "GeneralConfig");
        // WaterMarkUtils holds the flag outside this instance, so each created activity refreshes
        // it from the stored preference before its layout is set.
        WaterMarkUtils.setEnabled(SharePreHelper.isWaterMarkEnable(this));

        ActivityLifecycleManager.getInstance((Context) this).onActivityCreated(this);
        StringResLocalizationUtils.loadLanguage(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityLifecycleManager.getInstance((Context) this).onActivityResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityLifecycleManager.getInstance((Context) this).onActivityDestroyed(this);
    }

    /**
     * Zeroes the Toolbar's content insets so a custom view can span its full width; the parent
     * must be a Toolbar or the cast throws ClassCastException, and a view with no parent is left
     * unchanged.
     */
    public void enforceCustomViewMatchActionbar(View contentView) {
        Toolbar parent = (Toolbar) contentView.getParent();
        if(parent != null) {
            parent.setContentInsetsAbsolute(0, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected void runOnWeakMainThread(Runnable runnable) {
        if ( mWeakMainHandler != null ){
            // The runnable travels as the message object and runs later from the queue, even when
            // called from the main thread.
            Message message = mWeakMainHandler.obtainMessage(MSG_RUN_ON_UI);
            message.obj = runnable;
            mWeakMainHandler.sendMessage(message);
        }
    }

    private static class WeakMainHandler extends WeakReferenceHandler<BaseActivity> {
        WeakMainHandler ( BaseActivity targetObject) {
            super(targetObject, Looper.getMainLooper());
        }

        @Override
        protected void handleMessage(BaseActivity targetObject, Message msg) {
            // isDestroyed guards every queued runnable, so work queued before onDestroy is skipped
            // and logged instead of touching a dead activity.
            if ( targetObject.isDestroyed() ){
                Logger.w(TAG, targetObject.getClass().getSimpleName() + " has been destroyed, so runnable() returned.");
                return;
            }
            switch (msg.what) {
                case MSG_RUN_ON_UI: {
                    Runnable runnable = (Runnable) msg.obj;
                    runnable.run();
                    break;
                }
            }
        }
    }
}
