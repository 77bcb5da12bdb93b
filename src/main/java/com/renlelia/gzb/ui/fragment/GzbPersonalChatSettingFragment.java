/*
 * Shows the settings screen for a one-to-one conversation as a vertical RecyclerView of typed
 * rows. onActivityCreated reads the peer id and conversation type from the arguments, starts a
 * background lookup of the peer's name and avatar, registers on EventBus and creates a
 * ChatFetchPresenter. When the lookup finishes it posts to the main thread, which builds the row
 * list and adapter; each row's type selects a layout and view holder through ListItemFactory. Row
 * clicks go to the host activity through IOnFragmentInteractionListener, except message sync,
 * which shows a progress dialog, starts the presenter's fetch and is closed by the
 * SyncMessageEvent subscriber.
 */
package com.renlelia.gzb.ui.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.event.SyncMessageEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.adapter.MemberGridAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.presenter.ChatFetchPresenter;
import com.renlelia.gzb.ui.dialog.GzbProgressDialog;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.view.CustomGridView;
import com.renlelia.gzb.view.switchbutton.GzbSwitchButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbPersonalChatSettingFragment extends BaseFragment {

    private static final String TAG = GzbPersonalChatSettingFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host context and cleared in onDetach, which is why click handlers
     * check it for null before calling it.
     */
    private IOnFragmentInteractionListener mListener;

    /**
     * Created in onActivityCreated and set to null in onDestroy; the sync row calls startFetch on
     * it.
     */
    private ChatFetchPresenter mPresenter;
    /**
     * Assigned only in initViews, so it stays null until the background member lookup has posted
     * back to the main thread.
     */
    private RecyclerView mChatRoomRecyclerView;

    /**
     * Both values come from the arguments written by newInstance; onActivityCreated dereferences
     * mType, so the fragment needs those arguments.
     */
    private String mChatWithId;
    private GzbConversationType mType;

    private CustomListItemAdapter<BaseListItem> mCustomAdapter;
    /**
     * Kept as a field so onSyncMessageEvent can dismiss the dialog that the sync row opened; null
     * until that row is clicked.
     */
    private Dialog mProgressDialog;

    /**
     * Inner rather than static because the view holders it creates are inner classes that read
     * fragment fields such as mListener and mMembers.
     */
    public class ListItemFactory {
        /**
         * listItemType is the value returned by the adapter's getItemViewType, so it is one of the
         * LIST_ITEM_TYPE constants; any other value is logged and throws IllegalArgumentException.
         */
        public <MENUITEM extends BaseListItem> BaseViewHolder<MENUITEM> createViewHolder(Context context, ViewGroup parent, int listItemType) {
            View view = null;
            BaseViewHolder viewHolder;
            switch (listItemType) {
                case BaseListItem.LIST_ITEM_TYPE_GRID:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_list_item_chatroom_grid, parent, false);
                    viewHolder = new GridViewHolder<>(context, view);
                    break;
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
                case BaseListItem.LIST_ITEM_TYPE_EDIT:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_list_item_chatroom_edit, parent, false);
                    viewHolder = new EditViewHolder(context, view);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_EXIT:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_list_item_chatroom_exit, parent, false);
                    viewHolder = new ExitViewHolder(context, view);
                    break;
                case BaseListItem.LIST_ITEM_TYPE_SPACE:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_list_item_chatroom_space, parent, false);
                    viewHolder = new SpaceViewHolder<>(context, view);
                    break;
                default:
                    Logger.e(TAG, "no such list type!");
                    throw new IllegalArgumentException("no such list type!");
            }

            return viewHolder;
        }

        /**
         * The id passed to each create method becomes both the row's stable adapter id and the id
         * set on the bound item view.
         */
        public BaseListItem createGridListItem(@IdRes int id) {
            return new GridListItem(id);
        }

        public BaseListItem createSimpleListItem(@IdRes int id, @StringRes int titleResId) {
            return new SimpleListItem(id, titleResId);
        }

        public BaseListItem createSwitchListItem(@IdRes int id, @StringRes int titleResId) {
            return new SwitchListItem(id, titleResId);
        }

        public BaseListItem createJumpListItem(@IdRes int id, @StringRes int titleResId) {
            return new JumpListItem(id, titleResId);
        }

        public BaseListItem createEditListItem(@IdRes int id, @StringRes int titleResId) {
            return new EditListItem(id, titleResId);
        }

        public BaseListItem createExitListItem(@IdRes int id, @StringRes int titleResId) {
            return new ExitListItem(id, titleResId);
        }

        public BaseListItem createSpaceListItem(@IdRes int id) {
            return new SpaceListItem(id);
        }

    }

    /**
     * The type constants are distinct powers of two, but the shown code only compares them for
     * equality, as RecyclerView view types.
     */
    public static class BaseListItem {
        public final static int LIST_ITEM_TYPE_GRID = 1; //网格
        public final static int LIST_ITEM_TYPE_SIMPLE = 2; //普通
        public final static int LIST_ITEM_TYPE_SWITCH = 4; //开关
        public final static int LIST_ITEM_TYPE_JUMP = 8; //跳转
        public final static int LIST_ITEM_TYPE_EDIT = 16; //编辑
        public final static int LIST_ITEM_TYPE_EXIT = 32; //退出
        public final static int LIST_ITEM_TYPE_SPACE = 64; //空白

        /**
         * The default is always replaced by the constructor argument.
         */
        private int mItemType = LIST_ITEM_TYPE_SIMPLE;
        private int mItemId;

        public BaseListItem(int itemId, int itemType) {
            mItemId = itemId;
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
     * mId holds the same value as the base item id and is what the grid holder sets on its view.
     */
    public static class GridListItem extends BaseListItem {
        private int mId;

        public GridListItem(@IdRes int id) {
            this(LIST_ITEM_TYPE_GRID, id);
        }

        /**
         * Takes (itemType, id) and passes them to the base as (id, itemType); the order differs
         * from SpaceListItem's two-argument constructor.
         */
        public GridListItem(int itemType, @IdRes int id) {
            super(id, itemType);
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    public static class SpaceListItem extends BaseListItem {
        public SpaceListItem(@IdRes int id) {
            this(id, LIST_ITEM_TYPE_SPACE);
        }

        /**
         * Argument order here is (id, itemType), the reverse of GridListItem's two-argument
         * constructor.
         */
        public SpaceListItem(@IdRes int id, int itemType) {
            super(id, itemType);
        }
    }

    /**
     * Adds a title string resource; the switch, jump, edit and exit items only change the type
     * passed up.
     */
    public static class SimpleListItem extends BaseListItem {
        @IdRes
        private int mId;
        @StringRes
        private int mTitleResId;

        public SimpleListItem(@IdRes int id, @StringRes int titleResId) {
            this(LIST_ITEM_TYPE_SIMPLE, id, titleResId);
        }

        protected SimpleListItem(int itemType, @IdRes int id, @StringRes int titleResId) {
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

    public static class SwitchListItem extends SimpleListItem {
        protected SwitchListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_SWITCH, id, titleResId);
        }
    }

    public static class JumpListItem extends SimpleListItem {
        protected JumpListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_JUMP, id, titleResId);
        }
    }

    public static class EditListItem extends SimpleListItem {
        protected EditListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_EDIT, id, titleResId);
        }
    }

    public static class ExitListItem extends SimpleListItem {
        protected ExitListItem(int id, int titleResId) {
            super(LIST_ITEM_TYPE_EXIT, id, titleResId);
        }
    }

    /**
     * Static adapter that holds the row list and delegates holder creation to the fragment's
     * factory; the item at a position decides both its view type and its stable id.
     */
    public static class CustomListItemAdapter<LISTITEM extends BaseListItem> extends RecyclerView.Adapter<BaseViewHolder> {
        private Context mContext;
        private List<LISTITEM> mCustomListItems;
        private ListItemFactory listItemFactory;

        public CustomListItemAdapter(Context context, ListItemFactory factory, List<LISTITEM> customListItems) {
            mContext = context;
            mCustomListItems = customListItems;
            listItemFactory = factory;
            // With stable ids on, RecyclerView identifies rows by getItemId instead of by
            // position.
            setHasStableIds(true);
        }

        /**
         * Only swaps the reference; the RecyclerView is not notified, so a caller that changes the
         * list has to call a notify method itself.
         */
        public void setDataSource(List<LISTITEM> customListItems) {
            mCustomListItems = customListItems;
        }
        
        @Override
        public long getItemId(int position) {
            // Because the constructor enables stable ids, this returns the item's own id, for
            // example R.id.search_chats for the search row.
            return hasStableIds() ? mCustomListItems.get(position).getItemId() : super.getItemId(position);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return listItemFactory.createViewHolder(mContext, parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // The holder is used as a raw type, so the item is passed unchecked; it matches only
            // because the factory chose the holder from this same item's type.
            holder.onBindViewHolder(mCustomListItems.get(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            return mCustomListItems.get(position).getItemType();
        }

        @Override
        public int getItemCount() {
            return mCustomListItems.size();
        }
    }

    /**
     * Inner, not static, so subclasses can reach the fragment's listener, presenter and member
     * list when binding or handling clicks.
     */
    public abstract class BaseViewHolder<LISTITEM extends BaseListItem> extends RecyclerView.ViewHolder {
        public Context mContext;

        public BaseViewHolder(Context context, View itemView) {
            super(itemView);
            mContext = context;
        }

        public abstract void onBindViewHolder(LISTITEM customListItem, int position);
    }

    public class GridViewHolder<LISTITEM extends GridListItem> extends BaseViewHolder<LISTITEM> {
        public GridView mGridView;
        public TextView mMoreMemberText;

        public GridViewHolder(Context context, View view) {
            super(context, view);
            mGridView = (CustomGridView) view.findViewById(R.id.gridview);
            mMoreMemberText = (TextView) view.findViewById(R.id.more_member);
        }

        @Override
        public void onBindViewHolder(final LISTITEM customListItem, int position) {
            // Gives the row view the id stored in the item, here R.id.member_grid.
            itemView.setId(customListItem.getId());
            // The "more members" label shows only when the real count is above 50: 51 shows it, 50
            // hides it.
            mMoreMemberText.setVisibility(mRealMemberCount > 50 ? View.VISIBLE : View.GONE);
            // A new MemberGridAdapter is built on each bind over the shared mMembers list and
            // stored in the fragment field that the click listener reads.
            mPersonalChatAdapter = new MemberGridAdapter(getActivity(), mMembers, Glide.with(GzbPersonalChatSettingFragment.this));
            mGridView.setAdapter(mPersonalChatAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mPersonalChatAdapter != null) {
                        List<MemberGridAdapter.MemberItem> adapterList = mPersonalChatAdapter.getItems();
                        MemberGridAdapter.MemberItem item = adapterList.get(position);
                        String itemId = item.getId();
                        // The tile whose id is "add_btn" asks the host to create a room with the
                        // peer as leader and an empty title; every other tile opens the peer's
                        // name card, using mChatWithId rather than the clicked tile's id.
                        if (itemId.equals("add_btn")) {
                            if (mListener != null) {
                                mListener.onShowCreateRoom(mChatWithId, "");
                            }
                        } else {
                            // go to name card page
                            if (mListener != null) {
                                mListener.onOpenNameCard(mChatWithId);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Binding is left entirely to SimpleViewHolder, so the title and click behaviour are the same
     * as a plain row; the switch and tip views are only looked up.
     */
    public class SwitchViewHolder extends SimpleViewHolder<SwitchListItem> {
        public GzbSwitchButton mChatRoomSwitchBtn;
        public TextView mConfMaxTips;

        public SwitchViewHolder(Context context, View view) {
            super(context, view);
            mChatRoomSwitchBtn = (GzbSwitchButton) view.findViewById(R.id.chatroom_switch_btn);
            mConfMaxTips = (TextView) view.findViewById(R.id.conf_max_text);
        }

        @Override
        public void onBindViewHolder(final SwitchListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);
        }
    }

    public class JumpViewHolder extends SimpleViewHolder<JumpListItem> {
        public ImageView mJumpBtn;

        public JumpViewHolder(Context context, View view) {
            super(context, view);
            mJumpBtn = (ImageView) view.findViewById(R.id.chatroom_jump_button);
        }

        @Override
        public void onBindViewHolder(final JumpListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);
            // Replaces the click listener set by the superclass bind; only the row whose title is
            // the file manager string opens the file manager.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (customListItem.getTitleResId() == R.string.file_manager) {
                        if (mListener != null) {
                            mListener.onFileMangerActivity();
                        }
                    }
                }
            });
            // The arrow button forwards its click to the row so both trigger the same listener;
            // callOnClick is used from API 15 on and performClick, which also plays the click
            // sound and sends an accessibility event, on older versions.
            mJumpBtn.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                @Override
                public void onClick(View v) {
                    if (SdkVersion.hasIceCreamSandwichMr1()) {
                        itemView.callOnClick();
                    } else {
                        itemView.performClick();
                    }
                }
            });
        }
    }

    public class EditViewHolder extends SimpleViewHolder<EditListItem> {
        public TextView mEditText;
        public ImageView mEditlBtn;

        public EditViewHolder(Context context, View view) {
            super(context, view);
            mEditText = (TextView) view.findViewById(R.id.chatroom_edit_text);
            // Looked up with the same id as the jump layout's arrow button, chatroom_jump_button.
            mEditlBtn = (ImageView) view.findViewById(R.id.chatroom_jump_button);
        }

        @Override
        public void onBindViewHolder(final EditListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);
        }
    }

    public class ExitViewHolder extends SimpleViewHolder<ExitListItem> {

        public ExitViewHolder(Context context, View view) {
            super(context, view);
        }

        @Override
        public void onBindViewHolder(final ExitListItem customListItem, int position) {
            super.onBindViewHolder(customListItem, position);
            // replaces the inherited click handling with one that does nothing
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Plain text row: sets the view id and title from the item and handles the sync and search
     * rows by comparing the title resource.
     */
    public class SimpleViewHolder<LISTITEM extends SimpleListItem> extends BaseViewHolder<LISTITEM> {
        public TextView mTitleTextView;

        public SimpleViewHolder(Context context, View view) {
            super(context, view);
            mTitleTextView = (TextView) view.findViewById(R.id.chatroom_title_text);
        }

        @Override
        public void onBindViewHolder(final LISTITEM customListItem, int position) {
            itemView.setId(customListItem.getId());
            // Uses the setText overload that takes a string resource id.
            mTitleTextView.setText(customListItem.getTitleResId());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 同步消息
                    if (customListItem.getTitleResId() == R.string.sync_all_messages) {
                        // The dialog is not cancellable, so touching outside does not close it; it
                        // stays until onSyncMessageEvent dismisses it.
                        mProgressDialog = new GzbProgressDialog.Builder(R.layout.gzb_progress_dialog_sync_all_message, getActivity())
                                .progress(true, 0)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.sync_all_messages_ing)
                                .setCancelable(false)
                                .show();
                        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Returning true consumes the Back key, so Back also cannot close
                                // the dialog while a sync runs; other keys pass through.
                                return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
                            }
                        });
                        mPresenter.startFetch();
                    } else if (customListItem.getTitleResId() == R.string.search_chats) {
                        if (mListener != null) {
                            // The search target is identified by the peer id together with the
                            // conversation type from the arguments.
                            mListener.onGotoSearchMsg(new GzbId(mChatWithId, mType));
                        }
                    }
                }
            });
        }
    }

    /**
     * Binds nothing; its layout only provides blank spacing between groups of rows.
     */
    public class SpaceViewHolder<LISTITEM extends SpaceListItem> extends BaseViewHolder<LISTITEM> {

        public SpaceViewHolder(Context context, View view) {
            super(context, view);
        }

        @Override
        public void onBindViewHolder(final LISTITEM customListItem, int position) {
        }
    }

    private int mRealMemberCount = 0;
    /**
     * Filled on a worker thread in loadMembersInfo and read on the main thread by the grid
     * adapter.
     */
    private List<MemberGridAdapter.MemberItem> mMembers = new ArrayList<>();
    private MemberGridAdapter mPersonalChatAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the empty container is inflated here; the rows are built later in initViews once
        // the member lookup has finished.
        return inflater.inflate(R.layout.gzb_fragment_personal_setting, container, false);
    }

    /**
     * Instance field because ListItemFactory is an inner class and needs this fragment to exist.
     */
    private ListItemFactory listItemFactory = new ListItemFactory();

    /**
     * The two argument keys must match the ones read back in onActivityCreated.
     */
    public static GzbPersonalChatSettingFragment newInstance(String chatWithId, GzbConversationType type) {
        GzbPersonalChatSettingFragment settingFragment = new GzbPersonalChatSettingFragment();
        Bundle args = new Bundle();
        args.putString("chat_with_id", chatWithId);
        args.putSerializable("gzb_conversation_type", type);
        settingFragment.setArguments(args);
        return settingFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mChatWithId = getArguments().getString("chat_with_id");
            mType = (GzbConversationType) getArguments().getSerializable("gzb_conversation_type");
        }

        // Starts the peer lookup in parallel; the rows appear only after it posts back, so the
        // screen is empty until then.
        loadMembersInfo();

        // Registered here and unregistered in onDestroy; this callback runs again on a view
        // recreation, so registration happens only when not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The presenter receives the raw value of the conversation type and is attached to the
        // current activity.
        mPresenter = new ChatFetchPresenter(getActivity(), mChatWithId, mType.getValue());
        mPresenter.onActivityAttached(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context makes attaching fail with a
        // RuntimeException.
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tells the host before clearing the reference, pairing with onAttachFragment in onAttach.
        mListener.onDetachFragment(this);
        mListener = null;
    }

    /**
     * 从通讯录获取成员列表，UI显示
     */
    private void loadMembersInfo() {
        // The contact lookups run off the main thread; everything that touches views is posted
        // back below.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final String userName = GzbIMClient.getInstance().contactModule().getUserName(mChatWithId);
                final String avatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(mChatWithId);

                if (getActivity() == null) { // 可能被回收了
                    return;
                }

                // Stops when the activity still exists but is already destroyed, so no views are
                // built for a screen that is going away.
                if (ContextUtils.isActivityDestroyed(getActivity())) {
                    return;
                }

                // Each run appends one entry for the peer; the grid shows whatever this list holds
                // when it is bound.
                mMembers.add(new MemberGridAdapter.MemberItem(mChatWithId, userName, avatarUrl));

                // Views may only be touched on the main thread, so the rest of the setup is posted
                // to the main looper.
                Handler mainLooper = new Handler(Looper.getMainLooper());
                mainLooper.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed while the lookup ran; then getView is
                        // null and no rows are built.
                        if (getView() != null) {
                            initViews();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the row list in display order. A private chat with a contact who is not a stranger
     * and not the current user gives six rows: space, member grid, space, file manager, search,
     * sync. A private chat with a stranger gives four, and another type with an id other than
     * "customerservice" gives three: space, search, sync.
     */
    private void setUpSettingListItem() {
        List<BaseListItem> customListItems = new ArrayList<>();
        if (mType == GzbConversationType.PRIVATE && !GzbIMClient.getInstance().contactModule().isStranger(mChatWithId)
                && !mChatWithId.equals(GzbIMClient.getInstance().getCurrentUserId())) {

            // Add space
            customListItems.add(listItemFactory.createSpaceListItem(R.id.space));
            // Add grid
            customListItems.add(listItemFactory.createGridListItem(R.id.member_grid));
        }

        customListItems.add(listItemFactory.createSpaceListItem(R.id.space));// Add space
        // The file manager row is added for any private chat and also for the peer id
        // "customerservice" whatever its type.
        if (mType == GzbConversationType.PRIVATE || mChatWithId.equals("customerservice")) {
            customListItems.add(listItemFactory.createJumpListItem(R.id.file_manager, R.string.file_manager));// 文件管理
        }

        customListItems.add(listItemFactory.createSimpleListItem(R.id.search_chats, R.string.search_chats));
        customListItems.add(listItemFactory.createSimpleListItem(R.id.sync_all_messages, R.string.sync_all_messages));

        mChatRoomRecyclerView.setHasFixedSize(false);
        LinearLayoutManager ll = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mChatRoomRecyclerView.setLayoutManager(ll);
        // Each call makes a new layout manager and adapter over the freshly built list.
        mCustomAdapter = new CustomListItemAdapter<BaseListItem>(getActivity(), listItemFactory, customListItems);
        // Removing the item animator turns off RecyclerView's add, remove and change animations
        // for these rows.
        mChatRoomRecyclerView.setItemAnimator(null);
        mChatRoomRecyclerView.setAdapter(mCustomAdapter);
    }

    @Override
    protected void initViews() {
        // Called only from the main-thread post in loadMembersInfo, after getView has been checked
        // for null.
        mChatRoomRecyclerView = (RecyclerView) getViewById(getView(), R.id.chatroom_recyclerview);
        setUpSettingListItem();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onActivityCreated.
        EventBus.getDefault().unregister(this);
        // onDestroy runs before onDetach, so getActivity still returns the activity the presenter
        // was attached to.
        mPresenter.onActivityDetached(getActivity());
        mPresenter = null;
    }

    /**
     * Being sticky, the subscriber also receives a SyncMessageEvent that was posted sticky before
     * the fragment registered, so a toast can appear without a sync click.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSyncMessageEvent(SyncMessageEvent event) {
        // The dialog is null if no sync was started from this screen, and may already be closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // Any status other than SUCCESS is reported as a failed sync.
        if (event.getStatus() == SyncMessageEvent.Status.SUCCESS) {
            ToastUtils.showToast(getActivity(), R.string.sync_succ, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), R.string.sync_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The host activity implements these callbacks; onAttachFragment and onDetachFragment come
     * from the base listener.
     */
    public interface IOnFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onShowCreateRoom(String leaderJid, String title);

        void onOpenNameCard(String jid);

        void onFileMangerActivity();

        void onGotoSearchMsg(GzbId gid);
    }

}
