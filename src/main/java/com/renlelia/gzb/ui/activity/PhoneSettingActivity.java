/*
 * Shows a list of setting shortcuts, chosen by device manufacturer, that the user can tap to open
 * system screens such as battery optimisation, background data or app details. A one-key button
 * appears only for certain brand and API-level pairs, and only when the activity was started with
 * the auto flag. It makes sure the accessibility service is on, then broadcasts every bean's xml
 * names as "auto_action_start" over LocalBroadcastManager. Progress returns on the same local bus:
 * the receiver marks beans, refreshes the adapter, and either lists failures or counts down and
 * closes.
 */
package com.renlelia.gzb.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.VersionUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.permissions_settings.ISettingBeanProvider;
import com.renlelia.gzb.adapter.permissions_settings.SettingBeanProviderFactory;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 手机设置
 */
public class PhoneSettingActivity extends BaseActivity {

    private final static String TAG = "PhoneSettingActivity";
    //*****************************一键打开代码start**********************************************************************************
    private static final String AUTO_SETTING = "auto_setting";//一键打开
    /**
     * Read once in onCreate from the AUTO_SETTING extra; together with isAdapt it decides whether
     * the one-key button is shown.
     */
    private boolean isAutoSetting = false;//一键打开
    /**
     * True between onResume and onPause, so a failure dialog is shown at once only while the
     * activity is visible; otherwise it waits in autoSettingFailedTips for the next onResume.
     */
    private boolean isRunningOnTheTop = false;
    /**
     * Set when the user is sent to the accessibility settings; the next onResume reads it and then
     * clears it, so it affects only that one return.
     */
    private boolean autoRunOneKeySetting;//点击一键打开是否需要弹出自动操作的dialog
    /**
     * Pending failure text built on "action_all_job_finish"; showAutoSettingFailedDialog nulls it
     * after showing, so the same failure list appears only once.
     */
    private String autoSettingFailedTips = null;
    private Button mOneKeyOpenBtn;
    /**
     * Bound to the main looper, so the delayed dialog in onResume runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered in onCreate through LocalBroadcastManager for six actions and unregistered in
     * onDestroy, so it only hears broadcasts sent inside this app process.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(intent.getAction())) return;
            // For "action_jump", pkg normally names a target package and cls an activity class;
            // both must be non-empty or nothing happens.
            if (intent.getAction().equals("action_jump")) {
                String pkg = intent.getStringExtra("pkg");
                String cls = intent.getStringExtra("cls");
                if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls)) return;
                // Five fixed labels in pkg are markers rather than package names and go to the
                // matching helper below; any other pkg is launched as an explicit component.
                if (pkg.equals("应用数据流量")) {
                    openNoDataLimit();
                } else if (pkg.equals("忽略电池优化")) {
                    ignorePowerLimit();
                } else if (pkg.equals("应用信息")) {
                    applicationDetailInfo();
                } else if (pkg.equals("开发者模式")) {
                    startDevelopmentActivity();
                } else if (pkg.equals("系统设置")) {
                    gotoSetting();
                } else {
                    // The explicit launch passes this app's package name and label as extras and
                    // needs FLAG_ACTIVITY_NEW_TASK; if the component is missing or not exported,
                    // the exception is dropped and nothing opens.
                    Intent details = new Intent();
                    details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    details.putExtra("package_name", context.getPackageName());
                    details.putExtra("package_label", context.getString(R.string.app_name));
                    details.setComponent(new ComponentName(pkg, cls));
                    try {
                        startActivity(details);
                    } catch (Exception e) {
                    }
                }
            } else if (intent.getAction().equals("action_no_adaptive")) {
                ToastUtils.showToastText(PhoneSettingActivity.this, "该设备未做适配", Toast.LENGTH_SHORT);
                return;
            } else if (intent.getAction().equals("action_all_job_finish")) {
                // Any bean still flagged enabled here counts as not opened, because
                // "action_job_failed" sets enabled on the beans whose xml names failed. For
                // example, two such beans give both names, one per line, followed by the
                // permissions_open_fail text.
                boolean isContinue = false;
                StringBuilder stringBuilder = new StringBuilder();
                for (ISettingBeanProvider.SettingBean settingBean : mSettingAdapter.getSettingBeans()) {
                    if (settingBean.isEnabled()) {
                        isContinue = true;
                        stringBuilder.append(settingBean.getName()).append("\n");
                    }
                }
                if (isContinue) {
                    stringBuilder.append(getString(R.string.permissions_open_fail));
                    // After a failure the button stops starting automation: its listener is
                    // replaced so a tap only closes the activity.
                    mOneKeyOpenBtn.setText(R.string.auto_setting_skip);
                    mOneKeyOpenBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    autoSettingFailedTips = stringBuilder.toString();
                    if (isRunningOnTheTop) {
                        showAutoSettingFailedDialog();
                    }
                } else {
                    // With no failures the success flag is stored, the button is disabled, and its
                    // text starts at 3. The 4000 ms timer with 1000 ms ticks counts down from
                    // there and then finishes the activity.
                    SharePreHelper.saveAutoSettingFlagToPreference(PhoneSettingActivity.this, true);
                    mOneKeyOpenBtn.setEnabled(false);
                    mOneKeyOpenBtn.setText(String.format(getString(R.string.auto_setting_time_hint), "3"));
                    new TimeCount(4 * 1000, 1000).start();
                }
            } else if (intent.getAction().equals("action_job_running")) {
                ToastUtils.showToast(PhoneSettingActivity.this, R.string.running_accessibility_job, Toast.LENGTH_SHORT);
            } else if (intent.getAction().equals("action_job_finish")) {
                // The "TAG" extra carries the xml name of one finished job; every bean that lists
                // that name among its xml names is marked important. An empty or missing extra
                // only refreshes the list.
                String jobXmlName = intent.getStringExtra("TAG");
                if (!TextUtils.isEmpty(jobXmlName)) {
                    for (ISettingBeanProvider.SettingBean settingBean : mSettingAdapter.getSettingBeans()) {
                        if (settingBean.getXmlNames() != null) {
                            String[] xmlNames = settingBean.getXmlNames();
                            for (String xmlName : xmlNames) {
                                if (TextUtils.equals(xmlName, jobXmlName)) {
                                    settingBean.setImportant(true);
                                }
                            }
                        }
                    }
                }
                // The adapter holds the same bean objects, so this redraw picks up the flags
                // changed above.
                mSettingAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("action_job_failed")) {
                //更改对应状态为enable
                String jobXmlName = intent.getStringExtra("TAG");
                if (!TextUtils.isEmpty(jobXmlName)) {
                    for (ISettingBeanProvider.SettingBean settingBean : mSettingAdapter.getSettingBeans()) {
                        if (settingBean.getXmlNames() != null) {
                            String[] xmlNames = settingBean.getXmlNames();
                            for (String xmlName : xmlNames) {
                                if (TextUtils.equals(xmlName, jobXmlName)) {
                                    // Re-enabling the bean is what makes it count as failed when
                                    // "action_all_job_finish" arrives.
                                    settingBean.setEnabled(true);
                                }
                            }
                        }
                    }
                }
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    };

//*****************************一键打开代码end**********************************************************************************

    SettingAdapter mSettingAdapter;

    /**
     * Writes the tip both to logcat and as a short toast; the adapter uses it when a setting
     * screen cannot be opened.
     */
    private void showError(String tips) {
        Log.e(TAG, tips);
        Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    /**
     * Entry point for other screens; isAutoSetting becomes the AUTO_SETTING extra that controls
     * the one-key button. Any launch exception is swallowed.
     */
    public static void startActivity(Context context, boolean isAutoSetting) {
        try {
            Intent intent = new Intent(context, PhoneSettingActivity.class);
            intent.putExtra(AUTO_SETTING, isAutoSetting);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before initViews, which uses it to decide the button's visibility.
        isAutoSetting = getIntent().getBooleanExtra(AUTO_SETTING, false);
        setContentView(R.layout.activity_phone_setting);
        Logger.i(TAG, "onCreate");
        initToolBar();
        initViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_jump");
        intentFilter.addAction("action_all_job_finish");
        intentFilter.addAction("action_job_finish");
        intentFilter.addAction("action_job_failed");
        intentFilter.addAction("action_no_adaptive");
        intentFilter.addAction("action_job_running");
        // The receiver is registered after initViews, so mSettingAdapter and mOneKeyOpenBtn
        // already exist when a broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        setStatusBarColor(getResources().getColor(R.color.gray_dddddd));
    }

    @Override
    public void onPause() {
        super.onPause();
        isRunningOnTheTop = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunningOnTheTop = true;
        // Runs only on the first resume after the user was sent to the accessibility settings, and
        // only if the service is now on. The 300 ms delay posts the dialog after the resume has
        // finished.
        if (autoRunOneKeySetting && IntentUtils.isAccessibilitySettingsOn(PhoneSettingActivity.this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GzbDialogUtils.showCommonDialog(PhoneSettingActivity.this, getString(R.string.warm_prompt),
                            getString(R.string.auto_setting_desc), null, getString(R.string.ok_i_know), null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same flow as the confirm branch of handleOneKeyOpen: every
                                    // non-null xml name of every bean, in list order, is sent as
                                    // the "paths" string array.
                                    Intent intent = new Intent("auto_action_start");
                                    List<ISettingBeanProvider.SettingBean> settingBeans = mSettingAdapter.getSettingBeans();
                                    List<String> list = new ArrayList<>();
                                    for (ISettingBeanProvider.SettingBean settingBean : settingBeans) {
                                        String[] xmlNames = settingBean.getXmlNames();
                                        if (xmlNames != null) list.addAll(Arrays.asList(xmlNames));
                                    }
                                    intent.putExtra("paths", list.toArray(new String[list.size()]));
                                    LocalBroadcastManager.getInstance(PhoneSettingActivity.this).sendBroadcast(intent);
                                }
                            }).show();
                }
            }, 300);

        }
        // Cleared on every resume, so returning without turning the service on does not start
        // automation later.
        autoRunOneKeySetting = false;
        // Shows a failure list that arrived while the activity was paused.
        if (!TextUtils.isEmpty(autoSettingFailedTips)) showAutoSettingFailedDialog();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
        try {
            // Unregistering is wrapped because a failure here must not stop onDestroy from
            // finishing; the current version name is still saved afterwards.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
        SharePreHelper.saveCurrentVersion(this, VersionUtils.getAppVersionName(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this activity directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initToolBar() {
    }

    @Override
    protected void initViews() {
        // The bean list comes from a provider picked by Build.MANUFACTURER. A null list from the
        // provider leaves the adapter's empty list in place.
        ISettingBeanProvider iSettingBeanProvider = SettingBeanProviderFactory.getProvider(android.os.Build.MANUFACTURER);
        mSettingAdapter = new SettingAdapter();
        List<ISettingBeanProvider.SettingBean> settingBeans = iSettingBeanProvider.getSettingBeans(this);
        mSettingAdapter.setSettingBeans(settingBeans);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.setting_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mSettingAdapter);
        mOneKeyOpenBtn = (Button) findViewById(R.id.btn_one_key_open);
        // The button keeps its layout visibility unless the device passes isAdapt and the activity
        // was started with the auto flag.
        if (isAdapt() && isAutoSetting) mOneKeyOpenBtn.setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_title_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The activity itself is the listener; onClick sends this button id to handleOneKeyOpen.
        mOneKeyOpenBtn.setOnClickListener(this);
    }

    private void handleGoBack() {
        finish();
    }

    private void handleOneKeyOpen() {
        // With the accessibility service on, confirming sends the start broadcast straight away.
        // Otherwise the user is sent to the accessibility settings and autoRunOneKeySetting is
        // set, so onResume can offer the same broadcast on return.
        if (IntentUtils.isAccessibilitySettingsOn(this)) {
            GzbDialogUtils.showCommonDialog(this, getString(R.string.warm_prompt),
                    getString(R.string.auto_setting_desc), null, getString(R.string.ok_i_know), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent("auto_action_start");
                            List<ISettingBeanProvider.SettingBean> settingBeans = mSettingAdapter.getSettingBeans();
                            List<String> list = new ArrayList<>();
                            for (ISettingBeanProvider.SettingBean settingBean : settingBeans) {
                                String[] xmlNames = settingBean.getXmlNames();
                                if (xmlNames != null) list.addAll(Arrays.asList(xmlNames));
                            }
                            intent.putExtra("paths", list.toArray(new String[list.size()]));
                            LocalBroadcastManager.getInstance(PhoneSettingActivity.this).sendBroadcast(intent);
                        }
                    }).show();
        } else {
            GzbDialogUtils.showCommonDialog(this, getString(R.string.warm_prompt),
                    getString(R.string.open_accessibility_service_tips), null, getString(R.string.ok_i_know), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is set after startActivity, so it is already true when this
                            // activity resumes on the user's return.
                            Intent intent = IntentUtils.openAccessibility();
                            startActivity(intent);
                            autoRunOneKeySetting = true;
                        }
                    }).show();
        }
    }

    private boolean isAdapt() {
        // True only for a fixed set of brand and API-level pairs. Brand is compared without regard
        // to case; some brands need a minimum level, one brand needs exactly level M or O, and one
        // brand matches on any level.
        if (("XIAOMI".compareToIgnoreCase(android.os.Build.BRAND) == 0 && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) ||
                ("SAMSUNG".compareToIgnoreCase(android.os.Build.BRAND) == 0 && (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M)) ||
                ("SAMSUNG".compareToIgnoreCase(android.os.Build.BRAND) == 0 && (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O)) ||
                "MEIZU".compareToIgnoreCase(android.os.Build.BRAND) == 0 || (("HUAWEI".compareToIgnoreCase(android.os.Build.BRAND) == 0 || "HONOR".compareToIgnoreCase(android.os.Build.BRAND) == 0) && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the one-key button is handled; clicks from any other view fall through with no
            // effect.
            case R.id.btn_one_key_open:
                handleOneKeyOpen();
                break;
            default:
                break;
        }
    }

    private void openNoDataLimit() {
        // Below API 24 this does nothing. On 24 and up it opens the background-data restriction
        // screen for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void ignorePowerLimit() {
        // Below API 23 this does nothing. On 23 and up the exemption request is opened only if the
        // app is not already exempt; otherwise a long toast reports that it already is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.had_ignore_tips, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void applicationDetailInfo() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Uses a "package" scheme URI built from this app's package name, which the app details
        // screen needs to pick the app.
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivity(intent);
    }

    private void startDevelopmentActivity() {

        // Three launch attempts in order: the standard developer settings action, then an explicit
        // settings component with a View action, then an action string. Each runs only if the one
        // before threw, and a failure of all three is silent.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            try {
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setAction("android.intent.action.View");
                startActivity(intent);
            } catch (Exception ex) {
                try {
                    Intent intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    startActivity(intent);
                } catch (Exception exx) {
                }
            }
        }
    }

    private void gotoSetting() {
        // Opens the top-level system settings; NEW_TASK matches how the other receiver-driven
        // launches are started.
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //*****************************一键打开代码start**********************************************************************************
    private synchronized void showAutoSettingFailedDialog() {
        if (!TextUtils.isEmpty(autoSettingFailedTips)) {
            GzbDialogUtils.showCommonDialog(this, getString(R.string.warm_prompt),
                    autoSettingFailedTips, false, null, getString(R.string.ok_i_know), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
            autoSettingFailedTips = null;
        }
    }

    /**
     * Drives the closing countdown after a fully successful run. The button is held weakly, so the
     * timer itself does not keep the button alive.
     */
    private class TimeCount extends CountDownTimer {
        WeakReference<Button> buttonWeakReference;

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
            buttonWeakReference = new WeakReference<>(mOneKeyOpenBtn);
        }


        @Override
        public void onTick(long millisUntilFinished) {
            synchronized (this) {
                // Integer division sets the label: ticks at about 3999, 2999 and 1999 ms show 3, 2
                // and 1. A tick under 1000 ms closes the activity instead of showing 0.
                if (millisUntilFinished < 1000 && !isFinishing() && !isDestroyed()) {
                    finish();
                } else if (buttonWeakReference != null && buttonWeakReference.get() != null) {
                    buttonWeakReference.get().setText(String.format(getString(R.string.auto_setting_time_hint), String.valueOf(millisUntilFinished / 1000)));
                }
            }
        }

        @Override
        public void onFinish() {
            synchronized (this) {
                // Closes the activity if the last tick did not already do so; the finishing and
                // destroyed checks stop a second finish.
                if (!isFinishing() && !isDestroyed()) {
                    finish();
                }
            }
        }
    }

//*****************************一键打开代码end**********************************************************************************

    private class SettingAdapter extends RecyclerView.Adapter<SettingViewHolder> {

        /**
         * Starts empty so getItemCount and the receiver's loops work before setSettingBeans is
         * called.
         */
        private List<ISettingBeanProvider.SettingBean> mSettingBeans = new ArrayList<>();

        private void setSettingBeans(List<ISettingBeanProvider.SettingBean> settingBeans) {
            // A null list is ignored. Otherwise the provider's list is kept by reference, not
            // copied, so the receiver's flag changes are read on the next bind.
            if (settingBeans != null) {
                mSettingBeans = settingBeans;
            }
        }

        public List<ISettingBeanProvider.SettingBean> getSettingBeans() {
            return mSettingBeans;
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_phone_setting_item, parent, false);
            return new SettingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SettingViewHolder holder, final int position) {
            // The title and tip come from the bean, and the state icon is always hidden whatever
            // the bean's flags are.
            final ISettingBeanProvider.SettingBean settingBean = mSettingBeans.get(position);

            holder.setTitleText(settingBean.getName());
            holder.setSubTitleText(settingBean.getTip());
            holder.mStateImageView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // position is captured when the row is bound; the click refreshes that row
                        // and then opens the bean's intent.
                        notifyItemChanged(position);
                        Intent intent = settingBean.getIntent();
                        // A battery-exemption intent on API 23 and up is skipped with a toast if
                        // the app is already exempt, so the request screen is not opened for
                        // nothing.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                && !TextUtils.isEmpty(intent.getAction())
                                && intent.getAction().equals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                                Toast.makeText(v.getContext(), R.string.had_ignore_tips, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any launch failure, including a null intent from the bean, is logged and
                        // then reported through showError with the setting_error text.
                        Logger.e(TAG, "can not start activity:" + e);
                        showError(getString(R.string.setting_error));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mSettingBeans.size();
        }
    }

    /**
     * Static holder that keeps the three row views found in list_phone_setting_item; the setters
     * skip a view the layout lacks.
     */
    private static class SettingViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTextView;
        private TextView mSubTitleTextView;
        private ImageView mStateImageView;

        private SettingViewHolder(View itemView) {
            super(itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.setting_title_text);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.setting_sub_title_text);
            mStateImageView = (ImageView) itemView.findViewById(R.id.setting_state);
        }

        private void setTitleText(String text) {
            if (mTitleTextView != null) mTitleTextView.setText(text);
        }

        private void setSubTitleText(String text) {
            if (mSubTitleTextView != null) mSubTitleTextView.setText(text);
        }
    }
}
