package com.renlelia.gzb.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List of local contacts who are registered users, each with a check box; ticking or unticking a
 * row is reported to the {@link OnCheckedChangeListener}.
 */
public class RecommendFriendAdapater extends RecyclerView.Adapter<RecommendFriendAdapater.ViewHolder> {

    private List<LocalContact> mContacts = new ArrayList<>();

    /**
     * Contacts currently ticked, so recycled rows show the right state.
     */
    private Set<LocalContact> mChecked = new HashSet<>();

    private OnCheckedChangeListener mListener;

    public RecommendFriendAdapater() {
    }

    /**
     * Replaces the whole list and clears the ticks.
     */
    public void replaceContacts(List<LocalContact> contacts) {
        mContacts = contacts != null ? contacts : new ArrayList<LocalContact>();
        mChecked.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds contacts at the end of the list, skipping any already shown.
     */
    public void appendContacts(List<LocalContact> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        int start = mContacts.size();
        for (LocalContact contact : contacts) {
            if (!mContacts.contains(contact)) {
                mContacts.add(contact);
            }
        }
        notifyItemRangeInserted(start, mContacts.size() - start);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recommend_friend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final LocalContact contact = mContacts.get(position);
        String name = contact.getName();
        String phoneNum = contact.getPhoneNum();
        holder.nameText.setText(TextUtils.isEmpty(name) ? phoneNum : name);
        holder.phoneText.setText(phoneNum);
        GzbAvatarUtils.setCircleAvatar(holder.itemView.getContext(), holder.avatar,
                GzbAvatarUtils.getNameAvatarDrawable(holder.itemView.getContext(), TextUtils.isEmpty(name) ? phoneNum : name), "");

        // The listener is dropped before the state is restored, so binding does not report a change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mChecked.contains(contact));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mChecked.add(contact);
                } else {
                    mChecked.remove(contact);
                }
                if (mListener != null) {
                    mListener.onCheckedChanged(buttonView, isChecked, contact);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.toggle();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CompoundButton compoundButton, boolean isChecked, LocalContact contact);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView phoneText;
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = ViewUtils.findView(itemView, R.id.recommend_friend_avatar);
            nameText = ViewUtils.findView(itemView, R.id.recommend_friend_name);
            phoneText = ViewUtils.findView(itemView, R.id.recommend_friend_phone);
            checkBox = ViewUtils.findView(itemView, R.id.recommend_friend_check);
        }
    }
}
