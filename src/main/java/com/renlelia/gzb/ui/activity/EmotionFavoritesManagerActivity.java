/*
 * Shows the user's favorite emotions in a four-column grid and lets them tick items and delete the
 * ticked ones on the server. onCreate creates the two lists before building the toolbar, bottom
 * bar and grid, because all three read them. The list fetch runs on a background executor and is
 * applied on the main thread. It runs on every onResume and whenever the content observer reports
 * a change to the favorites table. Ticking a checkbox updates mIsCheckeds, which the adapter holds
 * by reference. Each change then animates the count badge in the toolbar and the bottom delete bar
 * in or out.
 */
package com.renlelia.gzb.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.dba.emotion.EmotionFavoritesTable;
import com.syvitec.sdk.emoji.EmotionFavoriteItem;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.exception.PacketTimeoutException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.view.GzbBottomView;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;

public class EmotionFavoritesManagerActivity extends BaseActivity implements ForceLoadContentObserver.IObserver {

    private static final String TAG = EmotionFavoritesManagerActivity.class.getSimpleName();
    /**
     * Column count for the GridLayoutManager, so each row of the grid holds four emotions.
     */
    private static final int SPAN_COUNT = 4;

    private ForceLoadContentObserver mContentObserver;
    private RecyclerView mList;
    private EmotionFavoritesManagerAdapter mAdapter;
    private View mBottomViewContainer;
    private View mFileManagerBottom;
    private TextView mSelectedCountText;
    private View mFileSelectLayout;
    /**
     * Selected items, in the order they were ticked. The adapter keeps this same list object, so
     * adds and removes made here show up in its contains checks on the next bind.
     */
    private List<EmotionFavoriteItem> mIsCheckeds;
    /**
     * Replaced by the freshly fetched list on each load rather than updated in place.
     */
    private List<EmotionFavoriteItem> mItemDatas;
    private GzbExtToolBar mGzbToolBar;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, EmotionFavoritesManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initToolBar() {
        mGzbToolBar = (GzbExtToolBar) ViewUtils.findView(this, R.id.tool_bar);
        mGzbToolBar.setTitle(R.string.emotion_manager);
        mGzbToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The right-hand toolbar view holds the selected-count badge. Tapping the badge clears the
        // whole selection.
        View chooseLayout = mGzbToolBar.inflateRightView(R.layout.layout_title_file_choose);
        mFileSelectLayout = ViewUtils.findChildView(chooseLayout, R.id.file_choose_layout);
        mSelectedCountText = (TextView) ViewUtils.findChildView(chooseLayout, R.id.txt_choose_count);
        mFileSelectLayout.setVisibility(View.GONE);
        mFileSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAllCheckeds();
            }
        });
        // This reads mIsCheckeds, so onCreate must create the list before it calls initToolBar, or
        // this line throws a NullPointerException.
        mFileSelectLayout.setVisibility(mIsCheckeds.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void initViews() {
        RecyclerView list = (RecyclerView) ViewUtils.findView(this, R.id.list);
        setUpList(list);

        GzbBottomView bottomView = (GzbBottomView) ViewUtils.findView(this, R.id.file_manager_bottom);
        setupBottomView(bottomView);
    }

    private void setupBottomView(GzbBottomView bottomView) {
        mBottomViewContainer = ViewUtils.findView(this, R.id.container);
        bottomView.setBottomItems(getManagerItems());
        // Delete is always enabled here. The user reaches it only while the bottom container is
        // visible, which means at least one item is selected.
        setDeleteBtnEnable(bottomView, true);
        bottomView.setOnBottomViewClickListener(new GzbBottomView.onBottomViewClickListener() {
            @Override
            public void onBottonViewClick(GzbBottomView.BottomViewItem item, int position, View view) {
                switch (position) {
                    case R.id.file_manager_txt_file_delete:
                        // The dialog is not cancelable, so the user has to pick delete or cancel.
                        // Only the positive button starts deleteAllCheckeds.
                        new MaterialDialog.Builder(view.getContext())
                                .theme(Theme.LIGHT)
                                .positiveText(R.string.delete)
                                .negativeText(R.string.cancel)
                                .content(R.string.emotion_delete_confirm)
                                .cancelable(false)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        deleteAllCheckeds();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                    }
                                })
                                .show();
                        break;

                    default:
                        break;
                }
            }
        });
        // Starts hidden when nothing is selected. The animators later compare against this
        // visibility to decide whether to run.
        mBottomViewContainer.setVisibility(mIsCheckeds.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private List<GzbBottomView.BottomViewItem> getManagerItems() {
        List<GzbBottomView.BottomViewItem> items = new ArrayList<>();
        items.add(new GzbBottomView.BottomViewItem(R.id.file_manager_txt_file_delete, R.string.delete, R.color.gray_c4c4c4, R.drawable.btn_del_n));
        return items;
    }

    public void setForwardBtnEnable(GzbBottomView bottomView, boolean enable) {
        bottomView.setItemEnabled(R.id.file_manager_txt_file_forward, enable);
        bottomView.setItemTextColor(R.id.file_manager_txt_file_forward,
                enable ? R.color.blue_0074ff : R.color.gray_c4c4c4);
        if (enable) {
            bottomView.setItemDrawable(R.id.file_manager_txt_file_forward, R.drawable.btn_resend_n);
        } else {
            bottomView.setItemDrawable(R.id.file_manager_txt_file_forward, R.drawable.btn_resend_d);
        }
    }

    public void setDeleteBtnEnable(GzbBottomView bottomView, boolean enable) {
        bottomView.setItemEnabled(R.id.file_manager_txt_file_delete, enable);
        bottomView.setItemTextColor(R.id.file_manager_txt_file_delete,
                enable ? R.color.red_ff0000 : R.color.gray_c4c4c4);
        if (enable) {
            bottomView.setItemDrawable(R.id.file_manager_txt_file_delete, R.drawable.btn_del_n);
        } else {
            bottomView.setItemDrawable(R.id.file_manager_txt_file_delete, R.drawable.btn_del_d);
        }
    }

    private void setUpList(RecyclerView list) {
        mList = list;
        // Four columns via SPAN_COUNT. setHasFixedSize tells RecyclerView that content changes do
        // not resize the list itself.
        list.setLayoutManager(new GridLayoutManager(list.getContext(), SPAN_COUNT));
        list.setHasFixedSize(true);
        mAdapter = new EmotionFavoritesManagerAdapter(this);
        list.setAdapter(mAdapter);
        // The first call passes the still-empty lists, so the grid is empty until
        // loadEmotionFavorites delivers data.
        mAdapter.changeAll(mItemDatas, mIsCheckeds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emotion_favorites_managger);

        // Both lists must exist before initToolBar, initViews and setUpList, which read them.
        mItemDatas = new LinkedList<>();
        mIsCheckeds = new LinkedList<>();

        initToolBar();
        initViews();

        // Only the favorites table URI is watched. Any change to it reaches onChange, which
        // reloads the grid.
        List<Uri> uriList = new ArrayList<>(7);
        uriList.add(EmotionFavoritesTable.CONTENT_URI);
        mContentObserver = new ForceLoadContentObserver(this, this, uriList);
        mContentObserver.registerObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the screen was in the background.
        loadEmotionFavorites();
    }

    private void loadEmotionFavorites() {
        // The fetch runs off the main thread. Only the posted Runnable touches fields and views,
        // since views must be changed on the main looper.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final List<EmotionFavoriteItem> favoritesByPosition = GzbIMClient.getInstance().emojiModule().getEmotionFavorites();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mItemDatas = favoritesByPosition;
                        // The title shows the count after the base string; for 12 favorites it
                        // reads the emotion_manager text followed by "(12)".
                        mGzbToolBar.setTitle(new StringBuilder(getString(R.string.emotion_manager)).append('(').append(favoritesByPosition.size()).append(')'));
                        // The current selection list is passed back unchanged. Items that are
                        // still selected show as checked again through the contains check when
                        // they are bound.
                        mAdapter.changeAll(mItemDatas, mIsCheckeds);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerObserver in onCreate, so the observer stops calling onChange after
        // the activity is destroyed.
        mContentObserver.unregisterObserver();
    }

    // 数据checkbox object
    private void onCheckedChanged(EmotionFavoriteItem object, boolean checked) {
        // Called from a checkbox listener. After the selection changes, both the toolbar badge and
        // the bottom bar get the new size, which decides whether each animates in or out.
        if (checked) {
            mIsCheckeds.add(object);
        } else {
            mIsCheckeds.remove(object);
        }
        int size = mIsCheckeds.size();
        doFileChooseLayoutAnimator(size);
        doBottomViewContainerAnimater(size);
    }

    private void deleteAllCheckeds() {
        // With no connection, a toast is shown and the selection is left untouched, so the user
        // can retry.
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToast(this, R.string.network_wrong, Toast.LENGTH_SHORT);
            return;
        }
        List<String> fileIds = new ArrayList<>();
        // Sends file ids in selection order; an empty selection would send an empty list.
        for (EmotionFavoriteItem item : mIsCheckeds) {
            fileIds.add(item.getFileId());
        }
        GzbIMClient.getInstance().emojiModule().removeEmotionFromFavorites(fileIds, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is cleared on the UI thread because it updates the adapter
                        // and starts animators. The grid itself is not refetched here; it reloads
                        // through onChange or onResume.
                        cancelAllCheckeds();
                    }
                });

                ToastUtils.showToast(EmotionFavoritesManagerActivity.this, R.string.do_succ, Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(PacketException e) {
                // A timeout gets its own weak-network message; every other PacketException gets
                // the generic failure text.
                if (e instanceof PacketTimeoutException) {
                    ToastUtils.showToast(EmotionFavoritesManagerActivity.this, R.string.weak_network, Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.showToast(EmotionFavoritesManagerActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void cancelAllCheckeds() {
        // Clearing the shared list and rebinding unchecks every visible checkbox. The size passed
        // on is then 0, which hides the badge and the bottom bar.
        mIsCheckeds.clear();
        mAdapter.changeAll(mItemDatas, mIsCheckeds);
        int size = mIsCheckeds.size();
        doFileChooseLayoutAnimator(size);
        doBottomViewContainerAnimater(size);
    }

    private void doBottomViewContainerAnimater(int size) {
        final View view = mBottomViewContainer;
        boolean isVisible = size > 0;
        // The fade runs only when the visibility must change. For example, going from 1 to 2
        // selected finds the view VISIBLE with isVisible true and returns at once.
        if (view.getVisibility() == View.GONE && !isVisible) {
            return;
        } else if (view.getVisibility() == View.VISIBLE && isVisible) {
            return;
        }
        ObjectAnimator objectAnimator = null;
        if (isVisible) {
            objectAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
        } else {
            objectAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);
        }
        // The fade lasts 500 ms: alpha goes 0 to 1 when showing and 1 to 0 when hiding.
        objectAnimator.setDuration(500);
        final boolean isVisible_b = isVisible;
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (isVisible_b) {
                    // The view is made VISIBLE at the start, so the fade-in can be seen.
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isVisible_b) {
                    // The view becomes GONE only after the fade-out ends, so it stays in the
                    // layout while it fades.
                    view.setVisibility(View.GONE);
                }
            }
        });
        objectAnimator.start();
    }

    private void doFileChooseLayoutAnimator(int size) {
        // The count text updates before the early returns, so it stays current even when the badge
        // is already shown and no animation runs.
        mSelectedCountText.setText(String.valueOf(size));

        final View view = mFileSelectLayout;
        boolean isVisible = size > 0;
        if (view.getVisibility() == View.GONE && !isVisible) {
            return;
        } else if (view.getVisibility() == View.VISIBLE && isVisible) {
            return;
        }

        ObjectAnimator objectAnimator = null;
        if (isVisible) {
            // The badge slides between 500 pixels below its place and its resting position over
            // 500 ms. Visibility is switched at the start or end, as in the bottom-bar fade.
            objectAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 500, 0);
        } else {
            objectAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 500);
        }
        objectAnimator.setDuration(500);
        final boolean isVisible_b = isVisible;
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (isVisible_b) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isVisible_b) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        objectAnimator.start();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Invoked by ForceLoadContentObserver for the favorites table URI, whatever the
        // self-change flag or URI.
        loadEmotionFavorites();
    }

    private static class EmotionFavoritesManagerAdapter extends
            RecyclerView.Adapter<EmotionFavoritesManagerAdapter.BaseViewHolder> {

        EmotionFavoritesManagerActivity mActivity;
        /**
         * Starts as an empty list so getItemCount works before the first changeAll.
         */
        private List<? extends Object> mItemDatas = new LinkedList<Object>();
        private List<? extends Object> mCheckeds = new LinkedList<Object>();

        public EmotionFavoritesManagerAdapter(EmotionFavoritesManagerActivity activity) {
            super();
            // Stable ids come from getItemId, which returns the row id of each favorite. This lets
            // RecyclerView match views to rows across notifyDataSetChanged.
            setHasStableIds(true);
            mActivity = activity;
        }

        @Override
        public int getItemCount() {
            return mItemDatas.size();
        }

        public Object getItem(int position) {
            return mItemDatas.get(position);
        }

        @Override
        public void onViewRecycled(BaseViewHolder holder) {
            super.onViewRecycled(holder);
            holder.onViewRecycled(this);
        }

        /**
         * Holders are used as raw BaseViewHolder and items are passed as Object, so the generic
         * bind call is unchecked.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Object item = getItem(position);
            holder.onBindViewHolder(item, position, this);
        }

        @Override
        public long getItemId(int position) {
            Object item = getItem(position);
            // The -100 start value is always replaced: favorites give their row id, and anything
            // else falls back to the adapter default.
            long itemId = -100;
            if (item instanceof EmotionFavoriteItem) {
                EmotionFavoriteItem list = (EmotionFavoriteItem) item;
                itemId = list.getRowId();
            } else {
                itemId = super.getItemId(position);
            }
            return itemId;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // Favorites get view type 11, and 11 is the only type onCreateViewHolder builds a
            // holder for. The loaded list holds only EmotionFavoriteItem objects.
            int viewType = 99;
            if (item instanceof EmotionFavoriteItem) {
                viewType = 11;
            }
            return viewType;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case 11:
                    holder = EmotionFavoriteItemViewHolder.create(parent);
                    break;
            }
            return holder;
        }

        public void changeAll(List<? extends Object> datas, @NonNull List<? extends Object> checkeds) {
            // A non-empty list is adopted by reference. A null or empty one instead empties the
            // list object the adapter already holds, so the count drops to zero.
            if (datas != null && !datas.isEmpty()) {
                mItemDatas = datas;
            } else {
                mItemDatas.clear();
            }
            // Keeps the caller's selection list itself, not a copy, so later ticks are visible to
            // bind-time contains checks.
            mCheckeds = checkeds;
            notifyDataSetChanged();
        }

        public static class EmotionFavoriteItemViewHolder extends BaseViewHolder<EmotionFavoriteItem> {
            private ImageView mPic;
            private CheckBox mCheckbox;

            private EmotionFavoriteItemViewHolder(View view) {
                super(view);
                mPic = (ImageView) ViewUtils.findChildView(itemView, R.id.pic);
                mCheckbox = (CheckBox) ViewUtils.findChildView(itemView, R.id.check_box);
            }

            static EmotionFavoriteItemViewHolder create(ViewGroup viewGroup) {
                final View displayView = ViewUtils.inflate(viewGroup.getContext(), R.layout.list_item_emotion_favorite_item, viewGroup, false);
                return new EmotionFavoriteItemViewHolder(displayView);
            }

            @Override
            protected void onViewRecycled(EmotionFavoritesManagerAdapter adapter) {
                // Cancels any pending image load and drops the listener, so a recycled view
                // neither receives the old image nor reports ticks for its old item.
                Glide.clear(mPic);
                mCheckbox.setOnCheckedChangeListener(null);
            }

            @Override
            protected void onBindViewHolder(final EmotionFavoriteItem item, int position, final EmotionFavoritesManagerAdapter outerAdapter) {
                Context context = itemView.getContext();

                // The download token is sent as the token query parameter; String.valueOf turns a
                // null token into the text "null".
                String at = GzbIMClient.getInstance().getDownloadToken(context);
                // The stored download URL gets its domain rewritten through the server address
                // before it is requested.
                String downUrl = GzbIMClient.mServerAddr.replaceUrlDomain(item.getDownloadURL());
                GlideUrl glideUrl = new GlideUrlNoCacheToken.Builder()
                        .url(downUrl)
                        .appendQueryParameter("token", String.valueOf(at))
                        .build();

                // The same default image serves as placeholder and error image. SOURCE disk
                // caching stores the original download, not the center-cropped result.
                Glide.with(context)
                        .load(glideUrl)
                        .placeholder(R.drawable.gzb_default_image)
                        .error(R.drawable.gzb_default_image)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop()
                        .into(mPic);

                // Clearing the listener before binding keeps this setChecked from firing the previous
                // item's listener. Without that, binding a reused view could add or remove the
                // wrong item in the activity's selection.
                mCheckbox.setOnCheckedChangeListener(null);
                // The checkbox state comes from whether the shared selection list contains this
                // item, so it is right after scrolling or a reload.
                mCheckbox.setChecked(outerAdapter.mCheckeds.contains(item));
                mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (outerAdapter.mActivity != null) {
                            // Passes the bound item, captured as final, so the tick always applies
                            // to the item this view showed when the listener was set.
                            outerAdapter.mActivity.onCheckedChanged(item, isChecked);
                        }
                    }
                });
            }

        }

        /**
         * Lets the adapter bind and recycle without knowing the concrete holder. Each subclass is
         * typed by the item it shows.
         */
        public static abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
            protected BaseViewHolder(View view) {
                super(view);
            }

            protected abstract void onViewRecycled(EmotionFavoritesManagerAdapter outerAdapter);

            protected abstract void onBindViewHolder(T data, int position, EmotionFavoritesManagerAdapter outerAdapter);

        }

    }
}
