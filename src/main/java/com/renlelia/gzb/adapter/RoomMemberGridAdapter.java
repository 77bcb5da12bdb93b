package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of chat room members followed by an "add" tile (id "add_btn") and, for the room admin, a
 * "delete" tile (id "delete_btn"). Callers tell the tiles from members by those ids.
 * <p>
 * In delete mode ({@link #setAllowDelete(boolean)}) every member except the admin shows a delete
 * mark; a tap on the mark is reported to the {@link ClickDelButtonListener}.
 */
public class RoomMemberGridAdapter extends BaseAdapter {

    public static final String ADD_BUTTON_ID = "add_btn";
    public static final String DELETE_BUTTON_ID = "delete_btn";

    /**
     * Members shown by the chat setting page before "more members" is needed.
     */
    private static final int DEFAULT_MAX_SHOW_COUNT = 50;

    private Context context;
    private ChatRoom room;

    /**
     * Largest number of members shown; 0 shows them all.
     */
    private int maxShowCount;

    /**
     * False hides the add and delete tiles, leaving only members (used to pick a member).
     */
    private boolean showAll = true;

    /**
     * True while members show their delete marks.
     */
    public boolean allowDelete = false;

    private List<ChatRoomMember> members = new ArrayList<>();

    private ClickDelButtonListener clickDelButtonListener;

    public RoomMemberGridAdapter(Context context, ChatRoom room) {
        this(context, room, DEFAULT_MAX_SHOW_COUNT);
    }

    public RoomMemberGridAdapter(Context context, ChatRoom room, int maxShowCount) {
        this.context = context;
        this.maxShowCount = maxShowCount;
        setRoom(room);
    }

    /**
     * Rebuilds the grid from the room's members and redraws.
     */
    public void setRoom(ChatRoom room) {
        this.room = room;
        buildMembers();
        notifyDataSetChanged();
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        buildMembers();
        notifyDataSetChanged();
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public void setClickDelButtonListener(ClickDelButtonListener listener) {
        this.clickDelButtonListener = listener;
    }

    /**
     * The shown entries, tiles included.
     */
    public List<ChatRoomMember> getMembers() {
        return members;
    }

    private boolean isCurrentUserAdmin() {
        return room != null && room.getAdminId() != null
                && TextUtils.equals(room.getAdminId().getId(), GzbIMClient.getInstance().getCurrentUserGzbId().getId());
    }

    private boolean isAdmin(ChatRoomMember member) {
        return room != null && room.getAdminId() != null && member.getMemberJid() != null
                && TextUtils.equals(room.getAdminId().getId(), member.getMemberJid().getId());
    }

    private void buildMembers() {
        List<ChatRoomMember> list = new ArrayList<>();
        if (room != null && room.getRoomMembers() != null) {
            // The admin comes first, the others keep the room's order.
            for (ChatRoomMember member : room.getRoomMembers()) {
                if (isAdmin(member)) {
                    list.add(0, member);
                } else {
                    list.add(member);
                }
            }
        }
        if (maxShowCount > 0 && list.size() > maxShowCount) {
            list = new ArrayList<>(list.subList(0, maxShowCount));
        }
        if (showAll && room != null) {
            boolean admin = isCurrentUserAdmin();
            if (admin || room.getMemberInviteFlag()) {
                list.add(new ChatRoomMember(ADD_BUTTON_ID));
            }
            if (admin) {
                list.add(new ChatRoomMember(DELETE_BUTTON_ID));
            }
        }
        members = list;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gzb_grid_item_chatmember, parent, false);
            holder = new MemberViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.member_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.member_avatar);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.member_del_btn);
            holder.statusImage = (ImageView) convertView.findViewById(R.id.status_image);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        final ChatRoomMember member = members.get(position);
        String id = member.getMemberJid() != null ? member.getMemberJid().getId() : "";
        if (holder.statusImage != null) {
            holder.statusImage.setVisibility(View.GONE);
        }
        if (ADD_BUTTON_ID.equals(id) || DELETE_BUTTON_ID.equals(id)) {
            // Drops a pending avatar load of a recycled member cell before the tile icon is set.
            GlideImageLoader.clear(holder.avatarView);
            holder.avatarView.setImageResource(ADD_BUTTON_ID.equals(id)
                    ? R.drawable.gzb_member_add_n : R.drawable.gzb_member_del_n);
            holder.nameText.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(null);
            return convertView;
        }

        String name = member.getMemberName();
        if (TextUtils.isEmpty(name)) {
            name = GzbIMClient.getInstance().contactModule().getUserName(id);
        }
        holder.nameText.setVisibility(View.VISIBLE);
        holder.nameText.setText(TextUtils.isEmpty(name) ? context.getResources().getString(R.string.unknown_name) : name);
        Drawable placeHolder = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
        GzbAvatarUtils.setCircleAvatar(context, holder.avatarView, placeHolder, member.getAvatarUrl());

        // The admin can't remove himself, so his mark never shows.
        boolean showDel = allowDelete && !isAdmin(member);
        member.isShowDelBtn = showDel;
        holder.deleteButton.setVisibility(showDel ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(showDel ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickDelButtonListener != null) {
                    clickDelButtonListener.onClick(member);
                }
            }
        } : null);
        return convertView;
    }

    /**
     * Tap on the delete mark of a member.
     */
    public interface ClickDelButtonListener {
        void onClick(ChatRoomMember member);
    }

    static class MemberViewHolder {
        TextView nameText;
        ImageView avatarView;
        ImageView deleteButton;
        ImageView statusImage;
    }
}
