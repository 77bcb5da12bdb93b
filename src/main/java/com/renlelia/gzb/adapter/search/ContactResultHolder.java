/*
 * Renders one company-contact search result as a list row: an avatar, the nickname, two text lines
 * taken from the result's position and department, and click handling. The adapter creates the
 * holder through create, calls bind for each result and calls unbind when the row is recycled;
 * bind sets the row click listener and unbind removes it. Rows whose jid contains the visitor
 * marker open a chat, and every other contact opens the name card. A listener supplied by the
 * adapter takes over row clicks.
 */
package com.renlelia.gzb.adapter.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.ContactSearchEngine;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.operation.StartActivityUtils;

class ContactResultHolder extends SearchViewHolder<ContactSearchEngine.ContactSearchResult> {
    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;

    protected ContactResultHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) ViewUtils.findView(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findView(itemView, android.R.id.title);
        subTitleView = (TextView) ViewUtils.findView(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findView(itemView, R.id.description_text);
    }

    public static ContactResultHolder create(ViewGroup parent) {
        // The layout is inflated with attachToRoot false because RecyclerView adds the row to the
        // parent itself.
        final View view = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_result, parent, false);
        return new ContactResultHolder(view);
    }

    @Override
    public void unbind(SearchResultAdapter adapter) {
        // Cancelling the pending avatar load keeps a late image for the previous result from
        // landing in a reused row.
        GlideImageLoader.clear(iconView);
        titleView.setText(null);
        subTitleView.setText(null);
        descriptionView.setText(null);
        itemView.setOnClickListener(null);
    }

    @Override
    public void bind(final ContactSearchEngine.ContactSearchResult item, int pos, final SearchResultAdapter adapter) {
        final Context context = itemView.getContext();

        //绑定头像
        final Drawable defaultIconDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);

        GzbAvatarUtils.setCircleAvatar(context, iconView, defaultIconDrawable, item.getSource().getAvatarUrl());

        //绑定姓名
        titleView.setText(item.getSource().getNickName());

        //绑定部门(职位)信息
        CharSequence departName = item.getPosition();

        // The department is converted with String.valueOf so the marker check below can run on a
        // String. By default the department fills the description and the position fills the
        // subtitle.
        String positionName = String.valueOf(item.getDepartment());

        // Example: a department of x@wxpublicaccount puts the from_WeChat text in the description.
        // Otherwise a jid such as y@jevisitor moves the department into the subtitle and leaves
        // the description empty.
        if (String.valueOf(item.getDepartment()).contains("@wxpublicaccount")) {
            positionName = context.getString(R.string.from_WeChat);
        } else if (item.getSource().getJid().contains("@jevisitor")) {
            departName = item.getDepartment();
            positionName = "";
        }

        subTitleView.setText(departName);
        descriptionView.setText(positionName);

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getSource().getJid().contains("@jevisitor")) {
                    StartActivityUtils.startChatActivity(new GzbId(item.getSource().getJid()), context);
                } else {
                    context.startActivity(IntentUtils.openVCard(context, NameCardActivity.class, item.getSource().getUserId()));
                }

            }
        });
        //绑定点击事件
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item listener set on the adapter wins over the default navigation, which is
                // the same as the avatar click.
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(ContactResultHolder.this, item.getSource());
                } else {
                    if (item.getSource().getJid().contains("@jevisitor")) {
                        StartActivityUtils.startChatActivity(new GzbId(item.getSource().getJid()), context);
                    } else {
                        context.startActivity(IntentUtils.openVCard(context, NameCardActivity.class, item.getSource().getUserId()));
                    }
                }
            }
        });
    }
}
