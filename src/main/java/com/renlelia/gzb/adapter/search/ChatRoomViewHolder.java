/*
 * Fills the shared search row from a chat-room result: a circular room avatar, the room subject as
 * title, and a certified badge left of the title for certified rooms. Subtitle and description are
 * never filled here, so they keep the null text set by unbind. A row tap always opens the room's
 * chat by its chat room id and does not consult the item click listener.
 */
package com.renlelia.gzb.adapter.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.RoomSearchingEngine.RoomResult;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.operation.StartActivityUtils;

public class ChatRoomViewHolder extends SearchViewHolder<RoomResult> {
    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;

    protected ChatRoomViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) ViewUtils.findViewById(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findViewById(itemView, android.R.id.title);
        subTitleView = (TextView) ViewUtils.findViewById(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findViewById(itemView, R.id.description_text);
    }

    public static ChatRoomViewHolder create(ViewGroup parent) {
        final View itemView = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_result, parent, false);
        return new ChatRoomViewHolder(itemView);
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
    public void bind(RoomResult item, int position, SearchResultAdapter adapter) {
        Context context = itemView.getContext();
        ChatRoom chatRoom = item.getSource();

        setAvatar(context, chatRoom);
        bindTitle(context, chatRoom);
        setOpenClickListener(context, chatRoom);
    }

    private void setAvatar(Context context, ChatRoom chatRoom) {
        Drawable defaultDrawable = GzbAvatarUtils.getDefaultChatRoomCircleDrawable(context);
        GzbAvatarUtils.setCircleAvatar(context, iconView, defaultDrawable, chatRoom.getAvatarUrl());
    }


    private void bindTitle(Context context, ChatRoom chatRoom) {
        if (chatRoom.isCertified()) {
            Drawable badge = context.getResources().getDrawable(R.drawable.icon_v);
            // setCompoundDrawables draws a drawable only within its bounds, so the bounds are set
            // to its minimum size here; without this the badge would not appear.
            badge.setBounds(0, 0, badge.getMinimumWidth(), badge.getMinimumHeight());
            titleView.setCompoundDrawables(badge, null, null, null);
            // This is the gap between the badge and the subject: 6 dp, converted to pixels for the
            // screen density.
            titleView.setCompoundDrawablePadding(DensityUtils.dpToPx(context, 6.0F));
        } else {
            // Clearing is needed because a recycled row may still carry the badge from a certified
            // room.
            titleView.setCompoundDrawables(null, null, null, null);
        }
        titleView.setText(chatRoom.getSubject());
    }

    private void setOpenClickListener(final Context context, final ChatRoom chatRoom) {
        // The listener captures the context and room of this bind, and unbind removes it before
        // the row is reused.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivityUtils.startChatActivity(chatRoom.getChatRoomId(),context);
            }
        });
    }
}
