/*
 * Keeps an ordered list of avatar entries and draws each one as a circular image in a list widget,
 * animating whichever rows changed last. The setAvatars, addAvatar and removeAvatar methods change
 * the list and record in lastAnimatedPosition where the change happened. getView then reads that
 * field to choose a fade-in or a slide animation for the affected rows. Clicks on an avatar are
 * forwarded to the optional listener with the row position.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 头像列表数据适配器
 */
public class AvatarGalleryAdapter extends BaseAdapter {
    private static final String TAG = AvatarGalleryAdapter.class.getSimpleName();

    public interface IOnItemClickedListener {
        void onItemClicked(View selectedView, int position);
    }

    public static class GalleryViewHolder {
        ImageView avatarView;
    }

    /**
     * Two items are equal when their userId values are equal, so list lookups in addAvatar and
     * removeAvatar match by user id only and ignore the name, extra info and avatar URL.
     */
    public static class AvatarItem {
        private String userId;
        @SuppressWarnings("unused")
        private String displayName;
        @SuppressWarnings("unused")
        private String extraInfo;
        private String avatarUrl;

        public AvatarItem() {
        }

        public AvatarItem(String userId) {
            this.userId = userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AvatarItem that = (AvatarItem) o;

            return userId.equals(that.userId);

        }

        @Override
        public int hashCode() {
            return userId.hashCode();
        }
    }


    /**
     * The adapter holds this list directly rather than a copy, so setAvatars adopts the caller's
     * list object.
     */
    private List<AvatarItem> avatars = new ArrayList<>();
    private IOnItemClickedListener listener = null;
    /**
     * The row index at which slide animations start, or -1 to fade in only the last row; for
     * example, it becomes -1 when setAvatars receives an empty list (size 0 minus 1).
     */
    private int lastAnimatedPosition = -1;
    private Context context;

    public AvatarGalleryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Whatever list was held before is emptied after the swap, so a list passed in earlier stops
     * holding its items once a different list replaces it.
     */
    public void setAvatars(List<AvatarItem> avatars) {
        List<AvatarItem> oldAvatars = swapAvatars(avatars);
        if (oldAvatars != null) {
            oldAvatars.clear();
        }
    }

    /**
     * Passing the list already held returns null, which makes setAvatars skip both the clear and
     * the refresh; a null argument is replaced by a new empty list.
     */
    private List<AvatarItem> swapAvatars(List<AvatarItem> avatars) {
        if (avatars == this.avatars) {
            return null;
        }

        List<AvatarItem> currAvatars = this.avatars;
        this.avatars = avatars != null ? avatars : new ArrayList<AvatarItem>();
        if (this.avatars != null) {
            // For example, a new list of 4 items sets this to 3, so only the last row slides in.
            lastAnimatedPosition = this.avatars.size() - 1;
            // The refresh is posted to the main looper, so setAvatars may be called from any
            // thread, and the list redraws on a later pass of the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        return currAvatars;
    }

    public void addAvatar(AvatarItem avatarItem) {
        if (avatarItem == null) {
            return;
        }

        // A second item with a userId already in the list is ignored and triggers no refresh.
        if (avatars.indexOf(avatarItem) == -1) {
            avatars.add(avatarItem);
            lastAnimatedPosition = avatars.size() - 1;
            notifyDataSetChanged();
        }
    }

    public void removeAvatar(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // A placeholder item is enough for indexOf because equality depends only on userId.
        AvatarItem temp = new AvatarItem(userId);
        int index = avatars.indexOf(temp);
        if (index != -1) {
            avatars.remove(index);
            // After removing index 1 from 4 items, rows 1 and 2 slide into their new places.
            lastAnimatedPosition = index;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return avatars == null ? 0 : avatars.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View root;
        final GalleryViewHolder viewHolder;
        // A recycled row already carries its holder in the view tag, so the image view is not
        // looked up again.
        if (convertView == null) {
            viewHolder = new GalleryViewHolder();
            root = LayoutInflater.from(context).inflate(R.layout.gallery_image_item, null);
            viewHolder.avatarView = (ImageView)root.findViewById(R.id.img);
            root.setTag(viewHolder);
        } else {
            root = convertView;
            viewHolder = (GalleryViewHolder) root.getTag();
        }

        if (lastAnimatedPosition == -1) {
            if (position == getCount() - 1) {
                Animation animation = createFadeInAnimation();
                root.startAnimation(animation);
            }
        } else {
            if (position >= lastAnimatedPosition) {
                // The slide starts one avatar width to the right, measured from the image view's
                // layout params in pixels, and ends in place.
                int width = viewHolder.avatarView.getLayoutParams().width;
                Animation animation = createSlideAnimation(width);
                root.startAnimation(animation);
            }
        }

        if (position < getCount()) {
            AvatarItem avatarItem = avatars.get(position);
            String uniqueId = avatarItem.avatarUrl;
            GzbAvatarUtils.setCircleAvatar(context, viewHolder.avatarView, GzbAvatarUtils.getDefaultUserCircleDrawable(context), uniqueId);

            // A new listener is set on each bind so that a recycled view reports its current
            // position rather than the one it was first built for.
            viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(v, position);
                    }
                }
            });
        }

        return root;
    }

    /**
     * The alpha fade lasts 200 ms and the slide lasts 300 ms; both use one shared
     * accelerate-decelerate interpolator because the set is built with true.
     */
    public AnimationSet createFadeInAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        Animation scaleAnimation = new AlphaAnimation(0, 1);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);
        // RELATIVE_TO_SELF with 30.0f starts the view thirty of its own widths to the right.
        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 30.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(300);
        animationSet.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
        animationSet.addAnimation(translateAnimation);

        return animationSet;
    }

    /**
     * fromX is an absolute offset in pixels, unlike the relative offset the fade-in uses.
     */
    public AnimationSet createSlideAnimation(float fromX) {
        AnimationSet animationSet = new AnimationSet(true);
        Animation translateAnimation = new TranslateAnimation(fromX, 0, 0, 0);
        translateAnimation.setDuration(300);
        animationSet.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
        animationSet.addAnimation(translateAnimation);

        return animationSet;
    }

}
