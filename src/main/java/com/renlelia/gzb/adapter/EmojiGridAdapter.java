/*
 * Feeds a grid of emoticons, filling each cell's iv_expression image from one of several sources
 * and hiding the tv_name label. The cell layout depends on the adapter's type: BIG_EXPRESSION uses
 * the big-expression row, and every other type uses the normal row. A delete key is recognized by
 * its code, a nonzero icon is a drawable resource, an http or https path is fetched with a
 * download token, and any other path is read as a local file. The owning grid calls setItemHeight
 * with the row height it wants, and the adapter rebuilds its shared layout params and redraws so
 * each cell is resized to match.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.model.chat.emojicon.GzbEmojicon;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.view.GzbFixedRowHeightGridView;

import java.io.File;
import java.util.List;

public class EmojiGridAdapter extends ArrayAdapter<GzbEmojicon> implements GzbFixedRowHeightGridView.ISetItemHeightAbleListAdapter {

    /**
     * Fixed at construction and read only when a new cell is inflated, so every cell of one
     * adapter uses the same layout.
     */
    private GzbEmojicon.Type type;
    /**
     * Zero until the grid reports a height; while it is zero, cells keep MATCH_PARENT height and
     * the resize check in getView is skipped.
     */
    private int itemHeight;
    /**
     * One instance is shared by every cell created or resized; setItemHeight replaces it rather
     * than changing it in place.
     */
    private AbsListView.LayoutParams layoutParams;

    public EmojiGridAdapter(Context context, int textViewResourceId, List<GzbEmojicon> objects, GzbEmojicon.Type emojicontype) {
        super(context, textViewResourceId, objects);
        type = emojicontype;
        itemHeight = 0;
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated cells get a layout chosen and the current shared params here;
        // recycled cells keep their layout and are resized further down if needed.
        if (convertView == null) {
            if (type == GzbEmojicon.Type.BIG_EXPRESSION) {
                convertView = View.inflate(getContext(), R.layout.gzb_row_big_expression, null);
                convertView.setTag("R.layout.gzb_row_big_expression");
            } else {
                convertView = View.inflate(getContext(), R.layout.gzb_row_expression, null);
                convertView.setTag("R.layout.gzb_row_expression");
            }
            convertView.setLayoutParams(layoutParams);
        }

        // Both layouts are read through the same ids; tvName is null-checked because a layout may
        // lack it, while iv_expression is assumed present.
        final ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);

        GzbEmojicon emojicon = getItem(position);
        if (tvName != null) {
            tvName.setVisibility(View.GONE);
        }

        // The delete key is matched by its code before any icon lookup, so it shows the bundled
        // delete image whatever its icon fields hold.
        if ("em_delete_delete_expression".equals(emojicon.getCode())) { // 删除键
            iconImageView.setImageResource(R.drawable.gzb_delete_expression);
        } else {
            // A nonzero resource id takes precedence over any path.
            if (emojicon.getIcon() != 0) { // 资源表情
                iconImageView.setImageResource(emojicon.getIcon());
            } else if (!emojicon.getIconPath().isEmpty()) {
                // A remote path is detected by its scheme alone; the request URL is built from the
                // big icon path with its domain replaced by the client's server address, and the
                // download token is appended as the token query parameter.
                if (emojicon.getIconPath().startsWith("http://") || emojicon.getIconPath().startsWith("https://")) {
                    String downloadToken = GzbIMClient.getInstance().getDownloadToken(iconImageView.getContext());
                    String url = GzbIMClient.mServerAddr.replaceUrlDomain(emojicon.getBigIconPath());
                    com.bumptech.glide.load.model.GlideUrl targetGlideUrl = new GlideUrlNoCacheToken.Builder().url(url).appendQueryParameter("token", String.valueOf(downloadToken)).build();
                    // Integer.MIN_VALUE: 原始尺寸
                    Glide.with(iconImageView.getContext()).load(targetGlideUrl)
                            .placeholder(R.drawable.gzb_default_image)
                            .error(R.drawable.gzb_default_image)
                            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .fitCenter()
                            .into(iconImageView);
                } else {
                    File file = new File(emojicon.getIconPath());
                    // Only the first and last positions set the file directly on this thread
                    // through setImageURI, falling back to the default expression image when the
                    // file is gone; every other position goes through Glide.
                    if (position == 0 || position == getCount() - 1) {
                        if (file.exists()) {
                            iconImageView.setImageURI(Uri.parse(emojicon.getIconPath()));
                        } else {
                            iconImageView.setImageResource(R.drawable.gzb_default_expression);
                        }
                    } else {
                        // Middle positions load through Glide with both memory and disk caching
                        // off, so the file is read again on each bind; the placeholder shows until
                        // the image arrives, and a GlideImageLoader.LoggingListener is attached to
                        // the request.
                        if (file.exists()) {
                            Glide.with(getContext()).load(file)
                                    .crossFade()
                                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .placeholder(R.drawable.gzb_default_expression)
                                    .listener(new GlideImageLoader.LoggingListener())
                                    .into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(iconImageView) {
                                        // These overrides only delegate to the superclass, so the
                                        // target behaves as a plain GlideDrawableImageViewTarget.
                                        @Override
                                        public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                                            super.onResourceReady(resource, glideAnimation);
                                        }

                                        @Override
                                        protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
                                            super.setResource(resource);
                                        }

                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                        }

                                        @Override
                                        public void onStop() {
                                            super.onStop();
                                        }
                                    });
                        }
                    }
                }
            }
        }

        // Resizes a cell whose height differs from the reported one. For example, a cell inflated
        // with MATCH_PARENT (-1) before setItemHeight(120) gets the 120-pixel params on its next
        // bind.
        if (itemHeight > 0 && convertView.getLayoutParams().height != itemHeight) {
            convertView.setLayoutParams(layoutParams);
        }

        return convertView;
    }

    /**
     * Cancels any pending Glide request on the cell's image view and clears it; views without
     * iv_expression are ignored.
     */
    public void clearImage(View view) {
        ImageView iconImageView = (ImageView) view.findViewById(R.id.iv_expression);
        if (iconImageView != null) {
            Glide.clear(iconImageView);
        }
    }

    @Override
    public void setItemHeight(int height) {
        // Repeating the same height does nothing. A new height swaps in fresh params, and
        // notifyDataSetChanged makes the grid rebind its cells, which is where the resize in
        // getView takes effect.
        if (height != itemHeight) {
            itemHeight = height;
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
            notifyDataSetChanged();
        }
    }

}
