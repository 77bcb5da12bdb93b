/*
 * Drives the main list of the member picker. The adapter reads rows from a PickDataSource and
 * turns each row's item type into one of four view holders through
 * BaseContactViewHolder.createForType, handing every holder the pick settings it was built with.
 * Holders bind an item and install a click handler. Category and organization rows replace the
 * R.id.vPager container with a deeper picker fragment on the back stack, while a public-account
 * row in pick mode 1 adds the account to the SDK pick list and reports completion. addItem and
 * updateItems change the data source at once and post notifyDataSetChanged to the main looper.
 */
package com.renlelia.gzb.adapter.pick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.renlelia.gzb.R;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.model.pick.EmptyPickItem;
import com.renlelia.gzb.model.pick.PickDataSource;
import com.renlelia.gzb.model.pick.PickFriendItem;
import com.renlelia.gzb.model.pick.PickHeaderItem;
import com.renlelia.gzb.model.pick.PickItem;
import com.renlelia.gzb.model.pick.PickUserItem;
import com.renlelia.gzb.presenter.pick.PickChatRoomPresenter;
import com.renlelia.gzb.presenter.pick.PickContactPresenter;
import com.renlelia.gzb.presenter.pick.PickConversationPresenter;
import com.renlelia.gzb.presenter.pick.PickLocalContactPresenter;
import com.renlelia.gzb.presenter.pick.PickPublicAccountPresenter;
import com.renlelia.gzb.ui.fragment.pick.GzbPickContactFragment;
import com.renlelia.gzb.ui.fragment.pick.GzbPickGroupTreeFragment;
import com.renlelia.gzb.ui.fragment.pick.GzbPickOrgContactFragment;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.util.List;

public class PickMemberMainRecylerAdapter<T extends PickItem> extends RecyclerView.Adapter {

    private FragmentActivity activity;
    /**
     * Source of row count, types, ids and items; when it is null the list shows no rows.
     */
    private PickDataSource itemList;
    private BaseContactViewHolder.OnItemClickListener itemClickListener;

