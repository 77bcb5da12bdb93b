/*
 * Shows the settings screen for one public account as a vertical RecyclerView of rows: a
 * do-not-disturb switch, a row that opens message history, and a row with an embedded web page.
 * The account and an interactive flag come in through the fragment arguments. onActivityCreated
 * reads them, registers for sync events, builds the fetch presenter and then builds the list, in
 * that order. ListItemFactory maps each row's type to a layout and a view holder. The holders
 * reach back into the fragment's account, listener, presenter and web bridge. When the view
 * holders are non-interactive, they leave clicks unwired and disable or hide the controls.
 */
package com.renlelia.gzb.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.event.SyncMessageEvent;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.browser.IJsApiHandler;
import com.renlelia.gzb.browser.JeWebView;
import com.renlelia.gzb.browser.JeWebViewController;
import com.renlelia.gzb.browser.WebAppBridge;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.presenter.ChatFetchPresenter;
import com.renlelia.gzb.ui.dialog.GzbProgressDialog;
import com.renlelia.gzb.utils.localization.StringResLocalizationUtils;
import com.renlelia.gzb.view.switchbutton.GzbSwitchButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IJsApiHandler so the WebAppBridge created for the web row can call back into this
 * fragment. Most of those callbacks are deliberately empty here.
 */
public class PublicAccountSettingFragment extends BaseFragment implements IJsApiHandler {

    private static final String TAG = PublicAccountSettingFragment.class.getSimpleName();

    /**
     * The same list object is shared with the adapter; setMsgDisturb clears and refills it in
     * place.
     */
    private List<BaseListItem> mListItems;
    private RecyclerView mSettingRecyclerView;
    /**
     * Also creates the view holders for the adapter, so both list building and row inflation go
     * through this one factory.
     */
    private ListItemFactory listItemFactory = new ListItemFactory();
    private CustomListItemAdapter<BaseListItem> mCustomAdapter;

    private IOnFragmentInteractionListener mListener;
    private PublicAccount mPublicAccount;
    private ChatFetchPresenter mPresenter;
    /**
     * Gates every click and check listener in the holders; when false, the rows are display-only.
     */
    private boolean mIsInteractive = true;
    /**
     * Set when a sync is started from a row and dismissed in onSyncMessageEvent.
     */
    private Dialog mProgressDialog;

    public PublicAccountSettingFragment() {
    }

