package com.renlelia.gzb.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of a department: avatar, name and position (left out when its show mode is "hide"). A
 * tap reports the member's jid to the {@link OnItemClickListener}.
 */
public class OrgContactRecycleAdapter extends RecyclerView.Adapter<OrgContactRecycleAdapter.ViewHolder> {

    private final Context mContext;
    private List<ContactItem> mItems;
    private OnItemClickListener mListener;

    /**
     * @param items first rows; null starts empty
     */
    public OrgContactRecycleAdapter(Context context, List<ContactItem> items) {
        mContext = context;
        mItems = items != null ? new ArrayList<>(items) : new ArrayList<ContactItem>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void replaceItems(List<ContactItem> items) {
        mItems = items != null ? new ArrayList<>(items) : new ArrayList<ContactItem>();
        notifyDataSetChanged();
    }

    public void appendItems(List<ContactItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int start = mItems.size();
        mItems.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public List<ContactItem> getItems() {
        return mItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_org_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ContactItem item = mItems.get(position);
        String name = TextUtils.isEmpty(item.nickName) ? item.jid : item.nickName;
        holder.nameView.setText(name);
        boolean showPosition = !TextUtils.isEmpty(item.position)
                && !ShowMode.HIDE.getValue().equals(item.positionShowMode);
        holder.positionView.setVisibility(showPosition ? View.VISIBLE : View.GONE);
        holder.positionView.setText(showPosition ? item.position : "");
        GzbAvatarUtils.setCircleAvatar(mContext, holder.avatarView,
                GzbAvatarUtils.getNameAvatarDrawable(mContext, name, item.jid), item.avatarUrl);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, holder.getAdapterPosition(), item.jid);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public interface OnItemClickListener {
        /**
         * @param item jid of the member tapped
         */
        void onItemClick(View view, int position, String item);
    }

    /**
     * One member row, read from the department member query (columns jid, _id, sex, nickname,
     * position, position_show_mode, avatar_url, workCell).
     */
    public static class ContactItem {
        public final String jid;
        public final long rowId;
        public final String sex;
        public final String nickName;
        public final String position;
        public final String positionShowMode;
        public final String avatarUrl;
        public final String workCell;

        public ContactItem(Cursor cursor) {
            jid = getString(cursor, "jid");
            int idIndex = cursor.getColumnIndex("_id");
            rowId = idIndex >= 0 ? cursor.getLong(idIndex) : -1;
            sex = getString(cursor, "sex");
            nickName = getString(cursor, "nickname");
            position = getString(cursor, "position");
            positionShowMode = getString(cursor, "position_show_mode");
            avatarUrl = getString(cursor, "avatar_url");
            workCell = getString(cursor, "workCell");
        }

        private static String getString(Cursor cursor, String column) {
            int index = cursor.getColumnIndex(column);
            return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : "";
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameView;
        final TextView positionView;

        ViewHolder(View itemView) {
            super(itemView);
            avatarView = ViewUtils.findView(itemView, R.id.org_contact_avatar);
            nameView = ViewUtils.findView(itemView, R.id.org_contact_name);
            positionView = ViewUtils.findView(itemView, R.id.org_contact_position);
        }
    }
}