    /**
     * The constructor replaces these defaults except pickLevel, which no constructor argument
     * sets, so every holder created here receives -1.
     */
    private int pickMode = 2;
    private int minCount = 1;
    private int maxCount = Integer.MAX_VALUE;
    private int pickLevel = -1;
    private boolean enableSelect = false;
    private boolean enableNavigation = false;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns holders built by createForType.
        bindViewHolder((BaseContactViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseContactViewHolder) holder);
    }

    public PickMemberMainRecylerAdapter(FragmentActivity activity, PickDataSource items, int pickMode, int minCount, int maxCount, boolean enableSelect, boolean enableNavigation, @Nullable BaseContactViewHolder.OnItemClickListener listener) {
        this.activity = activity;
        this.itemList = items;
        this.itemClickListener = listener;
        this.pickMode = pickMode;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.enableSelect = enableSelect;
        this.enableNavigation = enableNavigation;
    }

    /**
     * Every holder gets this adapter's pick settings when it is created, so the settings stay
     * fixed per holder and are not refreshed on rebind.
     */
    public BaseContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        return BaseContactViewHolder.createForType(
                activity,
                parent,
                viewType,
                this.pickMode,
                this.minCount,
                this.maxCount,
                this.pickLevel,
                this.enableSelect,
                this.enableNavigation);
    }

    public void bindViewHolder(BaseContactViewHolder viewHolder, int position) {
        // bind is called through the raw holder type, so an item whose class does not match the
        // holder chosen for its view type fails with a ClassCastException inside bind.
        viewHolder.bind(itemList.getItemAt(position), position);
    }

    @Override
    public int getItemCount() {
        return itemList != null ? itemList.getSize() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the data source only when stable ids are enabled on this adapter;
        // otherwise RecyclerView gets NO_ID.
        return hasStableIds() && itemList != null ? itemList.getItemId(position) : RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        // Without a data source this falls back to the base type 0, which createForType rejects.
        // That case is not reached, because getItemCount then returns 0.
        return itemList != null ? itemList.getItemType(position) : super.getItemViewType(position);
    }

    public void recycleViewHolder(BaseContactViewHolder holder) {
        // The base call runs first, then the holder drops its image load and click handler so a
        // reused view shows nothing stale.
        super.onViewRecycled(holder);
        holder.recycle();
    }

    public void addItem(PickUserItem item){
        // The data source changes on the caller's thread right away, while the redraw is queued on
        // the main looper and runs later.
        this.itemList.setUserEntry(item);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * After the swap the previous friend list is emptied in place, so a caller must not keep using
     * a list it passed in earlier. Passing the same list object again does nothing and leaves that
     * list intact, since swapItems then returns null.
     */
    public void updateItems(final List<PickFriendItem> newList) {
        final List<PickFriendItem> oldList = swapItems(newList);
        if (oldList != null) {
            oldList.clear();
        }
    }

    private List<PickFriendItem> swapItems(final List<PickFriendItem> newItems) {
        final List<PickFriendItem> old = itemList.getFriendItems();
        if (newItems == old) {// 引用相等，就可以不处理了
            return null;
        }
        itemList.setFriendItems(newItems);
        // Setting null drops the rows too, so the refresh is posted either way.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
        // Returning the old list lets updateItems clear it; thanks to the reference check above,
        // it is never the new list.
        return old;
    }


    // ------------------------------- 类型定义 ------------------------------------------

    public static class LabelViewHolder extends BaseContactViewHolder<EmptyPickItem> {

        public TextView nameView;

        /**
         * Labels are built with selection and navigation turned off, whatever the adapter's flags
         * are.
         */
        private LabelViewHolder(FragmentActivity activity, View itemView, int pickMode, int minCount, int maxCount, int pickLevel) {
            super(activity, itemView, pickMode, minCount, maxCount, pickLevel, false, false);

            nameView = (TextView) itemView.findViewById(R.id.name);
        }

        /**
         * Nothing to release, since this holder loads no image and sets no click handler.
         */
        @Override
        public void recycle() {
        }

        @Override
        public void bind(EmptyPickItem user, int position) {
            nameView.setText(user.getDisplayLabel());
        }

        public static LabelViewHolder newLabelViewHolder(FragmentActivity activity, ViewGroup parent, int pickMode, int minCount, int maxCount, int pickLevel) {
            // Inflated without attaching to parent, because RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pick_main_item_label, parent, false);
            return new LabelViewHolder(activity, view, pickMode, minCount, maxCount, pickLevel);
        }

    }

    public static class PublicAccountViewHolder extends BaseContactViewHolder<PickUserItem> {

        public ImageView avatarView;
        public TextView nameView;
        /**
         * Set only when the hosting activity implements IPickMemberListener; otherwise clicks on
         * these rows do nothing.
         */
        private IPickMemberListener pickListener;

        private PublicAccountViewHolder(FragmentActivity activity, View itemView, int pickMode, int minCount, int maxCount, int pickLevel) {
            super(activity, itemView, pickMode, minCount, maxCount, pickLevel, false, false);

            avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
            nameView = (TextView) itemView.findViewById(R.id.name);

            if (this.activity instanceof IPickMemberListener) {
                this.pickListener = (IPickMemberListener) this.activity;
            }
        }

        @Override
        public void recycle() {
            // Cancels any pending load so a late result cannot land on this view after it is
            // reused for another row.
            Glide.clear(avatarView);
            // Clearing the drawable makes the recycled row start blank.
            avatarView.setImageDrawable(null);
            setItemClickListener(null);
        }

        @Override
        public void bind(final PickUserItem user, int position) {
            Context ctx = avatarView.getContext();
            // Public accounts get a circular avatar, with the item's default drawable shown if the
            // URL does not load.
            GlideImageLoader.loadCircleImage(ctx, avatarView, ctx.getResources().getDrawable(user.getDefaultAvatarResId()), user.getAvatarUrl());

            nameView.setText(user.getDisplayLabel());

            // A new handler is made on each bind so it captures this row's item, not one from an
            // earlier binding.
            setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View view, int position, long id) {

                    String jid = user.getJid();
                    String name = user.getDisplayLabel();
                    String avatarUrl = user.getAvatarUrl();

                    // Only pick mode 1 acts on a click; in any other mode the row does nothing.
                    if (pickMode == 1 && pickListener != null) {
                        GzbIMClient.getInstance().contactModule().getPickList()
                                .add(new PickPublicAccount(new GzbId(jid).getId(), name, avatarUrl, true));
                        // completed is called straight after the single add, so one click both
                        // picks the account and ends picking.
                        pickListener.completed();
                    }
                }
            });
        }

        public static PublicAccountViewHolder newPublicAccountViewHolder(FragmentActivity activity, ViewGroup parent, int pickMode, int minCount, int maxCount, int pickLevel) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pick_main_item_base, parent, false);
            return new PublicAccountViewHolder(activity, view, pickMode, minCount, maxCount, pickLevel);
        }

    }

    public static class CategoryViewHolder extends BaseContactViewHolder<PickHeaderItem> {

        public ImageView avatarView;
        public TextView nameView;

        private CategoryViewHolder(FragmentActivity activity, View itemView, int pickMode, int minCount, int maxCount, int pickLevel) {
            super(activity, itemView, pickMode, minCount, maxCount, pickLevel, false, false);

            avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }

        @Override
        public void recycle() {
            Glide.clear(avatarView);
            avatarView.setImageDrawable(null);
            setItemClickListener(null);
        }

        @Override
        public void bind(final PickHeaderItem cate, int position) {
            final Context ctx = avatarView.getContext();
            // Categories use a square image, unlike the circular public-account avatar.
            GlideImageLoader.loadImage(ctx, avatarView, ctx.getResources().getDrawable(cate.getDefaultAvatarResId()), cate.getAvatarUrl());

            nameView.setText(cate.getDisplayLabel());

            setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View view, int pos, long id) {
                    // The static holder has no link to its adapter, so the adapter is recovered
                    // from the parent RecyclerView that onClick passes in.
                    PickMemberMainRecylerAdapter adapter = (PickMemberMainRecylerAdapter) ((RecyclerView) parent).getAdapter();
                    FragmentManager fm;
                    FragmentTransaction ft;
                    // Each known label opens its own picker page; a label matching none of the
                    // branches makes the click do nothing.
                    if (cate.getLabel().equals("label_group_tree")) {//分组
                        // The clicked position looks up the group tree in the data source, and
                        // true is passed only in this branch.
                        GzbPickGroupTreeFragment fragment = GzbPickGroupTreeFragment.newInstance(adapter.itemList.getGroupTreeAt(pos), pickMode, maxCount, pickLevel, true);
                        fm = activity.getSupportFragmentManager();
                        ft = fm.beginTransaction();
                        // replace plus addToBackStack lets Back return to this list.
                        // commitAllowingStateLoss avoids an exception when the activity state is
                        // already saved, at the cost of this transaction not being restored.
                        ft.replace(R.id.vPager, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    } else if (cate.getLabel().equals("label_group")) {//群组
                        // The last argument is the text shown when the chosen presenter loads
                        // nothing.
                        GzbPickContactFragment fragment = GzbPickContactFragment.newInstance(pickMode, maxCount, pickLevel, ctx.getString(R.string.chatrooms_empty));
                        PickChatRoomPresenter presenter = new PickChatRoomPresenter(ctx);
                        fragment.setLoadDataPresenter(presenter);

                        fm = activity.getSupportFragmentManager();
                        ft = fm.beginTransaction();
                        ft.replace(R.id.vPager, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    } else if (cate.getLabel().equals("label_cellphone")) {//手机联系人
                        GzbPickContactFragment fragment = GzbPickContactFragment.newInstance(pickMode, maxCount, pickLevel, ctx.getString(R.string.local_contact_empty));
                        PickLocalContactPresenter presenter = new PickLocalContactPresenter(ctx);
                        fragment.setLoadDataPresenter(presenter);

                        fm = activity.getSupportFragmentManager();
                        ft = fm.beginTransaction();
                        ft.replace(R.id.vPager, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    } else if (cate.getLabel().equals("label_friend")) {//好友
                        GzbPickContactFragment fragment = GzbPickContactFragment.newInstance(pickMode, maxCount, pickLevel, ctx.getString(R.string.friend_empty));

                        PickContactPresenter presenter = new PickContactPresenter(ctx);
                        fragment.setLoadDataPresenter(presenter);

                        fm = activity.getSupportFragmentManager();
                        ft = fm.beginTransaction();
                        ft.replace(R.id.vPager, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    } else if (cate.getLabel().equals("label_recent_contact")) {//最近联系人
                        GzbPickContactFragment fragment = GzbPickContactFragment.newInstance(pickMode, maxCount, pickLevel, ctx.getString(R.string.recent_contact_empty));
                        // The recent-contact presenter is the only one given minCount.
                        PickConversationPresenter presenter = new PickConversationPresenter(ctx, minCount);
                        fragment.setLoadDataPresenter(presenter);

                        fm = activity.getSupportFragmentManager();
                        ft = fm.beginTransaction();
                        ft.replace(R.id.vPager, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    } else if (cate.getLabel().equals("label_public_account")) {//公众号
                        GzbPickContactFragment fragment = GzbPickContactFragment.newInstance(pickMode, maxCount, pickLevel, ctx.getString(R.string.public_account_empty));
                        PickPublicAccountPresenter presenter = new PickPublicAccountPresenter(ctx);
                        fragment.setLoadDataPresenter(presenter);

                        fm = activity.getSupportFragmentManager();
                        ft = fm.beginTransaction();
                        ft.replace(R.id.vPager, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }
                }
            });
        }

        public static CategoryViewHolder newCategoryViewHolder(FragmentActivity activity, ViewGroup parent, int pickMode, int minCount, int maxCount, int pickLevel) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pick_main_item_base, parent, false);
            return new CategoryViewHolder(activity, view, pickMode, minCount, maxCount, pickLevel);
        }

    }

    public static class OrgContactViewHolder extends BaseContactViewHolder<PickFriendItem> {

        public ImageView avatarView;
        public TextView nameView;

        /**
         * The only holder that passes the adapter's enableSelect and enableNavigation through to
         * its base class and on to the next fragment.
         */
        private OrgContactViewHolder(FragmentActivity activity, View itemView, int pickMode, int minCount, int maxCount, int pickLevel, boolean enableSelect, boolean enableNavigation) {
            super(activity, itemView, pickMode, minCount, maxCount, pickLevel, enableSelect, enableNavigation);

            avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }

        @Override
        public void recycle() {
            Glide.clear(avatarView);
            avatarView.setImageDrawable(null);
            setItemClickListener(null);
        }

        @Override
        public void bind(final PickFriendItem orgContactMan, int position) {
            Context ctx = avatarView.getContext();
            GlideImageLoader.loadImage(ctx, avatarView, ctx.getResources().getDrawable(orgContactMan.getDefaultAvatarResId()), orgContactMan.getAvatarUrl());

            nameView.setText(orgContactMan.getDisplayLabel());

            setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View view, int position, long id) {
                    String orgID = orgContactMan.getJid();
                    String orgName = orgContactMan.getDisplayLabel();
                    String orgIconID = orgContactMan.getExtra();

                    // The row's jid is used as the organization id for the nested picker.
                    GzbPickOrgContactFragment fragment = GzbPickOrgContactFragment.newInstance(orgID, pickMode, maxCount, pickLevel, enableSelect, enableNavigation);
                    FragmentManager fm = activity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.vPager, fragment);
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                    // Runs the commit at once instead of on a later main-thread pass, which the
                    // category branches do not do.
                    activity.getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        public static OrgContactViewHolder newOrgContactViewHolder(FragmentActivity activity, ViewGroup parent, int pickMode, int minCount, int maxCount, int pickLevel, boolean enableSelect, boolean enableNavigation) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pick_main_item_base, parent, false);
            return new OrgContactViewHolder(activity, view, pickMode, minCount, maxCount, pickLevel, enableSelect, enableNavigation);
        }

    }

    public static abstract class BaseContactViewHolder<CONTACT_MAN extends PickItem> extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Null means the row has no click handler; it is set only through setItemClickListener.
         */
        private BaseContactViewHolder.OnItemClickListener itemClickListener;
        protected FragmentActivity activity;

        protected int pickMode = 2;
        protected int minCount = 1;
        protected int maxCount = Integer.MAX_VALUE;
        protected int pickLevel = -1;
        protected boolean enableSelect = false;
        protected boolean enableNavigation = false;

        protected BaseContactViewHolder(FragmentActivity activity, View itemView, int pickMode, int minCount, int maxCount, int pickLevel, boolean enableSelect, boolean enableNavigation) {
            super(itemView);
            this.activity = activity;
            this.pickMode = pickMode;
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.pickLevel = pickLevel;
            this.enableSelect = enableSelect;
            this.enableNavigation = enableNavigation;
        }

        /**
         * Final, so every subclass routes clicks through the one stored listener.
         */
        @Override
        public final void onClick(View v) {
            if (itemClickListener != null) {
                // The adapter position is passed as both position and id, widened to long. The
                // parent is the RecyclerView that holds this row.
                itemClickListener.onItemClick((ViewGroup) v.getParent(), v, getAdapterPosition(), getAdapterPosition());
            }
        }

        /**
         * The holder itself is the view's click listener only while a listener is stored; passing
         * null removes it, as recycle does.
         */
        public final void setItemClickListener(BaseContactViewHolder.OnItemClickListener listener) {
            if (listener != null) {
                itemView.setOnClickListener(this);
            } else {
                itemView.setOnClickListener(null);
            }
            this.itemClickListener = listener;
        }

        public abstract void recycle();

        public abstract void bind(CONTACT_MAN user, int position);

        public static final BaseContactViewHolder createForType(FragmentActivity activity, ViewGroup parent, int viewType, int pickMode, int minCount, int maxCount, int pickLevel, boolean enableSelect, boolean enableNavigation) {
            // View types 2, 1, 4 and 8 map to the organization, category, label and public-account
            // holders, so PickDataSource.getItemType must return one of these.
            switch (viewType) {
                case 2:
                    return OrgContactViewHolder.newOrgContactViewHolder(activity, parent, pickMode, minCount, maxCount, pickLevel, enableSelect, enableNavigation);
                case 1:
                    return CategoryViewHolder.newCategoryViewHolder(activity, parent, pickMode, minCount, maxCount, pickLevel);
                case 4:
                    return LabelViewHolder.newLabelViewHolder(activity, parent, pickMode, minCount, maxCount, pickLevel);
                case 8:
                    return PublicAccountViewHolder.newPublicAccountViewHolder(activity, parent, pickMode, minCount, maxCount, pickLevel);
                // Any other value throws, so an unexpected type fails when the row is created.
                default:
                    throw new IllegalArgumentException("no BaseContactMan.TYPE_***  == " + viewType);
            }
        }

        /**
         * id receives the same adapter position as position, not the data source's item id.
         */
        public interface OnItemClickListener {
            void onItemClick(ViewGroup parent, View view, int position, long id);
        }

    }

}