    /**
     * The two argument keys written here must match the keys read back in onActivityCreated.
     */
    public static PublicAccountSettingFragment newInstance(PublicAccount publicAccount, boolean isInteractive) {
        PublicAccountSettingFragment fragment = new PublicAccountSettingFragment();
        Bundle args = new Bundle();
        args.putParcelable("public_account", publicAccount);
        args.putBoolean("is_interactive", isInteractive);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IOnFragmentInteractionListener; any other host fails
        // fast with a RuntimeException at attach time.
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pub_account_setting, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // jsApi exists only once a WebViewViewHolder has been constructed, so results that arrive
        // before the web row is created are not forwarded.
        if (jsApi != null) {
            jsApi.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments, mPublicAccount stays null and mIsInteractive keeps its field default
        // of true.
        if (getArguments() != null) {
            mPublicAccount = getArguments().getParcelable("public_account");
            mIsInteractive = getArguments().getBoolean("is_interactive", true);
        }
        // Because the subscriber method is sticky, a SyncMessageEvent that was posted earlier as
        // sticky is delivered right at this registration.
        EventBus.getDefault().register(this);
        // Must come after mPublicAccount is read, since the conversation jid is taken from it. The
        // presenter is detached again in onDestroy.
        mPresenter = new ChatFetchPresenter(getActivity(),
                GzbJid.obtain(mPublicAccount.getJid()).getJid(),
                GzbConversationType.PUBLIC.getValue());
        mPresenter.onActivityAttached(getActivity());
        // The list is built last because the holders read mPublicAccount, mPresenter and
        // mIsInteractive when they bind.
        initViews();
    }

    @Override
    protected void initViews() {
        mSettingRecyclerView = (RecyclerView) getViewById(getView(), R.id.rcv_pub_acc_setting_list);
        setUpSettingAdapter();
    }

    /**
     * Builds the initial rows with do-not-disturb included, then wires the layout manager, the
     * adapter and the factory together.
     */
    private void setUpSettingAdapter() {
        mListItems = new ArrayList<>();
        mListItems.clear();

        setUpSettingListItem(mListItems);
        mSettingRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mSettingRecyclerView.setLayoutManager(layoutManager);
        mCustomAdapter = new CustomListItemAdapter<>(getActivity(), listItemFactory, mListItems);
        // With no item animator, the rebuild done by changeAll in setMsgDisturb swaps rows without
        // change animations.
        mSettingRecyclerView.setItemAnimator(null);
        mSettingRecyclerView.setAdapter(mCustomAdapter);

        // scroll back to the top after a short delay
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted on the main looper, so the scroll runs about 500 ms later, after the adapter's
        // first layout has had a chance to happen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSettingRecyclerView.scrollToPosition(0);
            }
        }, 500);
    }

    /**
     * Row order is switch, jump, web view. Each row's resource id becomes its stable adapter id,
     * so ids must be unique within the list.
     */
    private void setUpSettingListItem(List<BaseListItem> listItems) {
        listItems.add(listItemFactory.createSwitchListItem(R.id.message_not_disturb,
                        R.string.message_not_disturb));
        listItems.add(listItemFactory.createJumpListItem(R.id.sync_all_messages,
                        R.string.view_history_messages));
        listItems.add(listItemFactory.createWebViewListItem(R.id.vcard_part));
    }

    /**
     * The same as setUpSettingListItem but without the do-not-disturb switch row.
     */
    private void setUpSettingListItemWithoutDisturb(List<BaseListItem> listItems) {
        listItems.add(listItemFactory.createJumpListItem(R.id.sync_all_messages,
                R.string.view_history_messages));
        listItems.add(listItemFactory.createWebViewListItem(R.id.vcard_part));
    }

    /**
     * A flag of 0 rebuilds the list with the do-not-disturb switch; any other value drops it. For
     * example, flag 1 leaves two rows: history, then web view. Requires mCustomAdapter, so it may
     * only be called after initViews has run.
     */
    public void setMsgDisturb(int disturbFlag) {
        if (mListItems == null) {
            mListItems = new ArrayList<>();
        }
        mListItems.clear();
        if (disturbFlag == 0) {
            setUpSettingListItem(mListItems);
        } else {
            setUpSettingListItemWithoutDisturb(mListItems);
        }
        // Passes the same list object the adapter already holds; notifyDataSetChanged then
        // rebinds, and stable ids let RecyclerView match rows by resource id.
        mCustomAdapter.changeAll(mListItems);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSyncMessageEvent(SyncMessageEvent event) {
        // Dismisses the blocking sync dialog whatever the outcome. Only SUCCESS shows the success
        // toast; every other status shows the failure toast.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (event.getStatus() == SyncMessageEvent.Status.SUCCESS) {
            ToastUtils.showToast(getActivity(), R.string.sync_succ, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), R.string.sync_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, mListener is null, which is why the history row checks it before calling.
        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the web bridge and the presenter before unregistering from EventBus; each
        // release is skipped if its object was never created.
        if (jsApi != null) {
            jsApi.detach();
        }
        if (mPresenter != null) {
            mPresenter.onActivityDetached(getActivity());
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * These bar, title, menu and exit requests from the web bridge have no effect in this
     * fragment.
     */
    @Override
    public void setBarColor(int color) {

    }

    @Override
    public void setMoreButtonVisible(int visible) {

    }

    @Override
    public void showBar(int visible) {

    }

    @Override
    public void setCloseButtonVisible(int visible) {

    }

    @Override
    public void setWebTitle(String title) {

    }

    @Override
    public void setBackButtonVisible(int visible) {

    }

    @Override
    public void onCountOfMenuItemChange() {

    }

    @Override
    public void showRefreshMenuItem(boolean show) {

    }

    @Override
    public void showShareMenuItem(boolean show) {

    }

    @Override
    public void showCopyUrlMenuItem(boolean show) {

    }

    @Override
    public void showOpenWidthBrowserMenuItem(boolean show) {

    }

    @Override
    public void exitWebApp() {

    }

    /**
     * Returns null, while fragment() returns this fragment; the bridge is given this handler only
     * through attachHandler in WebViewViewHolder.
     */
    @Override
    @Nullable
    public Activity activity() {
        return null;
    }

    @Override
    @Nullable
    public Fragment fragment() {
        return this;
    }

    // 内嵌网站
    private WebAppBridge jsApi;

    /**
     * Row model. The type constants are distinct single-bit values used directly as RecyclerView
     * view types, and the id is used as the stable adapter id.
     */
    public static class BaseListItem {
        public static final int LIST_ITEM_TYPE_SIMPLE = 0x0001;
        public static final int LIST_ITEM_TYPE_SWITCH = 0x0002;
        public static final int LIST_ITEM_TYPE_JUMP = 0x0004;
        public static final int LIST_ITEM_TYPE_SPACE = 0x0008;
        public static final int LIST_ITEM_TYPE_WEBVIEW = 0x0010;
        /**
         * The SIMPLE default is always overwritten by the constructor.
         */
        private int mItemType =  LIST_ITEM_TYPE_SIMPLE;
        private int mItemId;

        public BaseListItem(int id, int itemType) {
            mItemId = id;
            mItemType = itemType;
        }

        public int getItemType() {
            return mItemType;
        }

        public int getItemId() {
            return mItemId;
        }
    }

    /**
     * Row with a title string. mId repeats the base item id and is applied as the row view's id
     * when bound.
     */
    public static class SimpleListItem extends BaseListItem {
        @IdRes
        private int mId;
        @StringRes
        private int mTitleResId;

        public SimpleListItem(int id, int titleResId) {
            // Delegates with the SIMPLE type; subclasses call the protected constructor to supply
            // their own type.
            this(BaseListItem.LIST_ITEM_TYPE_SIMPLE, id, titleResId);
        }

        protected SimpleListItem(int itemType, int id, int titleResId) {
            super(id, itemType);
            mId = id;
            mTitleResId = titleResId;
        }

        public int getId() {
            return mId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

    }

    /**
     * Tagged SWITCH so the factory gives it the switch layout and SwitchViewHolder.
     */
    public static class SwitchListItem extends SimpleListItem {
        protected SwitchListItem(int id, int titleResId) {
            super(BaseListItem.LIST_ITEM_TYPE_SWITCH, id, titleResId);
        }
    }

    /**
     * Tagged JUMP so the factory gives it the jump layout with an arrow button.
     */
    public static class JumpListItem extends SimpleListItem {
        protected JumpListItem(int id, int titleResId) {
            super(BaseListItem.LIST_ITEM_TYPE_JUMP, id, titleResId);
        }
    }

    /**
     * Row with no title; its content comes from a web page that the holder loads.
     */
    public static class WebViewListItem extends BaseListItem {
        protected WebViewListItem(int id) {
            super(id, BaseListItem.LIST_ITEM_TYPE_WEBVIEW);
        }
    }

    /**
     * Blank spacer row; the two-argument constructor lets a caller choose a different type.
     */
    public static class SpaceListItem extends BaseListItem {
        public SpaceListItem(int id) {
            this(id, BaseListItem.LIST_ITEM_TYPE_SPACE);
        }

        public SpaceListItem(int id, int itemType) {
            super(id, itemType);
        }
    }

    /**
     * Inner, non-static class: the holders it creates are inner classes too, and need the
     * enclosing fragment instance.
     */
    public class ListItemFactory {
        public ListItemFactory() {
        }

        public  BaseListItem createSimpleListItem(int id, int textResId) {
            return new SimpleListItem(id, textResId);
        }

        public BaseListItem createSwitchListItem(int id, int textResId) {
            return new SwitchListItem(id, textResId);
        }

        public BaseListItem createJumpListItem(int id, int textResId) {
            return new JumpListItem(id, textResId);
        }

        public BaseListItem createWebViewListItem(int id) {
            return new WebViewListItem(id);
        }

        public BaseListItem createSpaceListItem(int id) {
            return new SpaceListItem(id);
        }

        /**
         * Picks a layout and holder from viewType. For example, 0x0004 inflates the jump layout
         * into a JumpViewHolder. Any value that is not one of the five type constants is logged
         * and throws IllegalArgumentException. The raw holder is returned unchecked as the
         * caller's generic type.
         */
        public <MENUITEM extends BaseListItem>
        BaseViewHolder<MENUITEM> createViewHolder(Context context, ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;
            View view;
            switch (viewType) {
            case BaseListItem.LIST_ITEM_TYPE_SIMPLE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gzb_list_item_chatroom_simple, parent, false);
                viewHolder = new SimpleViewHolder<>(context, view);
                break;
            case BaseListItem.LIST_ITEM_TYPE_SWITCH:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gzb_list_item_chatroom_switch, parent, false);
                viewHolder = new SwitchViewHolder(context, view);
                break;
            case BaseListItem.LIST_ITEM_TYPE_JUMP:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gzb_list_item_chatroom_jump, parent, false);
                viewHolder = new JumpViewHolder(context, view);
                break;
            case BaseListItem.LIST_ITEM_TYPE_SPACE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gzb_list_item_chatroom_space, parent, false);
                viewHolder = new SpaceViewHolder<>(context, view);
                break;
            case BaseListItem.LIST_ITEM_TYPE_WEBVIEW:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gzb_list_item_webview, parent, false);
                viewHolder = new WebViewViewHolder(context, view);
                break;
            default:
                Logger.e(TAG, "no such list type!");
                throw new IllegalArgumentException("no such list type!");
            }
            return viewHolder;
        }

    }

    /**
     * Spacer rows have nothing to bind.
     */
    private class SpaceViewHolder<LISTITEM extends SpaceListItem> extends BaseViewHolder<LISTITEM> {

        private SpaceViewHolder(Context context, View view) {
            super(context, view);
        }

        @Override
        public void onBindViewHolder(final LISTITEM customListItem, int position) {

        }
    }

    private class SimpleViewHolder<LISTITEM extends SimpleListItem> extends BaseViewHolder<LISTITEM> {
        private TextView mTitleTextView;

        private SimpleViewHolder(Context context, View view) {
            super(context, view);
            mTitleTextView = (TextView) view.findViewById(R.id.chatroom_title_text);
        }

        @Override
        public void onBindViewHolder(final LISTITEM customListItem, int position) {
            // Gives the row view the item's id, so the row can be found by that id.
            itemView.setId(customListItem.getId());
            mTitleTextView.setText(customListItem.getTitleResId());
            // A listener is attached on each bind and replaces the previous one, so a recycled
            // view acts only for its current item.
            if (mIsInteractive) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts only for an item whose title is sync_all_messages: it opens a
                        // blocking progress dialog, then starts the fetch.
                        if (customListItem.getTitleResId() == R.string.sync_all_messages) {
                            mProgressDialog = new GzbProgressDialog.Builder(R.layout.gzb_progress_dialog_sync_all_message, getActivity())
                                    .progress(true, 0)
                                    .setTitle(R.string.tip)
                                    .setMessage(R.string.sync_all_messages_ing)
                                    .show();
                            // Consumes the back key so the user cannot dismiss the dialog; it
                            // closes only in onSyncMessageEvent.
                            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            });
                            mPresenter.startFetch();
                        }
                    }
                });
            }
        }

    }

    /**
     * Adds the on/off control to a simple row and keeps it in step with the account's
     * do-not-disturb state.
     */
    private class SwitchViewHolder extends SimpleViewHolder<SwitchListItem> {
        private GzbSwitchButton mChatRoomSwitchBtn;

        private SwitchViewHolder(Context context, View view) {
            super(context, view);
            mChatRoomSwitchBtn = (GzbSwitchButton) view.findViewById(R.id.chatroom_switch_btn);
        }

        @Override
        public void onBindViewHolder(final SwitchListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);
            // Removes the old listener before setChecked, so setting the stored state on bind is
            // not treated as a user toggle and does not send a server request.
            mChatRoomSwitchBtn.setOnCheckedChangeListener(null);
            if (customListItem.getTitleResId() == R.string.message_not_disturb) {
                // Reads the current user's stored do-not-disturb state for this account to set the
                // initial check state.
                mChatRoomSwitchBtn.setChecked(GzbIMClient.getInstance().publicAccountModule().isNotDisturb(
                        GzbIMClient.getInstance().getCurrentUserJid(),
                        GzbJid.obtain(mPublicAccount.getJid()).getJid()));
            }
            if (mIsInteractive) {
                mChatRoomSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // When offline, only a network toast is shown and no request is sent.
                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                            ToastUtils.showToastText(getActivity(),
                                    getString(R.string.network_wrong),
                                    Toast.LENGTH_SHORT);
                        } else if (customListItem.getTitleResId() == R.string.message_not_disturb) {
                            // Sends the new checked state for this account; nothing further
                            // happens on success.
                            GzbIMClient.getInstance().publicAccountModule().notDisturb(
                                    GzbIMClient.getInstance().getCurrentUserJid(),
                                    GzbJid.obtain(mPublicAccount.getJid()).getJid(), isChecked,
                                    new IResult<Void, GzbErrorCode>() {
                                @Override
                                public void onSuccess(Void result) {
                                }

                                @Override
                                public void onError(GzbErrorCode errorCode) {
                                    // A server timeout is reported as weak network; any other
                                    // error code shows the generic failure toast.
                                    if (errorCode == GzbErrorCode.ERROR_SERVER_NOT_RESPOND) {
                                        ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                                    } else {
                                        ToastUtils.showToast(getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // Read-only mode: the switch shows its state but cannot be toggled.
                mChatRoomSwitchBtn.setEnabled(false);
            }
        }
    }

    /**
     * Row with a trailing arrow; the row and the arrow both lead to the same action.
     */
    private class JumpViewHolder extends SimpleViewHolder<JumpListItem> {
        private ImageView mJumpBtn;

        private JumpViewHolder(Context context, View view) {
            super(context, view);
            mJumpBtn = (ImageView) view.findViewById(R.id.chatroom_jump_button);
        }

        @Override
        public void onBindViewHolder(final JumpListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);
            if (mIsInteractive) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the view_history_messages row reacts. The listener is null after
                        // onDetach, so the call is skipped then.
                        if (customListItem.getTitleResId() == R.string.view_history_messages) {
                            if (mListener != null) {
                                mListener.onHistoryMsg();
                            }
                        }
                    }
                });
                // Routes arrow taps to the row's click listener. callOnClick on API 15 and up only
                // invokes the listener; performClick on older versions also plays the click sound
                // and sends an accessibility event.
                mJumpBtn.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    @Override
                    public void onClick(View v) {
                        if (SdkVersion.isAtLeastApi15()) {
                            itemView.callOnClick();
                        } else {
                            itemView.performClick();
                        }
                    }
                });
            } else {
                // In read-only mode, the arrow is hidden and no click listeners are attached.
                mJumpBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hosts the embedded page. Its constructor also creates the fragment's web bridge.
     */
    private class WebViewViewHolder extends BaseViewHolder<WebViewListItem> {
        private JeWebView mWebView;

        private WebViewViewHolder(Context context, View view) {
            super(context, view);
            mWebView = (JeWebView) view.findViewById(R.id.web_view);
            // The bridge is created and attached to this fragment before it is registered on the
            // WebView, so JS calls can reach the handler methods.
            jsApi = new WebAppBridge();
            jsApi.attachHandler(PublicAccountSettingFragment.this);
            mWebView.initWebView(null);

            mWebView.addJsApi(jsApi, null);
        }

        @Override
        public void onBindViewHolder(WebViewListItem customListItem, int position) {
            // Loading, progress, title, file-chooser and fullscreen callbacks are all ignored; the
            // custom-view callbacks return false.
            mWebView.setJeWebViewController(new JeWebViewController() {
                @Override
                public void onLoadStart() {

                }

                @Override
                public void onPageLoadFinish() {

                }

                @Override
                public void updateProgress(final int progress) {

                }

                @Override
                public void updateTitle(final String title) {

                }

                @Override
                public void onCreateView(WebView view, Message resultMsg) {

                }

                @Override
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                }

                @Override
                public void showFileChooser(ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {

                }

                @Override
                public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
                    return false;
                }

                @Override
                public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                    return false;
                }

                @Override
                public boolean onHideCustomView() {
                    return false;
                }
            });

            // Asks the server for this account's vcard page address; the result string is used as
            // the URL to load.
            GzbIMClient.getInstance().simpleServiceModule().viewPublicAccountHistory(
                    GzbJid.obtain(mPublicAccount.getJid()).getJid(), "ext.publicAccount", "vcard",
                    new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(final String result) {
                            // An empty or null result leaves the web row blank.
                            if (!TextUtils.isEmpty(result)) {
                                // WebView must be used on the UI thread, so loading is posted to
                                // the main looper.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // getContext() is null once the fragment is detached, so
                                        // the load is skipped then.
                                        if (mWebView != null && getContext() != null) {
                                            // Appends the current locale with '_' replaced by '-'.
                                            // For example, result "x" with locale zh_CN becomes
                                            // "x?_lang=zh-CN", while "x?a=1" becomes
                                            // "x?a=1&_lang=zh-CN".
                                            String newUrl = result + (result.indexOf("?") < 0 ? "?_lang=" : "&_lang=") +
                                                    StringResLocalizationUtils.getCurrentLocale(
                                                            getContext()).toString().replace("_","-");
                                            mWebView.loadUrl(newUrl);
                                        }
                                    }
                                });
                            }
                        }

                        // Errors are ignored and the row stays empty.
                        @Override
                        public void onError(GzbErrorCode errorCode) {
                        }
                    });
        }
    }

    /**
     * Typed holder base. Each subclass binds only its own row type, which the adapter guarantees
     * by matching view type to item type.
     */
    public abstract class BaseViewHolder<LISTITEM extends BaseListItem> extends RecyclerView.ViewHolder {

        public Context mContext;

        public BaseViewHolder(Context context, View view) {
            super(view);
            mContext = context;

        }

        public abstract void onBindViewHolder(LISTITEM customListItem, int position);

    }

    /**
     * Generic adapter that delegates holder creation to the factory and binding to each holder. It
     * uses raw BaseViewHolder because one list mixes several row types.
     */
    public static class CustomListItemAdapter<LISTITEM extends BaseListItem>
            extends RecyclerView.Adapter<BaseViewHolder> {

        private Context mContext;
        private List<LISTITEM> mCustomListItems;
        private ListItemFactory listItemFactory;

        public CustomListItemAdapter(Context context, ListItemFactory itemFactory,
                List<LISTITEM> listItems) {
            mContext = context;
            mCustomListItems = listItems;
            listItemFactory = itemFactory;
            // Stable ids come from each item's resource id, so two rows with the same id would
            // collide.
            setHasStableIds(true);
        }

        /**
         * Replaces the list reference and redraws every row; callers may pass the same list after
         * changing it in place.
         */
        public void changeAll(List<LISTITEM> listItems) {
            mCustomListItems = listItems;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // With stable ids enabled, as the constructor sets, the id is the item's resource id.
            return hasStableIds() ? mCustomListItems.get(position).getItemId() :
                    super.getItemId(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return listItemFactory.createViewHolder(mContext, parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // Forwards to the holder's typed bind; the holder was created for this position's view
            // type, so the item matches it.
            holder.onBindViewHolder(mCustomListItems.get(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type constant doubles as the view type that ListItemFactory switches on.
            return mCustomListItems.get(position).getItemType();
        }

        @Override
        public int getItemCount() {
            return mCustomListItems.size();
        }
    }

    /**
     * The host activity's contract, checked in onAttach. onHistoryMsg is called when the history
     * row or its arrow is tapped.
     */
    public interface IOnFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onHistoryMsg();
    }
}
