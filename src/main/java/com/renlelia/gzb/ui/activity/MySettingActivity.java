/*
 * Shows the signed-in user's profile header and a scrolling menu of fixed entries followed by
 * server-configured web links. onCreate registers for EventBus events and builds the header and
 * the menu; onResume reloads the profile and rebinds the menu; onDestroy undoes the registrations.
 * Every menu row is a BaseMenuItem subclass tagged with an item-type int. CustomMenuAdapter turns
 * that type into a view holder through MenuFactory, and a row's click is routed by the view id set
 * when the row is bound. A red-packet preference listener inserts or removes the wallet entry at
 * runtime, and an UpdateConfigItemsEvent replaces every web entry.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.data.ConfigItem;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.smack.ext.utils.packet.UpdateConfigItemsEvent;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.VersionUtils2;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.thread.RequestHelper;
import com.renlelia.gzb.thread.core.Task;
import com.renlelia.gzb.thread.target.ViewTarget;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.redpacket.RedPacketAlipayUtil;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MySettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MySettingActivity";

    private ImageView mAvatarView;
    private TextView mAccountNameText;
    private TextView mSignatureText;
    private RecyclerView mCustomMenuListView;

    /**
     * Created when the activity is constructed, before any adapter exists, because
     * CustomMenuAdapter.onCreateViewHolder calls it for every new row.
     */
    private MenuFactory mMenuFactory = new MenuFactory();

    /**
     * Written only when the vcard callback in updateUserInfoUI delivers a non-null card; it stays
     * null until then.
     */
    private String mNickName;
    /**
     * Read once in onCreate. It is then used by updateUserInfoUI for the database lookup and by
     * the share_app click for the user name.
     */
    private String mUserId;

    private GzbToolBar mGzbToolBar;

    /**
     * Kept in a field so onDestroy can unregister the same instance, and so a repeated
     * setupNavigationCustomMenu call can drop the previous one first.
     */
    private RedPacketAlipayUtil.OnRedPacketRemoteSwitchChangedListener mOnRedPacketRemoteSwitchChangedListener;
    /**
     * One instance is built whether or not the switch is open. The listener can then find, insert
     * and remove this exact object, because BaseMenuItem does not override equals and adapter
     * lookups compare identity.
     */
    private BaseMenuItem mRedPacketMenuItem;
    /**
     * Shared by the red-packet listener, the config-item network callbacks and the EventBus
     * handler; all of them mutate this adapter's list.
     */
    private CustomMenuAdapter<BaseMenuItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_setting);

        // Pairs with the unregister call in onDestroy. Delivery goes to onupdateConfigItemsEvent,
        // which dereferences adapter, so initViews must have run before an event can be handled.
        EventBus.getDefault().register(this);
        // Captured before initViews so the id is ready before updateUserInfoUI first runs in
        // onResume.
        mUserId = GzbIMClient.getInstance().getCurrentUserId();
        initToolBar();
        initViews();
    }

    @Override
    protected void initViews() {
        setupNavigationView();
    }

    @Override
    protected void initToolBar() {
        mGzbToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        // Only the left (back) area of the toolbar is used; tapping it closes this screen.
        mGzbToolBar.setRightLayoutVisibility(View.GONE);
        mGzbToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only tab_back closes the screen; clicks from any other view id fall through to the empty
        // default branch.
        switch (v.getId()) {
            case R.id.tab_back: {
                this.finish();
            }
            break;

            default: {

            }
            break;
        }
    }

    private void setupNavigationView() {
        setupNavigationHeader();
        setupNavigationCustomMenu();
    }

    /**
     * Builds the fixed rows, attaches the adapter, hooks the red-packet switch, then appends web
     * rows. When offline, those rows come from the local cache. When online, they come from the
     * server, and the cache is the fallback if the request fails. Web rows are always appended
     * after the separator, so they end the list.
     */
    private void setupNavigationCustomMenu() {
        final RecyclerView menuListView = (RecyclerView) getViewById(R.id.custom_menu_view);
        mCustomMenuListView = menuListView;

        final List<BaseMenuItem> menuItems = setupMenuItems();

        menuListView.setHasFixedSize(false);
        menuListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new CustomMenuAdapter<>(this, menuItems);
        // With no animator, the insert and the delayed change that CustomMenuAdapter.add sends for
        // each row are applied without item animations.
        menuListView.setItemAnimator(null);
        menuListView.setAdapter(adapter);

        // Unregisters any listener left from an earlier call, so at most one stays registered for
        // this activity.
        if (mOnRedPacketRemoteSwitchChangedListener != null) {
            RedPacketAlipayUtil.unregisterOnSharedPreferenceChangeListener(this, mOnRedPacketRemoteSwitchChangedListener);
            mOnRedPacketRemoteSwitchChangedListener = null;
        }

        mOnRedPacketRemoteSwitchChangedListener = new RedPacketAlipayUtil.OnRedPacketRemoteSwitchChangedListener() {
            @Override
            protected void onRedPacketRemoteSwitchChanged(final boolean isRedPacketOpened) {
                // The adapter change is handed to runOnWeakMainThread, as the network callbacks
                // below also do, instead of running inside the preference callback.
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isRedPacketOpened) {
                            // The indexOf guard stops a repeated "opened" report from inserting
                            // the wallet twice. Index 2 places it after my_clients (0) and
                            // my_files (1); every list shape built here keeps at least those two
                            // rows first.
                            if (adapter.indexOf(mRedPacketMenuItem) == -1) {
                                // 插在我的文件之后
                                adapter.add(2, mRedPacketMenuItem);
                            }
                        } else {
                            // If the wallet row is not in the list, remove finds nothing and
                            // returns false, so a repeated "closed" report changes nothing.
                            adapter.remove(mRedPacketMenuItem);
                        }
                    }
                });
            }
        };

        RedPacketAlipayUtil.registerOnSharedPreferenceChangeListener(this, mOnRedPacketRemoteSwitchChangedListener);


        if (!NetworkUtils.isNetworkConnected(this)) {
            List<ConfigItem> myConfigItems = SharePreHelper.getMyConfigItems(this);
            for (ConfigItem configItem : myConfigItems) {
                adapter.add(new SimpleWebMenuItem(configItem));
            }
        } else {
            // Sends the app version with the request; each returned item becomes a
            // SimpleWebMenuItem appended to the list.
            GzbIMClient.getInstance().privacyModule().getConfigItems(VersionUtils2.getVersion(this), new IResult<List<ConfigItem>, GzbErrorCode>() {
                @Override
                public void onSuccess(final List<ConfigItem> configItems) {
                    // The fresh list is cached on the callback thread before the UI work is
                    // posted, so a later offline start or failed request can show these rows.
                    SharePreHelper.saveMyConfigItems(MySettingActivity.this, configItems);
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConfigItem configItem : configItems) {
                                adapter.add(new SimpleWebMenuItem(configItem));
                            }
                        }
                    });
                }

                @Override
                public void onError(GzbErrorCode type) {
                    Logger.e(TAG, type.toString());
                    // On any error the last cached list is shown instead. If nothing was cached,
                    // this reads whatever SharePreHelper returns, and the loop below adds one row
                    // per entry.
                    final List<ConfigItem> configItems = SharePreHelper.getMyConfigItems(MySettingActivity.this);
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConfigItem configItem : configItems) {
                                adapter.add(new SimpleWebMenuItem(configItem));
                            }
                        }
                    });
                }
            });
        }
    }

    @NonNull
    private List<BaseMenuItem> setupMenuItems() {
        final List<BaseMenuItem> menuItems = new ArrayList<>();
        menuItems.add(mMenuFactory.createRemarkableMenuItem(R.id.my_clients, R.string.my_clients, R.string.my_clients_sub_title, R.drawable.icon_my_terminal));
        menuItems.add(mMenuFactory.createRemarkableMenuItem(R.id.my_files, R.string.my_files, R.string.my_files_sub_title, R.drawable.icon_myfile));
        mRedPacketMenuItem = mMenuFactory.createSimpleMenuItem(R.id.my_wallet, R.string.my_wallet, R.drawable.gzb_ic_my_wallet);
        if (RedPacketAlipayUtil.isRedPacketRemoteSwitchOpened(this)) {
            menuItems.add(mRedPacketMenuItem);
        }

        menuItems.add(mMenuFactory.createRemarkableNewVerMenuItem(R.id.system_setting, R.string.sub_system_setting, R.drawable.icon_set));
        menuItems.add(mMenuFactory.createSeparateMenuItem());
        return menuItems;
    }

    private void setupNavigationHeader() {
        mAccountNameText = (TextView) getViewById(R.id.name_text);
        mSignatureText = (TextView) getViewById(R.id.signature_text);
        mAvatarView = (ImageView) getViewById(R.id.avatarView);

        View v = getViewById(R.id.nav_header_layout);
        // Tapping the header opens this user's own name card. The id is read again from
        // GzbIMClient here rather than taken from mUserId.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentUtils.openVCard(MySettingActivity.this, NameCardActivity.class,
                        GzbIMClient.getInstance().getCurrentUserId()));
            }
        });
    }

    /**
     * A full rebind on every resume makes RemarkableNewVerViewHolder read
     * SharePreHelper.hasNewVersion again, so the new-version dot follows changes made on other
     * screens.
     */
    private void updateMenuList() {
        if (mCustomMenuListView != null) {
            RecyclerView.Adapter adapter = mCustomMenuListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the default circle avatar at once with an empty URL, then reads the full vcard from
     * the local database in a background task. The result goes to a ViewTarget tied to
     * mAvatarView. A null vcard leaves the placeholder avatar and the current name and signature
     * text as they are.
     */
    private void updateUserInfoUI() {
        final String userId = mUserId;
        Drawable circleDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(mAvatarView.getContext());
        String url = "";
        GzbAvatarUtils.setCircleAvatar(this, mAvatarView, circleDrawable, url);

        RequestHelper.with(this)
                .submit("AsyncTask#updateUserInfoUI", new Task<Vcard>() {

                    @Override
                    public Vcard doInBackground() {
                        return GzbIMClient.getInstance().contactModule().getFullVcardFromDB(userId);
                    }
                }).into(new ViewTarget<Vcard, ImageView>(mAvatarView) {
            @Override
            public void onFinished(Vcard vcard) {
                super.onFinished(vcard);
                if (vcard != null) {
                    Map<String, Meta> metaMap = vcard.getMetaMap();

                    // name
                    mNickName = vcard.getNickName();
                    String engName = vcard.getEngName();
                    String signature = vcard.getSignatrue();

                    // An "englishName" meta set to HIDE shows the nickname alone. Otherwise a
                    // non-empty English name is appended in parentheses, so nickname "N" with
                    // English name "E" shows "N(E)", and an empty English name shows just "N".
                    Meta englishName = metaMap.get("englishName");
                    if (englishName != null && englishName.getShowMode() == ShowMode.HIDE) {
                        mAccountNameText.setText(mNickName);
                    } else {
                        mAccountNameText.setText(TextUtils.isEmpty(engName) ? mNickName : mNickName + "("
                                + engName + ")");
                    }

                    Meta signatureMeta = metaMap.get("signature");
                    // HIDE makes the signature INVISIBLE, not GONE, so the line keeps its space in
                    // the header layout.
                    if (signatureMeta != null && signatureMeta.getShowMode() == ShowMode.HIDE) {
                        mSignatureText.setVisibility(View.INVISIBLE);
                    } else {
                        mSignatureText.setVisibility(View.VISIBLE);
                        mSignatureText.setText(signature);
                    }

                    // avatar
                    Drawable circleDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(mAvatarView.getContext());
                    String url = vcard.getAvatarUrl();
                    GzbAvatarUtils.setCircleAvatar(MySettingActivity.this, mAvatarView, circleDrawable, url);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUserInfoUI();
        updateMenuList();
        // The theme colour is applied again on each resume, so a colour changed on another screen
        // shows here when the user comes back.
        setStatusBarColor(GzbConfiguration.getThemeColor(this));
        if(mGzbToolBar != null){
            mGzbToolBar.setBackgroundColor(GzbConfiguration.getThemeColor(this));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 名字去掉空格后截取后两位
     */
    public String getDrawName(String name) {
        // For example, "a b cd" loses its spaces to become "abcd" and keeps "cd". A name of two
        // characters or fewer is returned without its spaces, and null or empty gives "".
        // replaceAll removes only the plain space character, and the cut counts UTF-16 units
        // rather than code points.
        String strRet = "";
        if (TextUtils.isEmpty(name)) {
            return strRet;
        }
        strRet = name.replaceAll(" ", "");
        if (strRet.length() > 2) {
            strRet = strRet.substring(strRet.length() - 2, strRet.length());
        }
        return strRet;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made during setup. The preference listener is unregistered
        // only if one was created.
        EventBus.getDefault().unregister(this);
        if(mOnRedPacketRemoteSwitchChangedListener != null){
            RedPacketAlipayUtil.unregisterOnSharedPreferenceChangeListener(this, mOnRedPacketRemoteSwitchChangedListener);
        }

    }

    /**
     * Runs on the main thread, so it can change the adapter directly. A null or empty list is
     * ignored, which leaves the current web rows in place. Otherwise every non-web row keeps its
     * order, and the new items are appended as fresh web rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onupdateConfigItemsEvent(UpdateConfigItemsEvent event){

        List<ConfigItem> configItems = event.getConfigItems();
        if(configItems != null && configItems.size() > 0){

            List<BaseMenuItem> customMenuItems = adapter.getCustomMenuItems();
            List<BaseMenuItem> temp = new ArrayList<>();

            for (BaseMenuItem baseMenuItem : customMenuItems) {
                if(!(baseMenuItem instanceof SimpleWebMenuItem)){
                    temp.add(baseMenuItem);
                }
            }

            for (ConfigItem configItem : configItems) {
                temp.add(new SimpleWebMenuItem(configItem));
            }

            // Swaps in a new ArrayList without copying the old one. setCustoMenuItems does not
            // notify, so the full notifyDataSetChanged below is required for the screen to match.
            // The new items are not written to the SharePreHelper cache here.
            adapter.setCustoMenuItems(temp);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Registers itself as the row's click listener and forwards each click to the listener set by
     * a subclass. The adapter position is passed as both the position and the id, matching the
     * adapter's position-based ids.
     */
    public abstract static class BaseViewHolder<MENUITEM extends BaseMenuItem> extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mOnItemClickListener;

        public BaseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is not
                // bound to an adapter position, and that value is forwarded as is.
                mOnItemClickListener.onItemClick((ViewGroup) v.getParent(), v, getAdapterPosition(), getAdapterPosition());
            }
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        /**
         * Called from CustomMenuAdapter.onBindViewHolder with the item at the given position.
         */
        public abstract void onBindViewHolder(MENUITEM menuItem, int position);

        public interface OnItemClickListener {
            void onItemClick(ViewGroup parent, View itemView, int position, long id);
        }
    }

    /**
     * Draws the divider row from its layout alone, so binding has nothing to set.
     */
    public class SeparateViewHolder extends BaseViewHolder<SeparateMenuItem> {

        public SeparateViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindViewHolder(SeparateMenuItem menuItem, int position) {
        }
    }


    /**
     * A plain icon-and-title row with a new-version dot. The dot's visibility is decided again on
     * every bind from SharePreHelper.hasNewVersion.
     */
    public class RemarkableNewVerViewHolder extends SimpleViewHolder<SimpleMenuItem> {

        private ImageView mHasNewVersionImageView;

        public RemarkableNewVerViewHolder(View itemView) {
            super(itemView);
            mHasNewVersionImageView = (ImageView) itemView.findViewById(R.id.has_new_version);
        }

        @Override
        public void onBindViewHolder(SimpleMenuItem simpleMenuItem, int position) {
            super.onBindViewHolder(simpleMenuItem, position);
            if (SharePreHelper.hasNewVersion(itemView.getContext())) {
                mHasNewVersionImageView.setVisibility(View.VISIBLE);
            } else {
                mHasNewVersionImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds a subtitle, read from the item's string resource, to the plain icon-and-title row.
     */
    public class RemarkableViewHolder extends SimpleViewHolder<RemarkableMenuItem> {

        private TextView mSubTitleTextView;

        public RemarkableViewHolder(View itemView) {
            super(itemView);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.sub_title);
        }

        @Override
        public void onBindViewHolder(RemarkableMenuItem remarkableMenuItem, int position) {
            super.onBindViewHolder(remarkableMenuItem, position);
            mSubTitleTextView.setText(remarkableMenuItem.getSubTitleResId());
        }
    }

    /**
     * Not static, so the click handler can start activities and read this activity's fields.
     * Clicks are dispatched by the row's view id, which onBindViewHolder copies from the menu
     * item. A row whose id matches no case does nothing.
     */
    public class SimpleViewHolder<MENUITEM extends SimpleMenuItem> extends BaseViewHolder<MENUITEM> {

        public ImageView mIconImageView;
        public TextView mTitleTextView;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title);

            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, final View itemView, int position, long id) {
                    switch (itemView.getId()) {
                        case R.id.my_wallet: {
                            RedPacketAlipayUtil.startChangeActivity(itemView.getContext());
                            break;
                        }
                        case R.id.my_files: {
                            MySwipeRefreshFileActivity.startSelf(itemView.getContext());
                            break;
                        }
                        // Without a network connection this shows a toast and stops before the
                        // server request. Otherwise it fetches the client-manager page URL, and an
                        // empty URL opens nothing.
                        case R.id.my_clients: {
                            // 当前环境没有连接网络则无法跳转到相关业务界面
                            boolean isNetworkAvailable = NetworkUtils.isNetworkConnected(MySettingActivity.this);
                            if (!isNetworkAvailable) {
                                ToastUtils.showToast(MySettingActivity.this,
                                        R.string.network_wrong, Toast.LENGTH_SHORT);
                                return;
                            }
                            GzbIMClient.getInstance().simpleServiceModule().getClientManagerPageUrl(new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(final String url) {
                                    if (TextUtils.isEmpty(url)) {
                                        return;
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("web_url", url);
                                    // Explicitly asks the web page activity to keep its toolbar
                                    // visible.
                                    bundle.putBoolean("is_hide_toolbar", false);
                                    startActivity(IntentUtils.openWebView
                                            (MySettingActivity.this, AppWebViewActivity.class, bundle));
                                }

                                @Override
                                public void onError(GzbErrorCode errorCode) {
                                    // A server that does not respond gets the weak-network
                                    // message; every other error code gets the generic
                                    // operation-failed message.
                                    if (errorCode == GzbErrorCode.ERROR_SERVER_NOT_RESPOND) {
                                        ToastUtils.showToast(MySettingActivity.this, R.string.weak_network, Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    ToastUtils.showToast(MySettingActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
                                }

                            });
                            break;
                        }
                        case R.id.system_setting: {
                            Intent intent = new Intent(itemView.getContext(), SystemSettingActivity.class);
                            itemView.getContext().startActivity(intent);
                            break;
                        }
                        case R.id.new_feature: {
                            Bundle bundle = new Bundle();
                            String newFeatureUrl = itemView.getContext().getResources().getString(R.string.new_feature_url);
                            bundle.putString("web_url", newFeatureUrl);
                            startActivity(IntentUtils.openWebView(itemView.getContext(), SimpleWebViewActivity.class, bundle));
                            break;
                        }
                        case R.id.app_help: {
                            // Asks the server for the help page URL. The isFinishing check
                            // prevents starting a new screen after this one has started closing.
                            // Errors are ignored, so a failed lookup simply opens nothing.
                            GzbIMClient.getInstance().simpleServiceModule().getExternalUrl("", "ext.help.page", "systemHelpPage", new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(String url) {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    // Swaps the returned URL's domain through
                                    // mServerAddr.replaceUrlDomain before it is opened; an empty
                                    // result is passed on as "".
                                    String mobileAppHelpUrl = GzbIMClient.mServerAddr.replaceUrlDomain(url);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("web_url", TextUtils.isEmpty(mobileAppHelpUrl) ? "" : mobileAppHelpUrl);
                                    startActivity(IntentUtils.openWebView(itemView.getContext(), AppWebViewActivity.class, bundle));
                                }

                                @Override
                                public void onError(GzbErrorCode type) {

                                }
                            });
                            break;
                        }
                        case R.id.share_app: {
                            Intent intent = new Intent(MySettingActivity.this, RecommendActivity.class);
                            // Looks up the display name for the user id captured in onCreate and
                            // passes it to the recommend screen as the "name" extra.
                            String name = GzbIMClient.getInstance().contactModule().getUserName(mUserId);
                            intent.putExtra("name", name);
                            startActivity(intent);
                            break;
                        }
                        default: {

                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(MENUITEM menuItem, int position) {
            // The click switch in the constructor reads this id, so binding must set it. A
            // recycled holder takes on the new row's id each time it is rebound.
            itemView.setId(menuItem.getId());

            mIconImageView.setImageResource(menuItem.getIconResId());
            mTitleTextView.setText(menuItem.getTitleResId());
        }
    }


    /**
     * Holds the caller's list by reference, with no copy, and changes it in place. The initial
     * list is the one setupMenuItems returned. The constructor turns on stable ids, but getItemId
     * makes those ids equal to positions.
     */
    public class CustomMenuAdapter<MENUITEM extends BaseMenuItem> extends RecyclerView.Adapter<BaseViewHolder<MENUITEM>> {

        private List<MENUITEM> mCustomMenuItems;

        private Context mContext;

        public CustomMenuAdapter(Context context, List<MENUITEM> menuItems) {
            mContext = context;
            mCustomMenuItems = menuItems;
            setHasStableIds(true);
        }

        /**
         * Replaces the list reference without notifying RecyclerView; the caller must follow with
         * a notify call, as onupdateConfigItemsEvent does.
         */
        public void setCustoMenuItems(List<MENUITEM> mCustomMenuItems) {
            this.mCustomMenuItems = mCustomMenuItems;
        }

        public List<MENUITEM> getCustomMenuItems() {
            return mCustomMenuItems;
        }

        /**
         * List.indexOf uses equals, which BaseMenuItem and its subclasses do not override, so a
         * match means the very same instance.
         */
        public int indexOf(MENUITEM menuItem) {
            return mCustomMenuItems != null ? mCustomMenuItems.indexOf(menuItem) : -1;
        }

        /**
         * Appends by delegating to add(location) with the current size; nothing happens while the
         * list is null.
         */
        public void add(MENUITEM menuItem) {
            if (mCustomMenuItems != null) {
                add(mCustomMenuItems.size(), menuItem);
            }
        }

        @MainThread
        public void add(final int location, MENUITEM menuItem) {
            if (mCustomMenuItems != null && location > -1) {
                mCustomMenuItems.add(location, menuItem);
                notifyItemInserted(location);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(location);
                    }
                });
            }
        }

        /**
         * A null or empty input does nothing. For example, with 5 rows and 2 new items, they land
         * at 5 and 6 and a two-row insert from 5 is reported.
         */
        public void addAll(List<MENUITEM> menuItems) {
            if (menuItems != null && !menuItems.isEmpty()) {
                if (mCustomMenuItems == null) {
                    mCustomMenuItems = new LinkedList<>();
                }
                int oldSize = mCustomMenuItems.size();
                mCustomMenuItems.addAll(menuItems);
                notifyItemRangeInserted(oldSize, menuItems.size());
            }
        }

        /**
         * Positions outside 0..size-1 are ignored, so a stale index cannot throw here.
         */
        public void remove(int position) {
            if (mCustomMenuItems != null && position > -1 && position < mCustomMenuItems.size()) {
                mCustomMenuItems.remove(position);
                notifyItemRemoved(position);
            }
        }

        /**
         * Returns true only when the exact instance was present and removed, after reporting the
         * removal at its old index.
         */
        public boolean remove(MENUITEM menuItem) {
            if (mCustomMenuItems != null) {
                int indexOf = mCustomMenuItems.indexOf(menuItem);
                if (indexOf != -1) {
                    mCustomMenuItems.remove(indexOf);
                    notifyItemRemoved(indexOf);
                    return true;
                }
            }
            return false;
        }

        @Override
        public long getItemId(int position) {
            // hasStableIds is always true after construction, so the id is the position. Ids shift
            // when rows move: inserting the wallet at 2 changes the settings row's id from 2 to 3.
            return hasStableIds() ? position : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type constant is the view type that MenuFactory.createViewHolder switches
            // on to pick the layout and holder.
            return mCustomMenuItems.get(position).getItemType();
        }

        @Override
        public int getItemCount() {
            return mCustomMenuItems != null ? mCustomMenuItems.size() : 0;
        }

        @Override
        public BaseViewHolder<MENUITEM> onCreateViewHolder(ViewGroup parent, int viewType) {
            return mMenuFactory.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder<MENUITEM> holder, int position) {
            // Each holder type binds only the fields it shows.
            final MENUITEM menuItem = mCustomMenuItems.get(position);
            holder.onBindViewHolder(menuItem, position);
        }
    }

    public class MenuFactory {
        public MenuFactory() {
        }

        public BaseMenuItem createSeparateMenuItem() {
            return new SeparateMenuItem();
        }

        public BaseMenuItem createSimpleMenuItem(int id, int titleResId, int iconResId) {
            return new SimpleMenuItem(id, titleResId, iconResId);
        }

        public BaseMenuItem createSimpleWebMenuItem(ConfigItem configItem) {
            return new SimpleWebMenuItem(configItem);
        }

        public BaseMenuItem createRemarkableMenuItem(int id, int titleResId, int subTitleResId, int iconResId) {
            return new RemarkableMenuItem(id, titleResId, subTitleResId, iconResId);
        }

        public BaseMenuItem createRemarkableNewVerMenuItem(int id, int titleResId, int iconResId) {
            return new RemarkableNewVerMenuItem(id, titleResId, iconResId);
        }

        /**
         * Maps each item-type constant to a layout and holder. The SIMPLE and SIMPLE_WEB types
         * share the list_item_navigation layout but use different holders, and any other type
         * throws IllegalArgumentException. The raw BaseViewHolder casts skip the generic check, so
         * nothing checks that a holder's item type matches the caller's MENUITEM.
         */
        public <MENUITEM extends BaseMenuItem> BaseViewHolder<MENUITEM> createViewHolder(ViewGroup parent, int itemType) {

            switch (itemType) {
                case BaseMenuItem.MENU_ITEM_TYPE_SIMPLE: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_navigation, parent, false);
                    return (BaseViewHolder) new SimpleViewHolder<SimpleMenuItem>(itemView);
                }
                case BaseMenuItem.MENU_ITEM_TYPE_SEPARATE: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_navigation_separate, parent, false);
                    return (BaseViewHolder) new SeparateViewHolder(itemView);
                }
                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_navigation_remarkable, parent, false);
                    return (BaseViewHolder) new RemarkableViewHolder(itemView);
                }
                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_navigation_remarkable_new_version, parent, false);
                    return (BaseViewHolder) new RemarkableNewVerViewHolder(itemView);
                }
                case BaseMenuItem.MENU_ITEM_TYPE_SIMPLE_WEB:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_navigation, parent, false);
                    return (BaseViewHolder) new SimpleWebViewHolder<SimpleWebMenuItem>(itemView);
                default: {
                    throw new IllegalArgumentException("no such menu type!");
                }
            }
        }
    }

    /**
     * Titles the row with LanguageUtils' pick among the item's three names, and loads the icon
     * through Glide, with icon_set_new as the default drawable. Each bind replaces the click
     * listener that BaseViewHolder set on the row, so clicks here open the item's URL directly
     * instead of going through OnItemClickListener. An item with no ConfigItem leaves the row's
     * text, icon and listener as they were.
     */
    public class SimpleWebViewHolder<MENUITEM extends SimpleWebMenuItem> extends BaseViewHolder<MENUITEM> {
        public ImageView mIconImageView;
        public TextView mTitleTextView;
        private Context mContext;

        public SimpleWebViewHolder(View itemView) {
            super(itemView);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title);
            mContext = itemView.getContext();
        }

        @Override
        public void onBindViewHolder(MENUITEM menuItem, int position) {
            final ConfigItem configItem = menuItem.getConfigItem();
            if (configItem != null) {
                String matchedLanguageText = LanguageUtils.getMatchedLanguageText(mContext,
                        configItem.getName(), configItem.getNameEn(), configItem.getNameTw());
                mTitleTextView.setText(matchedLanguageText);

                final String icon = configItem.getIcon();
                int defaultResId = R.drawable.icon_set_new;
                GlideImageLoader.loadImage(mContext, mIconImageView,
                        MySettingActivity.this.getResources().getDrawable(defaultResId), icon);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = configItem.getUrl();
                        Bundle bundle = new Bundle();
                        bundle.putString("web_url", url);

                        startActivity(IntentUtils.openWebView(
                                mContext, AppWebViewActivity.class, bundle));
                    }
                });
            }
        }
    }

    /**
     * Holds the row's view id and its title and icon resource ids. The protected constructor lets
     * subclasses choose their own type constant and so their own holder.
     */
    public static class SimpleMenuItem extends BaseMenuItem {
        @IdRes
        private int mId;

        @StringRes
        private int mTitleResId;

        @DrawableRes
        private int mIconResId;

        public SimpleMenuItem(int id, int titleResId, int iconResId) {
            this(MENU_ITEM_TYPE_SIMPLE, id, titleResId, iconResId);
        }

        protected SimpleMenuItem(int itemType, int id, int titleResId, int iconResId) {
            super(itemType);
            mId = id;
            mTitleResId = titleResId;
            mIconResId = iconResId;
        }

        public int getId() {
            return mId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getIconResId() {
            return mIconResId;
        }
    }

    /**
     * Same data as a simple row plus a subtitle string resource, shown by RemarkableViewHolder.
     */
    public static class RemarkableMenuItem extends SimpleMenuItem {

        @StringRes
        private int mSubTitleResId;

        public RemarkableMenuItem(int id, int titleResId, int subTitleResId, int iconResId) {
            super(MENU_ITEM_TYPE_REMARKABLE, id, titleResId, iconResId);
            mSubTitleResId = subTitleResId;
        }

        public int getSubTitleResId() {
            return mSubTitleResId;
        }
    }

    /**
     * Carries no extra data; only its type constant differs, which selects the holder with the
     * new-version dot.
     */
    public static class RemarkableNewVerMenuItem extends SimpleMenuItem {
        public RemarkableNewVerMenuItem(int id, int titleResId, int iconResId) {
            super(MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION, id, titleResId, iconResId);
        }
    }


    /**
     * Wraps one server config entry. The protected constructor is still reachable everywhere
     * inside MySettingActivity, which is where all these rows are built.
     */
    public static class SimpleWebMenuItem extends BaseMenuItem {

        private ConfigItem mConfigItem;

        protected SimpleWebMenuItem(ConfigItem configItem) {
            super(MENU_ITEM_TYPE_SIMPLE_WEB);
            mConfigItem = configItem;
        }

        public ConfigItem getConfigItem() {
            return mConfigItem;
        }
    }

    public static class SeparateMenuItem extends BaseMenuItem {
        public SeparateMenuItem() {
            super(MENU_ITEM_TYPE_SEPARATE);
        }
    }

    /**
     * The type constants are distinct powers of two, but the code here only compares them for
     * equality, as view types. The initial value of mItemType is always overwritten by the one
     * constructor.
     */
    public static class BaseMenuItem {
        public static final int MENU_ITEM_TYPE_SEPARATE = 1;
        public static final int MENU_ITEM_TYPE_SIMPLE = 2;
        public static final int MENU_ITEM_TYPE_REMARKABLE = 4;
        public static final int MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION = 8;
        public static final int MENU_ITEM_TYPE_SIMPLE_WEB = 16;

        private int mItemType = MENU_ITEM_TYPE_SIMPLE;

        protected BaseMenuItem(int itemType) {
            mItemType = itemType;
        }

        public int getItemType() {
            return mItemType;
        }
    }
}
