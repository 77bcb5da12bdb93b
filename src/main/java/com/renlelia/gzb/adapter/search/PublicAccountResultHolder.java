/*
 * Shows a public account in a search result row with its circle avatar and name, and makes both
 * the row and the avatar open a chat with the account. bind reads the account once from the result
 * and hands it to three helpers for the avatar, the name and the clicks. unbind cancels the avatar
 * load and clears the texts and the row listener, so a recycled row keeps nothing of the last
 * account.
 */
package com.renlelia.gzb.adapter.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.PublicAccountSearchEngine;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.operation.StartActivityUtils;

/**
 * 公众号搜索结果Holder
 */
public class PublicAccountResultHolder extends SearchViewHolder<PublicAccountSearchEngine.PublicAccountSearchResult> {

    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;

    protected PublicAccountResultHolder(View itemView) {
        super(itemView);

        iconView = (ImageView) ViewUtils.findView(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findView(itemView, android.R.id.title);
        subTitleView = (TextView) ViewUtils.findView(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findView(itemView, R.id.description_text); // 描述
    }

    public static PublicAccountResultHolder create(ViewGroup parent) {
        final View view = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_result, parent, false);
        return new PublicAccountResultHolder(view);
    }

    @Override
    public void unbind(SearchResultAdapter adapter) {
        GlideImageLoader.clear(iconView);
        titleView.setText(null);
        subTitleView.setText(null);
        descriptionView.setText(null);
        itemView.setOnClickListener(null);
    }

    @Override
    public void bind(final PublicAccountSearchEngine.PublicAccountSearchResult item, int pos, final SearchResultAdapter adapter) {

        final Context context = itemView.getContext();

        // The result's source is read once, and the same account object reaches every helper and
        // both click closures.
        final PublicAccount account = item.getSource();

        loadAvatar(context, account);  //icon

        loadName(context, account);   // title

        bindClickListeners(context, account);
    }

    private void loadAvatar(Context context, PublicAccount account) {
        GzbAvatarUtils.setCircleAvatar(context, iconView, GzbAvatarUtils.getDefaultPublicAccountCircleDrawable(context), account.getIconUrl());
    }

    private void loadName(Context context, PublicAccount account) {
        String names = account.getName();
        titleView.setText(names);
    }

    private void bindClickListeners(final Context context, final PublicAccount account) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row clicks ignore any item listener from the adapter and always go straight to
                // the account's chat.
                StartActivityUtils.startChatActivity(account.getJid(), context);
            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding to the row keeps avatar and row clicks on one path, so changing the
                // row action changes both.
                itemView.performClick();
            }
        });
    }
}
