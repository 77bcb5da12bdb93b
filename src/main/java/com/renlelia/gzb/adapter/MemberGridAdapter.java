/*
 * Shows chat members in a grid that ends with an add cell. The constructor appends a sentinel item
 * with id add_btn to the list it is given. getView draws that sentinel as a pressable add icon and
 * every other item as a name with a circular avatar set through GzbAvatarUtils. Cell views are
 * reused through a holder kept in each view's tag.
 */
package com.renlelia.gzb.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;
import java.util.List;

public class MemberGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor always replaces this default with its argument, so the adapter shares the
     * caller's list.
     */
    private List<MemberItem> items = new ArrayList<>();
    private com.bumptech.glide.RequestManager requestManager;

    public MemberGridAdapter(Context context,
                             List<MemberItem> items, com.bumptech.glide.RequestManager requestManager) {
        this.context = context;
        this.items = items;
        this.requestManager = requestManager;

        // Adds the sentinel to the caller's list, which grows by one.
        addAddButton();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    public List<MemberItem> getItems() {
        return items;
    }

    /**
     * Each call appends one more sentinel, which is recognised later only by its add_btn id.
     */
    public void addAddButton() {
        MemberItem addButton = new MemberItem("add_btn", "", "");
        items.add(addButton);
    }

    @Override
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(int position, View convertView, ViewGroup parent) {

        MemberViewHolder holder;
        // Inflates with a null parent, then stores the holder in the view tag so recycled cells
        // skip findViewById.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.gzb_grid_item_chatmember, null);
            holder = new MemberViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.member_name);
            holder.avatarView = (ImageView)convertView.findViewById(R.id.member_avatar);
            holder.deleteButton = (ImageView)convertView.findViewById(R.id.member_del_btn);
            holder.statusImage = (ImageView)convertView.findViewById(R.id.status_image);
            convertView.setTag(holder);
        }
        else
            holder = (MemberViewHolder)convertView.getTag();

        // Matched by id, so any member whose id is add_btn is also drawn as the add cell.
        if(items.get(position).getId().equals("add_btn"))
        {
            holder.avatarView.setImageDrawable(null);
            // The pressed state is added first because StateListDrawable uses the first entry that
            // matches, and the empty state set matches every state.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(
                    new int[] { android.R.attr.state_pressed },
                    context.getResources().getDrawable(R.drawable.gzb_member_add_p));
            stateListDrawable.addState(new int[] {},
                    context.getResources().getDrawable(R.drawable.gzb_member_add_n));

            // setBackground exists from API 16 onward; older versions use the deprecated
            // setBackgroundDrawable.
            if (SdkVersion.isAtLeastApi16()) {
                holder.avatarView.setBackground(stateListDrawable);
            } else {
                holder.avatarView.setBackgroundDrawable(stateListDrawable);
            }

            // INVISIBLE keeps the name's space in the layout, while the status image uses GONE and
            // takes no space.
            holder.nameText.setVisibility(View.INVISIBLE);
            holder.statusImage.setVisibility(View.GONE);
        }
        else
        {
            String name = items.get(position).getName();
            String avatarUrl = items.get(position).getAvatarUrl();

            holder.nameText.setVisibility(View.VISIBLE);
            // A null or empty name falls back to the unknown_name string.
            holder.nameText.setText(TextUtils.isEmpty(name) ? context.getResources().getString(R.string.unknown_name) : name);

            Drawable des = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
            // Member cells clear the background set for the add cell, so a recycled add-cell
            // view does not keep that drawable behind the avatar.
            holder.avatarView.setBackgroundDrawable(null);
            GzbAvatarUtils.setCircleAvatar(context, holder.avatarView, des, avatarUrl);
        }

        return convertView;

    }

    /**
     * Plain holder for an id, a display name and an avatar URL; the add cell uses id add_btn with
     * an empty name and URL.
     */
    public static class MemberItem {
        private String name;
        private String id;
        private String avatarUrl;

        public MemberItem(String id, String name, String avatarUrl) {
            this.name = name;
            this.id = id;
            this.avatarUrl = avatarUrl;
        }

        public String getName() {
            return name;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getId() {
            return id;
        }
    }

    class MemberViewHolder
    {
        public TextView nameText;
        public ImageView avatarView;
        public ImageView deleteButton;
        public ImageView statusImage;
    }
}
