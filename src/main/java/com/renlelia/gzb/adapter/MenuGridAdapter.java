/*
 * Feeds a grid of chat extension menu entries, with each cell showing an icon and a name from a
 * GzbExtMenuPagerView.MenuItem. Glide fetches the icon from the item's URL after rewriting it to
 * the client's server domain and adding a middle-size thumbnail parameter and a download token,
 * with the item's own icon drawable as placeholder. Like the emoji grid, it implements the
 * item-height hook: the grid reports a row height and the adapter resizes its cells to it.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.renlelia.gzb.view.GzbFixedRowHeightGridView;
import com.renlelia.gzb.view.chat.ext.GzbExtMenuPagerView;

import java.util.List;

public class MenuGridAdapter extends ArrayAdapter<GzbExtMenuPagerView.MenuItem> implements GzbFixedRowHeightGridView.ISetItemHeightAbleListAdapter{

    /**
     * Zero means no height has been reported yet, so cells stay MATCH_PARENT.
     */
    private int itemHeight = 0;
    private AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

    public MenuGridAdapter(Context context, int resource, List<GzbExtMenuPagerView.MenuItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.gzb_chat_menu_item, null);
            convertView.setLayoutParams(layoutParams);
        }

        // Runs before binding on every call, so a recycled cell inflated before setItemHeight
        // still picks up the new height.
        if (itemHeight > 0 && convertView.getLayoutParams().height != itemHeight) {
            convertView.setLayoutParams(layoutParams);
        }

        GzbExtMenuPagerView.MenuItem item = getItem(position);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        TextView textView = (TextView) convertView.findViewById(R.id.text);

        String url = item.getIconUrl();
        // Stays null when the item has no icon URL, and the null is still handed to Glide, so that
        // request has no URL to fetch.
        com.bumptech.glide.load.model.GlideUrl targetGlideUrl = null;
        if (!TextUtils.isEmpty(url)) {
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            StringBuilder stringBuilder = new StringBuilder(url);

            targetGlideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(stringBuilder.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", GzbIMClient.getInstance().getDownloadToken(convertView.getContext()))
                    .build();
        }
        // Integer.MIN_VALUE: original size; item icon is the fallback
        Glide.with(convertView.getContext()).load(targetGlideUrl)
                .asBitmap()
                .dontAnimate()
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .placeholder(item.getIcon())
                .into(imageView);
        textView.setText(item.getName());

        return convertView;
    }

    @Override
    public void setItemHeight(int height) {
        // Only a changed height rebuilds the params and asks the grid to rebind; reporting the
        // same height again is a no-op.
        if (height != itemHeight) {
            itemHeight = height;
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
            notifyDataSetChanged();
        }
    }
}
