/*
 * Lists Vcard records as pickable user rows and builds a PickContact from each card's user id and
 * work cell when the user picks it. Binding looks up the user id in the pick list from GzbIMClient
 * to set the check box, then wires check, avatar and row clicks. An accepted check change updates
 * the pick list, asks the org-contact listener to recompute select-all and refresh its lists, and
 * then tells the member listener. Recycling a row clears its row click listener and its avatar
 * through GlideImageLoader.
 */
package com.renlelia.gzb.adapter.pick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.im.GzbIMClient;
import com.renlelia.gzb.R;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.listener.IPickOrgContactListener;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.util.List;

public class VcardListAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * The adapter takes over this list: replaceVcards clears the previous list once a different
     * one is swapped in.
     */
    private List<Vcard> vcards;

    // 1: single pick without check box, 2: multiple pick
    private int selectMode = 2;
    private int maxCount = Integer.MAX_VALUE;

    private IPickMemberListener memberListener;
    /**
     * Must not be null, because the check listener calls it without a null check, unlike the
     * member listener.
     */
    private final IPickOrgContactListener orgListener;

    public VcardListAdapter(Context context, IPickOrgContactListener orgSubListener,
                            List<Vcard> vcards,  int selectMode, int maxCount) {
        this.context = context;
        this.orgListener = orgSubListener;
        this.vcards = vcards;
        this.selectMode = selectMode;
        this.maxCount = maxCount;
    }

    public void setMemberListener(IPickMemberListener listener) {
        memberListener = listener;
    }

    public void replaceVcards(final List<Vcard> vcards) {
        // Posted to the main looper so this may be called off the UI thread; the swap and refresh
        // happen later, not before this returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Vcard> oldvcards = swapVcards(vcards);
                if (oldvcards != null) {
                    oldvcards.clear();
                }
            }
        });
    }

    // Returns the previous list, or null if the same list was passed in
    private List<Vcard> swapVcards(List<Vcard> newVcards) {
        List<Vcard> oldVcards = null;
        // This is a reference comparison. Passing the current list again skips the refresh and
        // returns null, so nothing is cleared.
        if (newVcards != vcards) {
            oldVcards = vcards;
            vcards = newVcards;

            notifyDataSetChanged();
        }

        return oldVcards;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createHolder only builds VcardViewHolder, so both casts always succeed.
        bindItem((VcardViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((VcardViewHolder) holder);
    }

    public VcardViewHolder createHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every card uses the same row layout.
        View view = LayoutInflater.from(context).inflate(R.layout.org_contact_list_item, parent, false);
        return new VcardViewHolder(view);
    }

    public void bindItem(VcardViewHolder holder, int position) {
        final Vcard vcard = vcards.get(position);

        final String userdName = vcard.getNickName();
        final String userdId = vcard.getUserId();
        final String avatarUrl = vcard.getAvatarUrl();

        // Non-null when this user is already picked. It drives the check box state and the avatar
        // and single-pick clicks below.
        final BasePickEntity entry = GzbIMClient.getInstance().contactModule().getPickList().getEntryById(userdId);
        GzbAvatarUtils.setCircleAvatar(context, holder.avatarView,
                GzbAvatarUtils.getDefaultUserCircleDrawable(context), avatarUrl);

        holder.nameView.setText(userdName);

        if (selectMode == 1) {
            holder.checkBox.setVisibility(View.GONE);

        } else {
            holder.checkBox.setVisibility(View.VISIBLE);

            // Re-enabled first, since a reused row may still be locked from a non-editable pick.
            holder.checkBox.setEnabled(true);

            if (entry != null) {
                holder.checkBox.setChecked(true);
                if (entry.isEditable()) {
                    holder.checkBox.setEnabled(true);
                } else {
                    holder.checkBox.setEnabled(false);
                }
            } else {
                holder.checkBox.setChecked(false);
            }
            // Attached after setChecked above, so the bind-time change reaches only the previous
            // card's listener, which ignores it because the box is not pressed.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    final String userId = vcard.getUserId();
                    // Built fresh on each callback from the card's user id and work cell. The same
                    // object is added and passed to updateGalleryView.
                    final PickContact pickContact = new PickContact(userId, vcard.getWorkCell(), true);
                    if (holder.checkBox.isPressed()) {
                        if (isChecked) {
                            // With maxCount 5 and 5 already picked, a press that checks this row
                            // is reverted unpressed, 5 is reported and nothing is added.
                            if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= maxCount) {
                                holder.checkBox.setPressed(false);
                                holder.checkBox.setChecked(false);
                                if (memberListener != null) {
                                    memberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                                }
                                return;
                            }

                            GzbIMClient.getInstance().contactModule().getPickList().add(pickContact);
                        } else {
                            GzbIMClient.getInstance().contactModule().getPickList().removeEditableEntry(userId);
                        }

                        // Called on every accepted change, add or remove, before the member
                        // listener is told.
                        orgListener.processSelectAll();
                        orgListener.refreshListViews();

                        if (memberListener != null) {
                            memberListener.updateGalleryView(pickContact, isChecked, false);
                            memberListener.refreshGalleryAndTitle();
                        }
                    }

                }
            });
        }

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (memberListener != null) {
                    if (entry != null) {
                        memberListener.onAvatarClicked(userdId, entry);
                    } else {
                        // When the user is not picked, a new PickContact is built from the card
                        // data for the click.
                        memberListener.onAvatarClicked(userdId, new PickContact(userdId, vcard.getWorkCell(), true));
                    }
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode == 2) {
                    // At the limit only unchecking is allowed, and a disabled box from a
                    // non-editable pick is never toggled.
                    if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= maxCount
                            && !holder.checkBox.isChecked()) {
                        if (memberListener != null) {
                            memberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                        }

                    } else {
                        if (holder.checkBox.isEnabled()) {
                            // Pressed is set around the toggle so the check listener treats it as
                            // a user action. It is cleared afterwards so later programmatic
                            // changes are ignored.
                            holder.checkBox.setPressed(true);
                            if (holder.checkBox.isChecked()) {
                                holder.checkBox.setChecked(false);
                            } else {
                                holder.checkBox.setChecked(true);
                            }
                            holder.checkBox.setPressed(false);
                        }
                    }

                } else {
                    // The single-pick click toggles membership based on the bind-time lookup: it
                    // adds a new PickContact if the user was not picked, otherwise removes it,
                    // then calls completed(). Nothing happens without a member listener.
                    if (memberListener != null) {
                        if (entry == null) {
                            GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(userdId, vcard.getWorkCell(), true));
                        } else {
                            GzbIMClient.getInstance().contactModule().getPickList().removeEditableEntry(vcard.getUserId());
                        }
                        memberListener.completed();
                    }
                }
            }
        });
    }

    public void recycleHolder(VcardViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops the row click listener and clears the avatar view through GlideImageLoader before
        // the holder is reused.
        holder.itemView.setOnClickListener(null);
        GlideImageLoader.clear(holder.avatarView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return vcards != null ? vcards.size() : 0;
    }

    public static class VcardViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarView;
        public TextView nameView;
        public CheckBox checkBox;
        public View divider;

        public VcardViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_check);
            divider = itemView.findViewById(R.id.divider);
            // The divider is always hidden for card rows, so the layout must contain a view with
            // this id or this call throws.
            divider.setVisibility(View.GONE);
        }
    }
}
