/*
 * Builds the settings screen as a RecyclerView of BaseListItem rows. setUpSettingListItem fills an
 * ordered list through ListItemFactory. CustomListItemAdapter reports each item's type bit as its
 * view type, and the factory maps that bit back to one of the inner view holders. On every bind,
 * each holder reads its current value from GzbConfiguration, SharePreHelper, the version helpers
 * or the IM client, then attaches click or switch listeners that write settings, open pages or
 * start background work. The contacts and call-log switches request permissions through
 * Permissions4M, whose results return to the public permission…Granted and …Denied methods. Data
 * and cache clearing run in ClearMemoryTask, and diagnosis runs in a DiagnoseAsyncTask that
 * onDestroy cancels.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule;
import com.syvitec.sdk.event.SyncLocalCallLogsEvent;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.ExecutorThreadFactory;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.version.Version;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.VersionUtils2;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.service.AppMonitorService;
import com.renlelia.gzb.ui.dialog.GzbMaterialProgressDialog;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.upgrade.UpgradeDownloadTask;
import com.renlelia.gzb.upgrade.UpgradeProgressHandler;
import com.renlelia.gzb.utils.DialogUtils;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.diagnose.DiagnoseAsyncTask;
import com.renlelia.gzb.view.switchbutton.GzbSwitchButton;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import com.joker.api.Permissions4M;

import org.greenrobot.eventbus.EventBus;

/**
 * 设置界面
 */
