package com.renlelia.gzb.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.model.group.Section;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat room members in titled sections (for choosing whom to @). A section title row comes before
 * its members; a tap on a member row is reported to the {@link IOnItemSelectedListener}.
 */
public class SelectPeopleForAtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_MEMBER = 1;

    private final IOnItemSelectedListener mListener;

    /**
     * Flattened rows: a CharSequence for a section title, a ChatRoomMember for a member.
     */
    private List<Object> mRows = new ArrayList<>();

    public SelectPeopleForAtListAdapter(IOnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setGroups(List<Section<ChatRoomMember>> groups) {
        List<Object> rows = new ArrayList<>();
        if (groups != null) {
            for (Section<ChatRoomMember> section : groups) {
                if (section.getChildren().isEmpty()) {
                    continue;
                }
                rows.add(section.getTitle() == null ? "" : section.getTitle());
                rows.addAll(section.getChildren());
            }
        }
        mRows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position) instanceof ChatRoomMember ? TYPE_MEMBER : TYPE_SECTION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_MEMBER) {
            return new MemberViewHolder(inflater.inflate(R.layout.list_item_select_people_for_at_member, parent, false));
        }
        return new SectionViewHolder(inflater.inflate(R.layout.list_item_select_people_for_at_section, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = mRows.get(position);
        if (holder instanceof SectionViewHolder) {
            ((SectionViewHolder) holder).titleText.setText((CharSequence) row);
        } else {
            ((MemberViewHolder) holder).bind((ChatRoomMember) row);
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    public interface IOnItemSelectedListener {
        void onItemSelected(ChatRoomMember roomMember);
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        SectionViewHolder(View itemView) {
            super(itemView);
            titleText = ViewUtils.findView(itemView, R.id.at_section_title);
        }
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nameText;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatarView = ViewUtils.findView(itemView, R.id.at_member_avatar);
            nameText = ViewUtils.findView(itemView, R.id.at_member_name);
        }

        void bind(final ChatRoomMember member) {
            String id = member.getMemberJid() != null ? member.getMemberJid().getId() : "";
            String name = member.getMemberName();
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
                name = GzbIMClient.getInstance().contactModule().getUserName(id);
            }
            nameText.setText(TextUtils.isEmpty(name) ? id : name);
            GzbAvatarUtils.setCircleAvatar(itemView.getContext(), avatarView,
                    GzbAvatarUtils.getNameAvatarDrawable(itemView.getContext(), String.valueOf(nameText.getText()), id),
                    member.getAvatarUrl());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemSelected(member);
                    }
                }
            });
        }
    }
}
