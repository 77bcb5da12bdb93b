/*
 * Fills the shared search row from a friend search result: the vcard's avatar and nickname, plus
 * the result's position as subtitle and department as description. unbind cancels the avatar load
 * and clears the texts and row listener, so a recycled row shows nothing stale before bind fills
 * it again. Both click paths open the name card using the vcard's jid.
 */
package com.renlelia.gzb.adapter.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.FriendSearchEngine.FriendSearchResult;
import com.renlelia.gzb.ui.activity.StrangerNameCardActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

/**
 * Search row for a friend outside the organization. The avatar always opens the stranger's name
 * card, while a row tap prefers the item listener.
 */
public class VCardViewHolder extends SearchViewHolder<FriendSearchResult> {

    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;

    protected VCardViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) ViewUtils.findViewById(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findViewById(itemView, android.R.id.title);
        subTitleView = (TextView) ViewUtils.findViewById(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findViewById(itemView, R.id.description_text);
    }

    public static VCardViewHolder create(ViewGroup parent) {
        final View itemView = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_result, parent, false);
        return new VCardViewHolder(itemView);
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
    public void bind(FriendSearchResult item, int position, SearchResultAdapter adapter) {
        Context context = itemView.getContext();
        // The Vcard supplies the avatar, name and jid, while position and department come from the
        // search result itself.
        Vcard vcard = item.getSource();

        setAvatar(context, vcard);
        bindName(context, vcard);
        bindSubTitle(context, item);
        bindDescription(context, item);
        setClickListeners(context, vcard);
    }


    private void setAvatar(Context context, Vcard vcard) {
        Drawable drawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
        GzbAvatarUtils.setCircleAvatar(context, iconView, drawable, vcard.getAvatarUrl());
    }


    private void bindName(Context context, Vcard vcard) {
        String nick = vcard.getNickName();

        // An empty or null nickname falls back to the unknown-name string, so the title is never
        // blank.
        String name = TextUtils.isEmpty(nick) ? context.getResources().getString(R.string.unknown_name) : nick;
        titleView.setText(name);
    }

    private void bindSubTitle(Context context, FriendSearchResult friendResult) {
        // The subtitle is made visible on every bind, whether or not the position text is empty.
        subTitleView.setText(friendResult.getPosition());
        subTitleView.setVisibility(View.VISIBLE);
    }

    private void bindDescription(Context context, FriendSearchResult friendResult) {
        descriptionView.setText(friendResult.getDepartment());
    }

    private void setClickListeners(final Context context, final Vcard vcard) {
        // This listener is replaced on each bind, so it opens the card of the vcard currently
        // shown.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(IntentUtils.openVCard(context, StrangerNameCardActivity.class, vcard.getJid()));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up at click time and receives the Vcard itself, not the
                // FriendSearchResult wrapper.
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(VCardViewHolder.this, vcard);
                } else {
                    // With no listener set, the row tap builds the same name-card intent as the
                    // avatar tap.
                    context.startActivity(IntentUtils.openVCard(context, StrangerNameCardActivity.class, vcard.getJid()));
                }
            }
        });
    }
}
