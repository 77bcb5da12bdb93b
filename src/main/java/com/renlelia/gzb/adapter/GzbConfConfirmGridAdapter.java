/*
 * Binds a list of conference members into a RecyclerView grid of avatar-and-name cells, where
 * entries whose id is add_btn or del_btn are drawn as add and delete buttons instead of people.
 * Each item tap goes through the adapter's own onClick, which maps the tapped view back to its
 * adapter position through the attached RecyclerView and reports it, with that member, to an
 * OnItemClickListener. Long-pressing a real member turns on delete mode and rebinds every row,
 * which shows per-member delete icons whose taps call deleteMember. The adapter reads the caller's
 * list directly rather than a copy of it.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.List;

public class GzbConfConfirmGridAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    private Context context;
    private List<ConfMemberInfo>members;

    /**
     * While true, bind shows the delete icon on real members; it starts false and is switched on
     * by a long press on any member.
     */
    private boolean deleteMode = false;
    /**
     * When false, the member at position 0 never shows a delete icon, even in delete mode.
     */
    private boolean firstItemDeletable = false;

    /**
     * Kept while attached so onClick can turn a tapped view into an adapter position; it is null
     * after detach, which makes onClick ignore taps.
     */
    private RecyclerView recyclerView;
    private OnItemClickListener listener;

    public GzbConfConfirmGridAdapter(Context context,List<ConfMemberInfo>members){
        this.context = context;
        this.members = members;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Only stores the flag; rows already on screen change when they are next bound, which the
     * long-press handler forces with notifyDataSetChanged.
     */
    public void setDeleteMode(boolean deleteMode){
        this.deleteMode = deleteMode;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setFirstItemDeletable(boolean deletable){
        this.firstItemDeletable = deletable;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMember((GzbConfConfirmGridAdapter.ConfirmMemberHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberHolder(parent,viewType);
    }

    /**
     * Every inflated cell uses this adapter as its click listener, so each item tap, placeholders
     * included, ends in onClick below.
     */
    public ConfirmMemberHolder createMemberHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.gzb_confirm_member_item,parent,false);
        view.setOnClickListener(this);
        return new ConfirmMemberHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void bindMember(ConfirmMemberHolder holder, int position){
        // The position must be inside members, because the list is indexed directly.
        holder.bind(members.get(position), position);
    }

    public class ConfirmMemberHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public ImageView deleteView;

        public ConfirmMemberHolder(View itemView) {
            super(itemView);
            this.avatarView = (ImageView) itemView.findViewById(R.id.conf_confirm_avatar_image);
            this.nameView = (TextView) itemView.findViewById(R.id.conf_confirm_name_text);
            this.deleteView = (ImageView) itemView.findViewById(R.id.member_del_btn);
        }

        void bind(final ConfMemberInfo info, int position){

            // The color is set on each bind because holders are reused across rows.
            nameView.setTextColor(itemView.getResources().getColor(R.color.black_ff000000));

            // "add_btn" and "del_btn" are placeholder entries for the add/delete buttons
            if(info.getGzbId().getId().equals("add_btn")){

                // The pressed state is added before the empty state set because a
                // StateListDrawable uses the first entry that matches, and an empty set matches
                // every state.
                StateListDrawable addDrawable = new StateListDrawable();
                addDrawable.addState(new int[]{android.R.attr.state_pressed},
                        itemView.getResources().getDrawable(R.drawable.gzb_member_add02_p));
                addDrawable.addState(new int[]{},
                        itemView.getResources().getDrawable(R.drawable.gzb_member_add02_n));

                GzbAvatarUtils.setCircleConfAvatar(itemView.getContext(),avatarView,addDrawable,"");

                // INVISIBLE rather than GONE keeps the space a name would take, so placeholder
                // cells line up with member cells.
                nameView.setVisibility(View.INVISIBLE);
                deleteView.setVisibility(View.GONE);


            }else if(info.getGzbId().getId().equals("del_btn")){

                StateListDrawable delDrawable = new StateListDrawable();
                delDrawable.addState(new int[]{android.R.attr.state_pressed},
                        itemView.getResources().getDrawable(R.drawable.gzb_member_del02_p));
                delDrawable.addState(new int[]{},
                        itemView.getResources().getDrawable(R.drawable.gzb_member_del02_n));

                GzbAvatarUtils.setCircleConfAvatar(itemView.getContext(),avatarView,delDrawable,"");

                nameView.setVisibility(View.INVISIBLE);
                deleteView.setVisibility(View.GONE);

            }else {

                avatarView.setBackgroundResource(R.drawable.gzb_transparent_drawable);

                // Example: with deleteMode true and firstItemDeletable false, position 0 hides its
                // icon and position 1 shows it; with deleteMode false, every icon is hidden.
                if((position == 0 && !firstItemDeletable) || !deleteMode) {
                    deleteView.setVisibility(View.GONE);
                }else{
                    deleteView.setVisibility(View.VISIBLE);
                }

                // The listeners are set again on each bind so that they capture this row's info,
                // not the member a reused holder showed before.
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.deleteMember(info);
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Any member's long press enables delete mode for the whole grid, and the
                        // full rebind makes each row re-evaluate its icon.
                        setDeleteMode(true);
                        notifyDataSetChanged();
                        return true;
                    }
                });

                Drawable defaultAvatar = GzbAvatarUtils.getDefaultUserCircleDrawable(itemView.getContext());
                GzbAvatarUtils.setCircleConfAvatar(itemView.getContext(),avatarView,defaultAvatar,info.getAvatar());


                String name = info.getName();
                nameView.setVisibility(View.VISIBLE);

                // An empty name, or one equal to the stranger string, falls back to the phone
                // number.
                if(TextUtils.isEmpty(info.getName())){
                    nameView.setText(info.getPhone().getPhoneNumber());
                    nameView.setCompoundDrawables(null,null,null,null);
                }else if(info.getName().equals(itemView.getResources().getString(R.string.stranger))) {
                    nameView.setText(info.getPhone().getPhoneNumber());
                    nameView.setCompoundDrawables(null, null, null, null);
                }
                else {
                    nameView.setText(name);
                }

                // This check always sets the compound drawables, so it, not the name branch above,
                // decides the icon: the phone icon appears only when the phone type is neither 1
                // nor 10, mobile and SIP account are both non-empty and the id has no '&'.
                if(info.getPhone().getType() == 1 ||
                        info.getPhone().getType() == 10 ||
                        TextUtils.isEmpty(info.getMobile()) ||
                        TextUtils.isEmpty(info.getSipAccount()) ||
                        info.getGzbId().getId().contains("&")){
                    nameView.setCompoundDrawables(null,null,null,null);
                }else{
                    Drawable stateIcon = itemView.getResources().getDrawable(R.drawable.icon_state_phone_b);
                    // setCompoundDrawables draws nothing for a drawable without bounds, so the
                    // icon is sized to its minimum dimensions first.
                    stateIcon.setBounds(0,0,stateIcon.getMinimumWidth(),stateIcon.getMinimumHeight());
                    nameView.setCompoundDrawables(stateIcon,null,null,null);
                }

            }
        }
    }

    @Override
    public int getItemCount() {
        // A list that CollectionUtils reports as empty gives zero items instead of reaching
        // size().
        return CollectionUtils.isEmpty(members)?0 : members.size();
    }

    @Override
    public void onClick(View v) {

        // Taps are dropped until the adapter is attached and a listener is set. Placeholder
        // entries are reported too, so the listener receives the add_btn or del_btn member and has
        // to tell it apart from a person.
        if(recyclerView != null && listener != null){
            final int position = recyclerView.getChildAdapterPosition(v);
            // getChildAdapterPosition gives NO_POSITION (-1) for a view that is not a current
            // child. Such a tap is dropped.
            if(position == RecyclerView.NO_POSITION){
                return;
            }
            listener.onItemClick(recyclerView, v, position,members.get(position));
        }
    }

    /**
     * Receives item taps with the member at the tapped position, and delete-icon taps with that
     * row's member.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, ConfMemberInfo member);
        void deleteMember(ConfMemberInfo member);
    }

}
