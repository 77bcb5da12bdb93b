/*
 * Shows vCards as rows with an avatar and a name, and tapping a row opens that contact's name
 * card. setVcards swaps in a new list, schedules the refresh on the main thread and empties the
 * previous list. Stable ids come from each Vcard's row id, so RecyclerView can match rows across
 * refreshes.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.vcard.Vcard;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class VcardListAdapter extends RecyclerView.Adapter<VcardListAdapter.VcardViewHolder>{

    /**
     * Starts empty, not null; setVcards can later store null here, which getItemCount counts as
     * zero rows.
     */
    private List<Vcard> vcards = new ArrayList<Vcard>();
    private Context context;


    public VcardListAdapter(Context context) {
        this.context = context;
        // RecyclerView allows this only before observers are registered, so it is done in the
        // constructor; getItemId depends on it to return row ids rather than -1.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VcardViewHolder holder, int position) {
        bindHolder(holder,position);
    }

    @Override
    public VcardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }
    public void setVcards(List<Vcard> vcards) {
        List<Vcard> olds = swapVcards(vcards);
        // The old list is emptied after the swap, so callers must not reuse a list they handed in
        // earlier.
        if(olds != null){
            olds.clear();
        }
    }

    private List<Vcard> swapVcards(List<Vcard> vcards){
        List<Vcard> olds = null;
        // The same list object again means no swap, no clear and no refresh.
        if(vcards == this.vcards){
            return olds;
        }else{
            olds = this.vcards;
            this.vcards = vcards;
            //刷新放到主线程执行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
        return olds;
    }

    public VcardViewHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.public_friend_item,null);
        return new VcardViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // With stable ids on, each row's id is its Vcard row id; the -1 branch covers a null list.
        return hasStableIds() && vcards != null ? vcards.get(position)
                .getRowId() : -1L;
    }

    @Override
    public int getItemCount() {
        return vcards != null ? vcards.size() : 0;
    }

    public void bindHolder(VcardViewHolder holder, int position){

        final String uid = vcards.get(position).getUserId();
        String nickName = vcards.get(position).getNickName();
        String avatar = vcards.get(position).getAvatarUrl();
        vcards.get(position).getSex();
        // An empty nickname falls back to the unknown_name string. The default circle drawable is
        // passed to setCircleAvatar together with the avatar url.
        holder.nameView.setText(TextUtils.isEmpty(nickName) ? context.getResources().getString(R.string.unknown_name) : nickName);
        Drawable circleDefaultAvatar = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
        GzbAvatarUtils.setCircleAvatar(context,holder.avatarView,circleDefaultAvatar,avatar);
        // uid is captured at bind time, so a tap opens the card of the user bound here even if the
        // list changes later.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(IntentUtils.openVCard(context, NameCardActivity.class, uid));
            }
        });
    }

    public static class VcardViewHolder extends RecyclerView.ViewHolder{
        public ImageView avatarView;
        public TextView nameView;
        public VcardViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.friend_avatar);
            nameView = (TextView) itemView.findViewById(R.id.friend_name_text);
        }
    }
}