public class SystemSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes handed to Permissions4M. The permissions proxy switches on the same literals
     * 55 and 45 to call permissionReadCallLogGranted/Denied and
     * permissionReadContactsGranted/Denied, so a change here must be made there too.
     */
    private static final int READ_CALL_LOG_CODE = 55;
    private static final int READ_CONTACTS_CODE = 45;
    private static final String TAG = "SystemSettingActivity";

    private GzbToolBar mGzbToolBar;

    private CustomListItemAdapter<BaseListItem> mCustomAdapter;
    private Dialog mProgressDialog;
    /**
     * A single factory instance both creates the list items here and, through the adapter, creates
     * their view holders, so item types and holder types are kept in one place.
     */
    private ListItemFactory listItemFactory = new ListItemFactory();
    private RecyclerView mSettingRecyclerView;
    /**
     * Set to true or false by the version-check callbacks before the list is refreshed.
     */
    private boolean hasNewVersion = false;  //判断是否有新版本
    private Dialog mVersionUpdateDialog;    //新版本提示升级的弹窗
    private GzbRecyclerBottomSheetDialog mExitDialog;
    /**
     * Keeps the latest diagnosis task so that a repeated click, or onDestroy, can cancel the one
     * still running.
     */
    private DiagnoseAsyncTask mUploadLogsAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar and the RecyclerView are looked up from this layout, so it must be set
        // before initToolBar and initViews run.
        setContentView(R.layout.activity_system_setting);

        initToolBar();
        initViews();
    }

    @Override
    protected void initViews() {
        mSettingRecyclerView = (RecyclerView) getViewById(R.id.setting_recyclerview);

        setUpSettingListItem();
    }

    /**
     * List order is screen order. Separator items split the rows into groups. Each row's boolean
     * decides whether its bottom divider shows: it is true when another row of the same group
     * follows and false for the last row before a separator. For example, sync_local_call_logs is
     * false because a separator comes next.
     */
    private void setUpSettingListItem() {
        List<BaseListItem> list = new ArrayList();

        // The header's title resource is not read by HeaderViewHolder, which only fills in the
        // flavor and version text.
        list.add(listItemFactory.createHeaderListItem(R.id.header, R.string.app_name));
        //语言切换
        list.add(listItemFactory.createTextListItem(R.id.language, R.string.language, false));

        //消息设置
        list.add(listItemFactory.createSaparateListItem(R.id.saparate, 0));
        // The three message switches and the following switch rows are all bound by
        // SwitchViewHolder, which finds each row's stored value by its title resource.
        list.add(listItemFactory.createSwitchListItem(R.id.message_bell, R.string.bell_alert_message_setting, true));
        list.add(listItemFactory.createSwitchListItem(R.id.message_vibration, R.string.vibration_alert_message_setting, true));
        list.add(listItemFactory.createSwitchListItem(R.id.message_showin_notification, R.string.notify_show_msg_setting, true));

        // 拨号
        list.add(listItemFactory.createSwitchListItem(R.id.dialpad_voice, R.string.keyboard_sound, true));

        // 好友
        list.add(listItemFactory.createSwitchListItem(R.id.sync_local_contacts, R.string.sync_local_contacts, true));
        list.add(listItemFactory.createSwitchListItem(R.id.sync_local_call_logs, R.string.sync_local_call_logs, false));

        // Separator items share the id R.id.saparate, carry no title and get no click handling.
        list.add(listItemFactory.createSaparateListItem(R.id.saparate, 0));

        //账号
        if(SharePreHelper.getGeneralConfig(this, "client.modify.pwd.enabled", true)){
            // On Android 6.0 (M) and above a memory_resident row follows modify_password, so
            // modify_password keeps its divider. Below M it is the group's last row, so its
            // divider is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                list.add(listItemFactory.createSimpleListItem(R.id.modify_password, R.string.modify_password, true));
                list.add(listItemFactory.createSimpleListItem(R.id.memory_resident, R.string.memory_resident, false));
            } else {
                list.add(listItemFactory.createSimpleListItem(R.id.modify_password, R.string.modify_password, false));
            }
            list.add(listItemFactory.createSaparateListItem(R.id.saparate, 0));
        }

        //检查升级
        list.add(listItemFactory.createUpgrateListItem(R.id.check_for_upgrate, R.string.current_version_code, true));

        //关于
        if(SharePreHelper.getGeneralConfig(this, "client.aboutUs.url.enabled", false)){
            list.add(listItemFactory.createSimpleListItem(R.id.about_us, R.string.about_us, true));
        }

        //缓存
        list.add(listItemFactory.createUpgrateListItem(R.id.clear_glide_cache, R.string.clear_glide_cache, true));
        list.add(listItemFactory.createSimpleListItem(R.id.clear_data, R.string.clear_data, true));

        //诊断
        list.add(listItemFactory.createSimpleListItem(R.id.diagnosis_problem, R.string.diagnosis_problem, false));

        list.add(listItemFactory.createSaparateListItem(R.id.saparate, 0));
        //账号
        list.add(listItemFactory.createExitListItem(R.id.exit_curr_account, R.string.exit_account, false));

        //许可和服务条款
        list.add(listItemFactory.createLicenseListItem(R.id.service_agreement, R.string.service_agreement, false));

        // The rows have different layouts and heights, so the RecyclerView is not told it has a
        // fixed size.
        mSettingRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mSettingRecyclerView.setLayoutManager(mLayoutManager);
        mCustomAdapter = new CustomListItemAdapter<>(this, listItemFactory, list);
        // With no item animator, notifyItemChanged and notifyDataSetChanged rebind rows in place
        // without the default change animation.
        mSettingRecyclerView.setItemAnimator(null);
        mSettingRecyclerView.setAdapter(mCustomAdapter);
    }

    @Override
    protected void initToolBar() {
        mGzbToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mGzbToolBar);
        // Only the left toolbar area is used here, as a back button that finishes the activity.
        // The right area is hidden.
        mGzbToolBar.setRightLayoutVisibility(View.GONE);

        mGzbToolBar.setLeftLayoutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemSettingActivity.this.finish();
            }
        });
    }

    /**
     * Handles only the tab_back id. Row clicks are attached to each row by its view holder during
     * binding.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds every row on return, so switch states, the new-version dot and the cache size
        // are read again. For example, the contacts switch reflects a permission granted in system
        // settings. The null check covers a resume before the adapter exists.
        if (mCustomAdapter != null) {
            mCustomAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a diagnosis still running so it does not keep working after the activity is gone.
        if (mUploadLogsAsync != null) {
            mUploadLogsAsync.cancel(true);
        }

        Logger.d(TAG, "onDestroy");
    }


    /**
     * Plain data for one settings row: an id used for click dispatch and stable ids, and a type
     * bit. Each type constant is a distinct bit (1, 2, 4 … 128) and also serves as the
     * RecyclerView view type. A new type therefore needs a new constant, a case in
     * createViewHolder and a layout.
     */
    public static class BaseListItem {
        public static final int LIST_ITEM_TYPE_SIMPLE = 0x0001;
        public static final int LIST_ITEM_TYPE_SWITCH = 0x0001 << 1;
        public static final int LIST_ITEM_TYPE_UPGRATE = 0x0001 << 2;
        public static final int LIST_ITEM_TYPE_TEXT = 0x0001 << 3;
        public static final int LIST_ITEM_TYPE_EXIT = 0x0001 << 4;
        public static final int LIST_ITEM_TYPE_HEADER = 0x0001 << 5;
        public static final int LIST_ITEM_TYPE_SEPARATE = 0x0001 << 6;
        //许可和服务条款
        public static final int LIST_ITEM_TYPE_LICENSE = 0x0001 << 7;
        /**
         * The initializer is overwritten by every constructor path, so the effective type is
         * always the one passed in.
         */
        private int mItemType = LIST_ITEM_TYPE_SIMPLE;
        private int mItemId;

        public BaseListItem(int itemId, int itemType) {
            mItemId = itemId;
            mItemType = itemType;
        }

        public int getItemId() {
            return mItemId;
        }

        public int getItemType() {
            return mItemType;
        }

    }

    /**
     * 'Saparate' list item.
     */
    public static class SapatareListItem extends BaseListItem {

        /**
         * titleResId is accepted but not stored; a separator has no title.
         */
        public SapatareListItem(int itemId, int titleResId) {
            super(itemId, LIST_ITEM_TYPE_SEPARATE);
        }


    }

    /**
     * 'Header' list item.
     */
    public static class HeaderListItem extends SimpleListItem {

        /**
         * Goes through SimpleListItem's protected constructor so the type becomes HEADER instead
         * of SIMPLE, with no divider.
         */
        public HeaderListItem(int itemId, int titleResId) {
            super(LIST_ITEM_TYPE_HEADER, itemId, titleResId, false);
        }


    }

    /**
     * 'Simple' list item.
     */
    public static class SimpleListItem extends BaseListItem {
        @StringRes
        private int mTitleResId;
        private boolean mWithDivider;

        /**
         * The public constructor fixes the type to SIMPLE. Subclasses call the protected
         * constructor below to set their own type bit, and the adapter uses that bit to choose the
         * layout.
         */
        public SimpleListItem(int itemId, int titleResId, boolean withDivider) {
            this(LIST_ITEM_TYPE_SIMPLE, itemId, titleResId, withDivider);
        }

        protected SimpleListItem(int type, int itemId, int titleResId, boolean withDivider) {
            super(itemId, type);
            mTitleResId = titleResId;
            mWithDivider = withDivider;

        }

        public int getTitleResId() {
            return mTitleResId;
        }


        public boolean isWithDivider() {
            return mWithDivider;
        }

    }

    /**
     * 'Switch' list item.
     */
    public static class SwitchListItem extends SimpleListItem {

        protected SwitchListItem(int itemId, int titleResId, boolean withDivider) {
            super(LIST_ITEM_TYPE_SWITCH, itemId, titleResId, withDivider);
        }


    }

    /**
     * 'Upgrate' list item.
     * 检查升级，清除缓存
     */
    public static class UpgrateListItem extends SimpleListItem {

        public UpgrateListItem(int itemId, int titleResId, boolean withDivider) {
            super(LIST_ITEM_TYPE_UPGRATE, itemId, titleResId, withDivider);
        }


    }

    public static class TextListItem extends SimpleListItem {

        protected TextListItem(int itemId, int titleResId, boolean withDivider) {
            super(LIST_ITEM_TYPE_TEXT, itemId, titleResId, withDivider);
        }


    }

    /**
     * 'Exit' list item.
     * 退出当前账号
     */
    public static class ExitListItem extends SimpleListItem {

        protected ExitListItem(int itemId, int titleResId, boolean withDivider) {
            super(LIST_ITEM_TYPE_EXIT, itemId, titleResId, withDivider);
        }


    }

    /**
     * 'License' list item.
     * 服务条款和许可
     */
    public static class LicenseListItem extends SimpleListItem {

        protected LicenseListItem(int itemId, int titleResId, boolean withDivider) {
            super(LIST_ITEM_TYPE_LICENSE, itemId, titleResId, withDivider);
        }


    }

    /**
     * Base view holder for the setting list items.
     */
    public abstract class BaseViewHolder<LISTITEM extends BaseListItem> extends RecyclerView.ViewHolder {
        /**
         * The activity context supplied by the adapter. SwitchViewHolder reads and writes
         * configuration through it.
         */
        public Context mContext;

        public BaseViewHolder(Context context, View itemView) {
            super(itemView);
            mContext = context;
        }

        /**
         * Called by the adapter on every bind with the item at that position. Holders that react
         * to taps create their listeners here, so a recycled holder is re-wired to its current
         * item each time.
         */
        public abstract void onBindViewHolder(LISTITEM item, int position, CustomListItemAdapter outterAdapter);
    }

    public class SimpleViewHolder<LISTITEM extends SimpleListItem> extends BaseViewHolder<LISTITEM> {
        public TextView mTitleTextView;
        public View divider;

        public SimpleViewHolder(Context context, View itemView) {
            super(context, itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.setting_title_text);
            divider = itemView.findViewById(R.id.divider);

        }

        /**
         * Gives the row view the item's id, sets its title and shows the divider only when the
         * item asks for one. Click handling is then chosen by item id, and ids without a case
         * below do nothing on tap.
         */
        public void onBindViewHolder(final LISTITEM customListItem, final int position, final CustomListItemAdapter outterAdapter) {
            itemView.setId(customListItem.getItemId());
            mTitleTextView.setText(customListItem.getTitleResId());
            if(divider != null){
                divider.setVisibility(customListItem.isWithDivider() ? View.VISIBLE : View.GONE);
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (customListItem.getItemId()) {
                        case R.id.language:
                            //语言切换
                            Intent intent = new Intent(SystemSettingActivity.this, LanguageSwitchActivity.class);
                            startActivity(intent);
                            break;
                        case R.id.modify_password:
                            //修改密码
                            GzbIMClient.getInstance().simpleServiceModule().viewModifyPWD(SharePreHelper.getXmppLoginSnapshotUserName(SystemSettingActivity.this),
                                    "sms.utils", "showResetPwdPage", new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(String url) {

                                    if (!TextUtils.isEmpty(url)) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("web_url", url);
                                        bundle.putBoolean("with_share", false);
                                        startActivity(IntentUtils.openWebView(SystemSettingActivity.this, AppWebViewActivity.class, bundle));
                                    }
                                }
                                @Override
                                public void onError(GzbErrorCode errorCode) {

                                }
                            });
                            break;
                        case R.id.about_us:
                            // The About URL comes from the general config key client.aboutUs.url
                            // and is opened in the app web view with sharing turned off.
                            String url = SharePreHelper.getGeneralConfig(SystemSettingActivity.this, "client.aboutUs.url");
                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", url);
                            bundle.putBoolean("with_share", false);
                            startActivity(IntentUtils.openWebView(SystemSettingActivity.this, AppWebViewActivity.class, bundle));
                            break;
                        case R.id.phone_setting:
                            //跳转到系统设置
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                            break;
                        case R.id.memory_resident:
                            // Opens PhoneSettingActivity with the flag false. This row is only
                            // built on Android M and above.
                            PhoneSettingActivity.startActivity(SystemSettingActivity.this, false);
                            break;
                        case R.id.clear_data:

                            // Asks for confirmation first. Continuing runs ClearMemoryTask with
                            // deleteMessage true, which wipes stored data before deleting files.
                            // Each run gets a new cached thread pool with named threads.
                            new MaterialDialog.Builder(SystemSettingActivity.this)
                                    .theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.tip))
                                    .content(getResources().getString(R.string.clear_data_tip))
                                    .positiveText(R.string.go_on)
                                    .negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();
                                            new ClearMemoryTask(outterAdapter, position, true).executeOnExecutor(Executors.newCachedThreadPool(
                                                    new ExecutorThreadFactory("Clear glide cache Executor")));
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            break;
                        case R.id.diagnosis_problem:
                            // Diagnosis needs a network connection; without one a short toast is
                            // shown instead. Any earlier diagnosis task is cancelled before a new
                            // one starts, so at most one task is referenced at a time.
                            if (NetworkUtils.isNetworkConnected(SystemSettingActivity.this)) {
                                if (mUploadLogsAsync != null) {
                                    mUploadLogsAsync.cancel(true);
                                }
                                mUploadLogsAsync = new DiagnoseAsyncTask(SystemSettingActivity.this);
                                mUploadLogsAsync.executeOnExecutor(Executors.newCachedThreadPool(
                                        new ExecutorThreadFactory("Diagnosis problem Executor")));
                            } else {
                                ToastUtils.showToast(SystemSettingActivity.this, R.string.str_network_unavailable, Toast.LENGTH_SHORT);
                            }
                            break;
                    }
                }
            });
        }
    }

    public class HeaderViewHolder<LISTITEM extends HeaderListItem> extends BaseViewHolder<LISTITEM> {
        private TextView versionText;

        public HeaderViewHolder(Context context, View itemView) {
            super(context, itemView);

            versionText = (TextView) itemView.findViewById(R.id.version_text);
        }

        @Override
        public void onBindViewHolder(HeaderListItem item, int position, CustomListItemAdapter outterAdapter) {
            // Prefers the version name read with the key "version" and falls back to the plain
            // version name when that one is empty. Either way the upper-cased flavor name is
            // placed in front, as in "FLAVOR 1.2.3".
            String versionFlag = VersionUtils2.getVersionName(SystemSettingActivity.this, "version");
            // Upper-casing uses Locale.ENGLISH so that device locales with special case rules,
            // such as Turkish dotted i, do not change the flavor text.
            String flavorName = getResources().getString(R.string.config_flavor_name).toUpperCase(Locale.ENGLISH);
            if(!TextUtils.isEmpty(versionFlag)){
                versionText.setText(flavorName + " " + versionFlag);
            } else {
                String versionName = VersionUtils2.getVersionName(SystemSettingActivity.this);
                versionText.setText(flavorName + " " + versionName);
            }
        }
    }

    public class SaparateViewHolder<LISTITEM extends SapatareListItem> extends BaseViewHolder<LISTITEM> {

        public SaparateViewHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public void onBindViewHolder(SapatareListItem item, int position, CustomListItemAdapter outterAdapter) {
        }
    }

    public class LicenseViewHolder<LISTITEM extends LicenseListItem> extends BaseViewHolder<LISTITEM> {

        private TextView serviceAgreement;
        private TextView privacyAgreement;

        public LicenseViewHolder(Context context, View itemView) {
            super(context, itemView);

            // The two link labels are set once when the holder is created. Only the click
            // listeners are attached on each bind.
            serviceAgreement = (TextView)itemView.findViewById(R.id.service_agreement);
            serviceAgreement.setText(context.getString(R.string.service_agreement));

            privacyAgreement = (TextView)itemView.findViewById(R.id.privacy_agreement);
            privacyAgreement.setText(context.getString(R.string.privacy_agreement));
        }

        @Override
        public void onBindViewHolder(LicenseListItem item, int position, CustomListItemAdapter outterAdapter) {
            serviceAgreement.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the service-terms URL, defaulting to an empty string. The ternary also
                    // turns a null result into "", so the web view always receives a string.
                    String url = SharePreHelper.getGeneralConfig(v.getContext(), "web.serviceLicense.url", "");
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", TextUtils.isEmpty(url) ? "" : url);
                    startActivity(IntentUtils.openWebView(v.getContext(), AppWebViewActivity.class, bundle));
                }
            });
            privacyAgreement.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = SharePreHelper.getGeneralConfig(v.getContext(), "web.privacyLicense.url", "");
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", TextUtils.isEmpty(url) ? "" : url);
                    startActivity(IntentUtils.openWebView(v.getContext(), AppWebViewActivity.class, bundle));
                }
            });
        }

    }

    /**
     * Adds a toggle to the simple row. The call to super sets the title and divider and attaches a
     * row click that matches no case, so only the toggle acts on the user's input.
     */
    public class SwitchViewHolder extends SimpleViewHolder<SwitchListItem> {
        public GzbSwitchButton mSettingSwitchBtn;
        public View divider;

        public SwitchViewHolder(Context context, View itemView) {
            super(context, itemView);

            mSettingSwitchBtn = (GzbSwitchButton) itemView.findViewById(R.id.setting_switch_btn);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void onBindViewHolder(final SwitchListItem customListItem, final int position, final CustomListItemAdapter outterAdapter) {
            super.onBindViewHolder(customListItem, position, outterAdapter);

            if(divider != null){
                divider.setVisibility(customListItem.isWithDivider() ? View.VISIBLE : View.GONE);
            }

            // State is read using the title resource as the key, so two switch rows must not share
            // a title. The previous bind's listener is removed and the state is set before this
            // bind's listener is attached, so restoring the state triggers no listener.
            mSettingSwitchBtn.setOnCheckedChangeListener(null);
            switch (customListItem.getTitleResId()) {
                case R.string.keyboard_sound:
                    mSettingSwitchBtn.setChecked(GzbConfiguration.isAllowedDialTone(mContext));
                    break;
                case R.string.auto_answer:
                    mSettingSwitchBtn.setChecked(GzbConfiguration.isAllowedAutoAnswer(mContext));
                    break;
                case R.string.bell_alert_message_setting:
                    mSettingSwitchBtn.setChecked(GzbConfiguration.isAllowedSound(mContext,GzbIMClient.getInstance().getCurrentUserId()));
                    break;
                case R.string.vibration_alert_message_setting:
                    mSettingSwitchBtn.setChecked(GzbConfiguration.isAllowedVibrate(mContext,GzbIMClient.getInstance().getCurrentUserId()));
                    break;
                case R.string.notify_show_msg_setting:
                    mSettingSwitchBtn.setChecked(GzbConfiguration.isShowMsgContent(mContext));
                    break;
                case R.string.sync_local_contacts:
                    // Contacts sync shows as on only if READ_CONTACTS is granted and the stored
                    // flag is set. If the permission was revoked, the switch shows off whatever
                    // the flag says.
                    if (ActivityCompat.checkSelfPermission(SystemSettingActivity.this, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        mSettingSwitchBtn.setChecked(GzbConfiguration.isAllowedSyncLocalContacts(mContext));
                    } else {
                        mSettingSwitchBtn.setChecked(false);
                    }

                    break;
                case R.string.sync_local_call_logs:
                    mSettingSwitchBtn.setChecked(GzbConfiguration.isAllowedSyncLocalCallLogs(mContext));
                    break;
                default:
                    break;
            }


            // Each case writes the new value through a fresh GzbConfiguration.Builder. Sound and
            // vibration are stored per current IM user id, and the other settings are not.
            mSettingSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch (customListItem.getTitleResId()) {
                        case R.string.keyboard_sound:
                            new GzbConfiguration.Builder(mContext).setIsAllowedDialTone(isChecked);
                            break;
                        case R.string.auto_answer:
                            new GzbConfiguration.Builder(mContext).setIsAllowedAutoAnswer(isChecked);
                            break;
                        case R.string.bell_alert_message_setting:
                            new GzbConfiguration.Builder(mContext).setIsAllowedSound(GzbIMClient.getInstance().getCurrentUserId(),isChecked);
                            break;
                        case R.string.notify_show_msg_setting:
                            // The message-digest setting is sent to the server first, and the
                            // local flag is written only in onSuccess. On error nothing is stored
                            // locally, so the next bind reads the previous value back.
                            GzbIMClient.getInstance().strategyModule().setShowMessageDigest(isChecked, new IResult<Void, GzbErrorCode>() {
                                @Override
                                public void onSuccess(Void t) {
                                    new GzbConfiguration.Builder(mContext).setIsShowMsgDigest(isChecked);
                                }

                                @Override
                                public void onError(GzbErrorCode e) {

                                }
                            });
                            break;
                        case R.string.vibration_alert_message_setting:
                            new GzbConfiguration.Builder(mContext).setIsAllowedVibrate(GzbIMClient.getInstance().getCurrentUserId(),isChecked);
                            break;
                        case R.string.sync_local_contacts:
                            // With the permission already granted, the flag is stored and a reload
                            // of changed local contacts runs on ExecutorHelper's parallel
                            // executor, away from the main thread.
                            if (isChecked) {
                                if (ActivityCompat.checkSelfPermission(SystemSettingActivity.this, Manifest.permission.READ_CONTACTS)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    new GzbConfiguration.Builder(mContext).setIsAllowedSyncLocalContacts(true);

                                    //sync local contacts
                                    ExecutorHelper.executeParallel(new Runnable() {
                                        @Override
                                        public void run() {
                                            GzbIMClient.getInstance().localContactModule().loadContactWhileChange();
                                        }
                                    });
                                }else{
                                    // Without the permission a request is made under code 45. The
                                    // flag and the reload then happen only in
                                    // permissionReadContactsGranted, once the proxy reports a
                                    // grant.
                                    Permissions4M.get(SystemSettingActivity.this)
                                            .requestUnderM(true)
                                            .requestPermissions(new String[]{Manifest.permission.READ_CONTACTS})
                                            .requestCodes(new int[]{READ_CONTACTS_CODE})
                                            .requestPageType(0).request();
                                }
                            } else {
                                //clear local contacts when close option
                                GzbIMClient.getInstance().localContactModule().cleanAllLocalContact();
                                UserPreHelper.clearSysContactVersion(SystemSettingActivity.this);
                                new GzbConfiguration.Builder(mContext).setIsAllowedSyncLocalContacts(false);
                            }
                            break;
                        case R.string.sync_local_call_logs:
                            // Call-log sync follows the same pattern: store the flag and post a
                            // SyncLocalCallLogsEvent on the default EventBus when permitted,
                            // otherwise request the permission under code 55. Turning it off only
                            // stores false.
                            if (isChecked) {
                                if (ActivityCompat.checkSelfPermission(SystemSettingActivity.this, Manifest.permission.READ_CALL_LOG)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    new GzbConfiguration.Builder(mContext).setIsAllowedSyncLocalCallLogs(true);

                                    EventBus.getDefault().post(new SyncLocalCallLogsEvent());
                                } else {
                                    Permissions4M.get(SystemSettingActivity.this)
                                            .requestUnderM(true)
                                            .requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG})
                                            .requestCodes(new int[]{READ_CALL_LOG_CODE})
                                            .requestPageType(0).request();
                                }
                            } else {
                                new GzbConfiguration.Builder(mContext).setIsAllowedSyncLocalCallLogs(false);
                            }
                            break;
                        default:
                            break;

                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permissions4M gets the result first. It hands the request code and grant results to this
        // activity's proxy, which calls the matching Granted or Denied method below.
        Permissions4M.onRequestPermissionsResult(SystemSettingActivity.this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called through the proxy when READ_CONTACTS is granted. It does what the switch does when
     * the permission is already present: store the flag and reload local contacts on a parallel
     * executor.
     */
    public void permissionReadContactsGranted() {
        new GzbConfiguration.Builder(SystemSettingActivity.this).setIsAllowedSyncLocalContacts(true);
        //sync local contacts
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                GzbIMClient.getInstance().localContactModule().loadContactWhileChange();
            }
        });
    }

    /**
     * Shows the permission-denied dialog with the contacts explanation text and no extra button
     * handlers. The switch keeps whatever state the user left it in until the next bind.
     */
    public void permissionReadContactsDenied() {
        GzbDialogUtils.showPermissionsDeniedDialog(SystemSettingActivity.this, getString(R.string.permission_contacts_dialog_content), null, null);
    }

    /**
     * Called through the proxy when READ_CALL_LOG is granted. It stores the flag and posts the
     * sync event, as the switch does when the permission is already held.
     */
    public void permissionReadCallLogGranted() {
        new GzbConfiguration.Builder(SystemSettingActivity.this).setIsAllowedSyncLocalCallLogs(true);
        EventBus.getDefault().post(new SyncLocalCallLogsEvent());
    }

    public void permissionReadCallLogDenied() {
        GzbDialogUtils.showPermissionsDeniedDialog(SystemSettingActivity.this, getString(R.string.permission_call_log_dialog_content), null, null);
    }

    public class TextViewHolder extends SimpleViewHolder<TextListItem> {
        public TextView mSettingSingleText;

        public TextViewHolder(Context context, View itemView) {
            super(context, itemView);

            // Extra text view from the text layout. Binding here only goes through the simple-row
            // logic, so the language row opens LanguageSwitchActivity when tapped.
            mSettingSingleText = (TextView) itemView.findViewById(R.id.setting_singletext);
        }

        @Override
        public void onBindViewHolder(TextListItem customListItem, int position, CustomListItemAdapter outterAdapter) {
            super.onBindViewHolder(customListItem, position, outterAdapter);

        }

    }

    /**
     * 检查升级，清除缓存
     */
    public class UpgrateViewHolder extends SimpleViewHolder<UpgrateListItem> {

        public TextView mCurrVersionText;
        public TextView mNewVersionText;
        public ImageView mUpgrateViewRedBtn;
        public LinearLayout mVersionLayout;
        public boolean isClickUpdate = false;
        /**
         * A separate title field looked up by the same view id. Binding does not call super, so
         * this holder sets the title and divider itself and its click listener is the only one on
         * the row.
         */
        public TextView mTitleTextView;

        public UpgrateViewHolder(Context context, View itemView) {
            super(context, itemView);

            mUpgrateViewRedBtn = (ImageView) itemView.findViewById(R.id.setting_upgrade_tip_img);
            mVersionLayout = (LinearLayout) itemView.findViewById(R.id.setting_version_layout);
            mCurrVersionText = (TextView) itemView.findViewById(R.id.curr_version);
            mNewVersionText = (TextView) itemView.findViewById(R.id.new_version);
            mTitleTextView = (TextView) itemView.findViewById(R.id.setting_title_text);
        }

        @Override
        public void onBindViewHolder(final UpgrateListItem customListItem, final int position, final CustomListItemAdapter outterAdapter) {

            mTitleTextView.setText(customListItem.getTitleResId());
            if(divider != null){
                divider.setVisibility(customListItem.isWithDivider() ? View.VISIBLE : View.GONE);
            }
            switch (customListItem.getTitleResId()) {
                case R.string.current_version_code:
                    // The red dot depends only on SharePreHelper.hasNewVersion, which is refreshed
                    // by the version check started by a tap.
                    if (SharePreHelper.hasNewVersion(mContext)) {
                        mUpgrateViewRedBtn.setVisibility(View.VISIBLE);
                    } else {
                        mUpgrateViewRedBtn.setVisibility(View.GONE);
                    }
                    String currVersionStr = VersionUtils2.getVersionName(SystemSettingActivity.this);
                    mCurrVersionText.setText(currVersionStr);
                    break;
                case R.string.clear_glide_cache:
                    mUpgrateViewRedBtn.setVisibility(View.GONE);
                    // Working out the size of the app's files runs on a new thread, and the
                    // formatted result is posted back to the main looper to update the text. A new
                    // thread starts on every bind, which includes the rebind done after clearing.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String cacheSize = FileSizeUtils.formatFileSize(FileManageUtils.calcAppFileSize());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    mCurrVersionText.setText(cacheSize);
                                }
                            });
                        }
                    }, "ClearGlideCacheThread").start();
                    break;
                default:
                    break;
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (customListItem.getTitleResId()) {
                        case R.string.current_version_code:
                            //先检测更新，拿到信息，再更新UI
                            GzbIMClient.getInstance().versionModule().checkVersion(new IResult<Version, GzbErrorCode>() {
                                @Override
                                public void onSuccess(final Version t) {
                                    if (null != t) {
                                        if (SharePreHelper.hasNewVersion(SystemSettingActivity.this)) {
                                            // UI changes are passed to runOnWeakMainThread instead
                                            // of being made inside the checkVersion callback.
                                            runOnWeakMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hasNewVersion = true;
                                                    mVersionUpdateDialog = DialogUtils.showHasNewVerAlert(SystemSettingActivity.this, t,
                                                            new OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // The confirm button starts downloading the build at
                                                                    // the returned URL, and an UpgradeProgressHandler
                                                                    // tied to this activity reports progress.
                                                                    new UpgradeDownloadTask(SystemSettingActivity.this,
                                                                            new UpgradeProgressHandler(SystemSettingActivity.this),
                                                                            t.getDownloadUrl(), t.getVersionStr()).execute(null,
                                                                            null, null);
                                                                }

                                                            }, new OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // The later button records this version string as
                                                                    // delayed in SharePreHelper, using the application
                                                                    // context, and then closes the dialog.
                                                                    SharePreHelper.setDelayedVersion(SystemSettingActivity.this.getApplicationContext(), t.getVersionStr());
                                                                    mVersionUpdateDialog.dismiss();
                                                                }
                                                            });

                                                    mCustomAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        } else {
                                            runOnWeakMainThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    //没有新版本,UI上显示没有新版本
                                                    hasNewVersion = false;
                                                    mCustomAdapter.notifyDataSetChanged();
                                                    GzbDialogUtils.showCommonDialog(SystemSettingActivity.this, getResources()
                                                            .getString(R.string.no_need_upgrade), null);

                                                }
                                            });
                                        }
                                    } else {
                                        //检查更新失败弹窗
                                        runOnWeakMainThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                GzbDialogUtils.showCommonDialog(SystemSettingActivity.this,
                                                        getResources().getString(R.string.check_update_error), null);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(GzbErrorCode errorCode) {
                                    //检查更新失败弹窗
                                    runOnWeakMainThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            GzbDialogUtils.showCommonDialog(SystemSettingActivity.this,
                                                    getResources().getString(R.string.check_update_error), null);
                                        }
                                    });
                                }
                            });

                            break;
                        case R.string.clear_glide_cache:
                            // Clearing the cache deletes files only (deleteMessage false), after
                            // confirmation. The progress and the refreshed size come from
                            // ClearMemoryTask.
                            new MaterialDialog.Builder(SystemSettingActivity.this)
                                    .theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.tip))
                                    .content(getResources().getString(R.string.clear_glide_cache_tip))
                                    .positiveText(R.string.go_on)
                                    .negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            new ClearMemoryTask(outterAdapter, position, false).executeOnExecutor(
                                                    Executors.newCachedThreadPool(
                                                            new ExecutorThreadFactory("Clear glide cache Executor")));
                                        }
                                    }).show();
                            break;
                        default:
                            break;
                    }
                }
            });

        }

    }

    public class ExitViewHolder extends SimpleViewHolder<ExitListItem> {

        public ExitViewHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public void onBindViewHolder(final ExitListItem customListItem, final int position, final CustomListItemAdapter outterAdapter) {
            super.onBindViewHolder(customListItem, position, outterAdapter);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (customListItem.getTitleResId()) {
                        case R.string.exit_account:
                            //退出当前账号
                            new MaterialDialog.Builder(SystemSettingActivity.this)
                                    .theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.exit_account))
                                    .content(getResources().getString(R.string.logout_app_info))
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {

                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();
                                            Logger.w(TAG, "[Login Process] logout app");
                                            // Order of the logout steps: start the login screen in
                                            // a cleared new task, finish this activity, then send
                                            // the "app.logout.action" intent to AppMonitorService.
                                            Intent intent = new Intent(SystemSettingActivity.this, LoginInputActivity.class);
                                            //清空任务栈
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();

                                            Intent logoutIntent = new Intent(SystemSettingActivity.this, AppMonitorService.class);
                                            logoutIntent.setAction("app.logout.action");
                                            startService(logoutIntent);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

    }

    /**
     * Clears app data in the background and reports a percentage to a progress dialog. When
     * mDeleteMessage is true, the first 50% covers stored IM, call and meeting data and file
     * deletion fills the remaining 50%. Otherwise file deletion covers the full 0–100.
     */
    private class ClearMemoryTask extends AsyncTask<Void, Integer, Void> {
        private MaterialDialog mDialog;

        private CustomListItemAdapter mAdapter;
        private int mPosition;
        private boolean mDeleteMessage;

        /**
         * position is the adapter position of the row that started the task. onPostExecute rebinds
         * that row when the task ends.
         */
        public ClearMemoryTask(CustomListItemAdapter adapter, int position, boolean deleteMessage) {
            mAdapter = adapter;
            mPosition = position;
            mDeleteMessage = deleteMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is built with both back-cancel and outside-touch cancel turned off.
            // onProgressUpdate feeds it the values from simulateProgress.
            mDialog = new GzbMaterialProgressDialog.Builder(SystemSettingActivity.this)
                    .setContent(getResources().getString(R.string.clearing_cache))
                    .setCancle(false)
                    .setCancelableOnTouchOutside(false)
                    .create();
        }

        /**
         * Publishes the value, then sleeps the background thread for 200 to 500 ms so each step
         * stays visible on screen. An interrupt only prints the stack trace and the task
         * continues.
         */
        private void simulateProgress(int progress) {
            publishProgress(progress);
            Random random = new Random();
            long sleep = random.nextInt(500);
            // nextInt(500) gives 0–499, and % 301 + 200 maps that into 200–500. For example 450
            // becomes 149 + 200 = 349 ms, and 120 becomes 320 ms.
            sleep = sleep % (500 - 200 + 1) + 200;
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays 0 when only the cache is cleared. It becomes 50 after the data-deletion steps
            // have reported 10, 20, 30, 40 and 50.
            int delMsgProgress = 0;
            if (mDeleteMessage) {
                //delete Portals
                GzbIMClient.getInstance().portalModule().deleteAllPortals();
                simulateProgress(10);

                //delete all messages
                GzbIMClient.getInstance().chatMessageModule();
                // delAllMessages is called statically on GzbChatMessageModule, right after the
                // chatMessageModule accessor call.
                GzbChatMessageModule.delAllMessages();
                simulateProgress(20);

                //delete friends
                GzbIMClient.getInstance().friendsModule().clearAllFriendApplyMsg();
                simulateProgress(30);

                // Saves the current time plus the stored time offset as the last recent-message
                // fetch stamp, so the stored fetch point moves to the adjusted present after the
                // messages are deleted.
                String newLastFetchRecendMsgStamp = String.valueOf((new Date()).getTime() + UserPreHelper.getTimeOffset(SystemSettingActivity.this) );
                UserPreHelper.saveLastFetchRecentMsgStamp(SystemSettingActivity.this, newLastFetchRecendMsgStamp);
                simulateProgress(40);

                //delete deletedUsers
                GzbIMClient.getInstance().contactModule().deleteAllDeletedUser();
                // delete callLogs
                GzbVoIPClient.getInstance().sipCallModule().deleteAllCallLogs();
                // delete Meetings
                GzbIMClient.getInstance().confModule().deleteAllConf();
                simulateProgress(50);
                delMsgProgress = 50;
            }
            // Share of the bar left for file deletion: 50 after a data wipe, 100 for a cache-only
            // clear.
            final int finalDelFileProgress = 100 - delMsgProgress;
            FileManageUtils.deleteAppFiles(SystemSettingActivity.this, new FileManageUtils.IProgressListener() {
                @Override
                public void onUpdateProgress(int progress) {
                    // Scales the file-deletion progress into the remaining share. For example,
                    // with a share of 50 and progress 40: 50 × 40 / 100 = 20, plus 50, gives 70%.
                    // With a share of 100 the value passes through unchanged.
                    int realProgress = finalDelFileProgress * progress / 100;
                    realProgress += (100 - finalDelFileProgress);
                    simulateProgress(realProgress);
                }
            });

            // Forces the final value to 100 in case the file listener never reports it.
            simulateProgress(100);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mDialog != null) {
                mDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismisses only a dialog that is showing, so a dialog that never appeared is left
            // alone.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (mAdapter != null) {
                // Rebinds only the row that started the clear. For the cache row this recalculates
                // and shows the new size.
                mAdapter.notifyItemChanged(mPosition);
            }

            // The success toast is shown whatever the delete calls did, because the background
            // work returns no result.
            ToastUtils.showToast(SystemSettingActivity.this, R.string.clear_cache_success, Toast.LENGTH_SHORT);
        }
    }

    /**
     * A building factory to make list items.
     */
    public class ListItemFactory {

        /**
         * Creates and returns a simple list item, with title only.
         *
         * @param itemId        item identifier.
         * @param titleResId    title for the list item.
         * @param withDivider   whether the divider is shown.
         */
        public BaseListItem createSimpleListItem(int itemId, int titleResId,
                                                 boolean withDivider) {
            return new SimpleListItem(itemId, titleResId, withDivider);
        }

        /**
         * Creates and returns a header list item, non-actionable.
         *
         * @param itemId     item identifier.
         * @param titleResId title for the header.
         */
        public BaseListItem createHeaderListItem(int itemId, int titleResId) {
            return new HeaderListItem(itemId, titleResId);
        }

        /**
         * Creates and returns a switch list item, with title.
         *
         * @param itemId     item identifier.
         * @param titleResId title for the list item.
         * @param withDivider whether the divider is shown.
         */
        public BaseListItem createSwitchListItem(int itemId, int titleResId,
                                                 boolean withDivider) {
            return new SwitchListItem(itemId, titleResId, withDivider);
        }

        /**
         * Creates and returns a upgrate list item, with title.
         *
         * @param itemId     item identifier.
         * @param titleResId title for the list item.
         * @param withDivider whether the divider is shown.
         */
        public BaseListItem createUpgrateListItem(int itemId, int titleResId, boolean withDivider) {
            return new UpgrateListItem(itemId, titleResId, withDivider);
        }

        /**
         * Creates and returns a saparate list item'.
         *
         * @param itemId     item identifier.
         * @param titleResId not used.
         */
        public BaseListItem createSaparateListItem(int itemId, int titleResId) {
            return new SapatareListItem(itemId, titleResId);
        }

        /**
         * Creates and returns a text list item'.
         *
         * @param itemId        item identifier.
         * @param titleResId    title of the list
         * @param withDivider   whether the divider is shown.
         */
        public BaseListItem createTextListItem(int itemId, int titleResId, boolean withDivider) {
            return new TextListItem(itemId, titleResId, withDivider);
        }

        /**
         * Creates and returns a Exit list item'.
         *
         * @param itemId        item identifier.
         * @param titleResId    title of the list
         * @param withDivider   whether the divider is shown.
         */
        public BaseListItem createExitListItem(int itemId, int titleResId, boolean withDivider) {
            return new ExitListItem(itemId, titleResId, withDivider);
        }

        /**
         * Creates and returns a License list item'.
         *
         * @param itemId        item identifier.
         * @param titleResId    title of the list
         * @param withDivider   whether the divider is shown.
         */
        public BaseListItem createLicenseListItem(int itemId, int titleResId, boolean withDivider) {
            return new LicenseListItem(itemId, titleResId, withDivider);
        }

        /**
         * Creates and returns a new view holder comprising an appropriate
         * view for the given view type.
         */
        @SuppressWarnings("unchecked")
        public <MENUITEM extends BaseListItem> BaseViewHolder<MENUITEM> createViewHolder(Context context, ViewGroup container, int viewType) {
            // viewType is the item's type bit from getItemViewType. Each type inflates its own
            // layout with attachToRoot false, which lets RecyclerView add the view itself. Holders
            // get the adapter's context for settings access.
            BaseViewHolder holder = null;
            switch (viewType) {
                case BaseListItem.LIST_ITEM_TYPE_HEADER:
                    View headerView = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_header, container, false);
                    holder = new HeaderViewHolder<HeaderListItem>(context, headerView);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_SEPARATE:
                    View saparateView = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_saparate, container, false);
                    holder = new SaparateViewHolder<SapatareListItem>(context, saparateView);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_SIMPLE:
                    View simpleListItem = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_simple, container, false);
                    holder = new SimpleViewHolder<SimpleListItem>(context, simpleListItem);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_SWITCH:
                    View item_switch = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_switch, container, false);
                    holder = new SwitchViewHolder(context, item_switch);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_UPGRATE:
                    View item_upgrate = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_upgrate, container, false);
                    holder = new UpgrateViewHolder(context, item_upgrate);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_TEXT:
                    View item_text = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_text, container, false);
                    holder = new TextViewHolder(context, item_text);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_EXIT:
                    View item_exit = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_exit, container, false);
                    holder = new ExitViewHolder(context, item_exit);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_LICENSE:
                    View item_license = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.list_item_setting_license, container, false);
                    holder = new LicenseViewHolder<LicenseListItem>(context, item_license);
                    break;

                default:
                    // Any type bit without a case is logged and rejected with
                    // IllegalArgumentException, so a new item type crashes here until a case is
                    // added.
                    Logger.e(TAG, "no such list type!");
                    throw new IllegalArgumentException(
                            "no such list type!");
            }

            // The raw holder is cast to the caller's generic type without a check. It matches only
            // because each type bit is paired with its own holder class above.
            return (BaseViewHolder<MENUITEM>) holder;
        }

    }

    /**
     * Custom list adapter.
     */
    public static class CustomListItemAdapter<LISTITEM extends BaseListItem> extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * The adapter is a static class but receives the activity's ListItemFactory, and that
         * factory creates the holders as inner classes of the activity.
         */
        private Context mContext;
        private List<LISTITEM> mCustomListItems;
        private ListItemFactory listItemFactory;

        public CustomListItemAdapter(Context context, ListItemFactory listItemFactory, List<LISTITEM> customListItems) {
            mContext = context;
            // The list is stored by reference, so the adapter shows the caller's list exactly as
            // it was built.
            mCustomListItems = customListItems;
            this.listItemFactory = listItemFactory;

            // Stable ids let RecyclerView keep rows matched by item id across
            // notifyDataSetChanged. getItemId therefore returns the id each item was created with.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            // Returns the row's resource id, widened to long. The super branch applies only if
            // stable ids are turned off.
            return hasStableIds() ? mCustomListItems.get(position).getItemId() : super.getItemId(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            return listItemFactory.createViewHolder(mContext, container, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Passes the item, its position and this adapter to the holder, so a holder can later
            // rebind its own row through notifyItemChanged.
            holder.onBindViewHolder(mCustomListItems.get(position), position, this);
        }

        @Override
        public int getItemViewType(int position) {
            // The type bit doubles as the view type, so rows of the same kind share and recycle
            // the same holder class.
            return mCustomListItems.get(position).getItemType();
        }

        @Override
        public int getItemCount() {
            return mCustomListItems.size();
        }
    }

}
