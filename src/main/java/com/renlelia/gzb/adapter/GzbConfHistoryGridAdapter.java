/*
 * Shows conference members in a RecyclerView, each row with an avatar and a display name, and
 * reports row clicks to an optional listener. The adapter itself is the click listener for every
 * inflated row. It turns the clicked view back into a position through the RecyclerView it is
 * attached to, so the attach and detach callbacks keep that reference. Binding goes from
 * onBindViewHolder through bindViewHolder to the view holder, which picks the text and loads the
 * avatar.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.view.CircleImageView;

import java.util.List;

public class GzbConfHistoryGridAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Backing list, read by position in binding and clicks; a null list counts as no rows.
     */
    private List<ConfMemberInfo> members;
    private OnItemClickListener itemClickListener;
    
    public GzbConfHistoryGridAdapter(Context context, List<ConfMemberInfo> members) {
        this.context = context;
        this.members = members;
    }
    
    /**
     * Only swaps the reference and notifies nothing, so the caller has to trigger a redraw.
     */
    public void setMembers(List<ConfMemberInfo> members) {
        this.members = members;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    
    public ConfHistoryViewHolder createItemView(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.gzb_conf_history_item, parent, false);
        // All rows share one listener, and the row's position is looked up at click time rather
        // than stored, so it stays correct after items move.
        itemView.setOnClickListener(this);
        return new ConfHistoryViewHolder(itemView);
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onClick can map a row view to its adapter position; it is cleared on detach, and
        // clicks are then ignored.
        this.recyclerView = recyclerView;
    }
    
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((ConfHistoryViewHolder) viewHolder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createItemView(viewGroup, position);
    }
    
    public void bindViewHolder(ConfHistoryViewHolder viewHolder, final int position) {
        ConfMemberInfo info = members.get(position);
        viewHolder.bind(info, position);
    }
    
    @Override
    public int getItemCount() {
        return CollectionUtils.isEmpty(members) ? 0 : members.size();
    }
    
    @Override
    public void onClick(View view) {
        if (recyclerView != null && itemClickListener != null) {
            // This can return NO_POSITION (-1) during layout changes. Such clicks are dropped.
            int position = recyclerView.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The member is read from the current list at the resolved position, so the listener
            // gets the item shown when the click happened.
            itemClickListener.onItemClick(recyclerView, view, position, members.get(position));
        }
    }
    
    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, ConfMemberInfo info);
    }
    
    public static class ConfHistoryViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarImage;
        public TextView nameText;
        
        ConfHistoryViewHolder(View itemView) {
            super(itemView);
            avatarImage = (CircleImageView)itemView.findViewById(R.id.conf_history_avatar_image);
            nameText = (TextView)itemView.findViewById(R.id.conf_ctrl_name_text);
        }
    
        void bind(ConfMemberInfo info, int position) {
            String name = info.getName();
    
            // Falls back to the phone number when the name is empty or equals the localized
            // stranger string; a member whose name is that string shows its number instead.
            if (TextUtils.isEmpty(name) || name.equals(itemView.getContext().getResources().getString(R.string.stranger))) {
                nameText.setText(info.getPhone().getPhoneNumber());
            } else {
                nameText.setText(name);
            }
            
            Drawable defaultAvatar = GzbAvatarUtils.getDefaultUserCircleDrawable(itemView.getContext());
            GzbAvatarUtils.setConfAvatar(itemView.getContext(), avatarImage, defaultAvatar, info.getAvatar());
        }
    }
}
