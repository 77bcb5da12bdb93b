/*
 * Fills the shared search row from a chat-member result: a circular avatar from the member's
 * avatar URL, the member name as title, the position as subtitle and the department as
 * description. unbind cancels the avatar load and clears the texts and click listener, so a
 * recycled row starts blank before bind fills it again. A row tap hands the member to the holder's
 * item click listener.
 */
package com.renlelia.gzb.adapter.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.MemberSearchingEngine.MemberResult;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

public class ChatMemberViewHolder extends SearchViewHolder<MemberResult> {
    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;

    protected ChatMemberViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) ViewUtils.findViewById(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findViewById(itemView, android.R.id.title);
        subTitleView = (TextView) ViewUtils.findViewById(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findViewById(itemView, R.id.description_text);
    }

    public static ChatMemberViewHolder create(ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        final View itemView = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_result, parent, false);
        return new ChatMemberViewHolder(itemView);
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
    public void bind(final MemberResult item, int position, SearchResultAdapter adapter) {
        final Context context = itemView.getContext();
        GzbAvatarUtils.setCircleAvatar(context, iconView, GzbAvatarUtils.getDefaultUserCircleDrawable(context), item.getSource().getAvatarUrl());

        titleView.setText(item.getSource().getMemberName());
        CharSequence positionText = item.getPosition();
        // The department is shown only when a position exists; otherwise the description keeps the
        // null text left by unbind.
        if (positionText != null) {
            descriptionView.setText(item.getDepartment());
        }
        subTitleView.setText(positionText);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, and with none set the tap does nothing.
                if (getItemClickListener() != null){
                    getItemClickListener().onItemClick(ChatMemberViewHolder.this, item.getSource());
                }
            }
        });
    }
}
