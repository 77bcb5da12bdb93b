/*
 * Shows PickItem rows in a RecyclerView and lets the user add or remove each row's entry from the
 * pick list held by GzbIMClient's contact module. The adapter chooses a view type from the entry's
 * class and builds a ContactViewHolder or ChatRoomViewHolder through PickViewHolder.create. Each
 * holder gets the select mode, the limit and the listeners when it is created. On bind, a holder
 * checks whether its entry is already in the pick list to set its check box, then wires check,
 * avatar and row clicks that change the pick list and notify the member and search listeners. In
 * single-pick mode a row click adds the entry and calls completed().
 */
package com.renlelia.gzb.adapter.pick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.listener.IPickSearchContactListener;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.Utils;

import java.util.List;

public class PickListAdapter extends RecyclerView.Adapter {
    private static final String TAG = PickListAdapter.class.getSimpleName();

    private Context context;

    /**
     * The adapter takes over this list once it is passed in: replaceItems clears the previous list
     * after swapping, so a caller must not keep using a list it has replaced.
     */
    private List<PickItem> items;

    // 1: single pick without check box, 2: multiple pick
    private int selectMode = 2;
    /**
     * Always overwritten by the constructor. Each holder compares it against the pick list's count
     * before an entry is added.
     */
    private int maxCount = Integer.MAX_VALUE;

    private IPickMemberListener memberListener = null;
    private IPickSearchContactListener searchListener = null;

    /**
     * selectMode 1 means single pick and 2 means multi-pick. maxCount caps the pick list's size
     * when a row is checked.
     */
    public PickListAdapter(Context context, List<PickItem> items, int selectMode, int maxCount) {
        this.context = context;
        this.items = items;
        this.selectMode = selectMode;
        this.maxCount = maxCount;
    }

    /**
     * Only holders created after this call receive the listener, because createHolder copies the
     * reference into each holder when it is created.
     */
    public void setMemberListener(IPickMemberListener listener) {
        memberListener = listener;
    }

    public void setSearchContactListener(IPickSearchContactListener listener) {
        searchListener = listener;
    }

    /**
     * Swaps in the new list on the main thread through Utils.runOnMainThread, then clears the
     * previous list. Passing the current list again changes nothing and clears nothing.
     */
    public void replaceItems(final List<PickItem> items) {
        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<PickItem> oldItems = swapItems(items);
                if (oldItems != null) {
                    // Runs after notifyDataSetChanged has been issued for the new list, so the
                    // list being emptied is no longer the adapter's data.
                    oldItems.clear();
                }
            }
        });
    }

    // Returns the previous list, or null if the same list was passed in
    private List<PickItem> swapItems(List<PickItem> newItems) {
        List<PickItem> oldItems = null;
        // This is a reference comparison. A different list with equal contents still causes a swap
        // and a full refresh.
        if (newItems != items) {
            oldItems = items;
            items = newItems;

            // Runs on the main thread, so the view is notified together with the swap.
            notifyDataSetChanged();
        }

        return oldItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, so the cast always finds a PickViewHolder.
        bindItem((PickViewHolder) holder, position);
    }

    public PickViewHolder createHolder(ViewGroup parent, int viewType) {
        // Every holder gets the adapter's current mode, limit and listeners and keeps its own
        // copies from then on.
        PickViewHolder holder = PickViewHolder.create(context, parent, viewType, selectMode, maxCount);
        holder.setMemberListener(memberListener);
        holder.setSearchContactListener(searchListener);
        return holder;
    }

    public void bindItem(PickViewHolder holder, int position) {
        // The holder is passed to itself as the second argument, and bind uses it to reach
        // rootView.
        holder.bind(items.get(position), holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Guards a null list. getItemCount reports zero items in that case.
        if (items == null) {
            return super.getItemViewType(position);
        }

        // Only a PickChatRoom entry gets the chat-room row. Contacts, local contacts, public and
        // visitor accounts and any other class all use the contact row.
        Object entry = items.get(position).getEntry();
        if (entry instanceof PickChatRoom) {
            return PickViewHolder.TYPE_CHAT_ROOM;
        } else {
            return PickViewHolder.TYPE_CONTACT;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Base class for both row kinds. It keeps the context, root view, select mode, limit and
     * listeners that subclasses read in bind.
     */
    public static abstract class PickViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_CONTACT = 0;
        public static final int TYPE_CHAT_ROOM = 1;

        protected Context context;

        protected View rootView;


        protected int selectMode = 2;
        protected int maxCount = Integer.MAX_VALUE;

        protected IPickMemberListener memberListener = null;
        protected IPickSearchContactListener searchListener = null;

        /**
         * Subclasses call this with the item view's own context.
         */
        public PickViewHolder(Context context, View itemView, int selectMode, int maxCount) {
            super(itemView);
            this.context = context;
            this.rootView = itemView;
            this.selectMode = selectMode;
            this.maxCount = maxCount;
        }

        /**
         * Both types inflate the same row layout and differ only in the holder class that binds
         * it. Any other view type throws IllegalArgumentException, so getItemViewType must return
         * one of these two constants.
         */
        public static PickViewHolder create(Context context, ViewGroup parent, int viewType, int selectMode, int maxCount) {
            View view;
            switch (viewType) {
                case TYPE_CONTACT:
                    view = LayoutInflater.from(context).inflate(R.layout.org_contact_list_item, parent, false);
                    return new ContactViewHolder(view, selectMode, maxCount);
                case TYPE_CHAT_ROOM:
                    view = LayoutInflater.from(context).inflate(R.layout.org_contact_list_item, parent, false);
                    return new ChatRoomViewHolder(view, selectMode, maxCount);
                default:
                    throw new IllegalArgumentException("no ViewHolder.TYPE_***  == " + viewType);
            }
        }

        public void setMemberListener(IPickMemberListener listener) {
            this.memberListener = listener;
        }

        public void setSearchContactListener(IPickSearchContactListener listener) {
            this.searchListener = listener;
        }


        /**
         * Called on every bind of a reused holder, so implementations set every view state and
         * replace every listener for the new item.
         */
        public abstract void bind(PickItem pickItem, PickViewHolder holder, int position);
    }

    /**
     * Row for any entry that is not a chat room. It has a subtitle, extra text, a check box in
     * multi-pick mode and a clickable avatar.
     */
    public static class ContactViewHolder extends PickViewHolder {

        public ImageView avatarView;
        public TextView subTitleView;
        public TextView nameView;
        public TextView extraView;
        public CheckBox checkBox;


        public ContactViewHolder(View itemView, int selectMode, int maxCount) {
            super(itemView.getContext(), itemView, selectMode, maxCount);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            extraView = (TextView) itemView.findViewById(R.id.tv_extra);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_check);
            subTitleView = (TextView) ViewUtils.findView(itemView, R.id.tv_sub_title);
        }

        @Override
        public void bind(final PickItem pickItem, PickViewHolder holder, int position) {
            // A non-null result means the entry is already in the pick list. Local contacts are
            // matched by phone number and all other entries by user id.
            final BasePickEntity entry;
            if (pickItem.entry instanceof PickLocalContact) {
                entry = GzbIMClient.getInstance().contactModule().getPickList().getEntryByPhone(((PickLocalContact)pickItem.entry).getPhoneNum());
            } else {
                entry = GzbIMClient.getInstance().contactModule().getPickList().getEntryById(pickItem.userId);
            }
            GzbAvatarUtils.setCircleAvatar(context, avatarView,
                    GzbAvatarUtils.getDefaultUserCircleDrawable(context), pickItem.avatarUrl);
            // Set on every bind, even when null, so a reused row does not keep an earlier
            // subtitle.
            subTitleView.setText(pickItem.subTitle);

            nameView.setText(pickItem.displayName);

            // GONE removes the extra line from the layout when there is no text, and the else
            // branch restores it for reused rows.
            if (CollectionUtils.isEmpty(pickItem.extraText)) {
                extraView.setVisibility(View.GONE);
            } else {
                extraView.setVisibility(View.VISIBLE);
                extraView.setText(pickItem.extraText);
            }

            // Mode 1 hides the check box and any other value shows it. The row click below,
            // however, treats only 2 as multi-pick.
            if (selectMode == 1) {
                checkBox.setVisibility(View.GONE);

            } else {
                checkBox.setVisibility(View.VISIBLE);

                // Re-enabled first because a reused holder may still be disabled from an earlier
                // non-editable entry.
                checkBox.setEnabled(true);

                // Already-picked entries show as checked. Entries the pick list reports as not
                // editable are also disabled, so the user cannot unpick them. For example, an
                // entry whose isEditable() is false stays checked and disabled.
                if (entry != null) {
                    checkBox.setChecked(true);
                    if (entry.isEditable()) {
                        checkBox.setEnabled(true);
                    } else {
                        checkBox.setEnabled(false);
                    }
                } else {
                    checkBox.setChecked(false);
                }

                // Attached after setChecked above, so that programmatic change reached only the
                // listener left from the holder's previous item. That listener's isPressed guard
                // ignores it.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // userId is used for removal. The entity worked out below only feeds the
                        // gallery update.
                        String userId = pickItem.userId;
                        final BasePickEntity entity;
                        // Every branch yields the same object typed as BasePickEntity. An entry
                        // that is not a BasePickEntity throws ClassCastException in the last
                        // branch.
                        if (pickItem.entry instanceof PickContact) {
                            entity = (PickContact) pickItem.entry;
                        } else if (pickItem.entry instanceof PickChatRoom) {
                            entity = (PickChatRoom) pickItem.entry;
                        } else if (pickItem.entry instanceof PickLocalContact) {
                            entity = (PickLocalContact)pickItem.entry;
                        } else if (pickItem.entry instanceof PickPublicAccount) {
                            entity = (PickPublicAccount)pickItem.entry;
                        } else if (pickItem.entry instanceof PickVisitorAccount) {
                            entity = (PickVisitorAccount)pickItem.entry;
                        } else {
                            entity = (BasePickEntity) pickItem.entry;
                        }

                        // Only pressed changes act. The row click sets pressed before toggling,
                        // while bind's setChecked and the revert below run unpressed and are
                        // ignored.
                        if (checkBox.isPressed()) {
                            if (isChecked) {
                                // Limit check before adding. With maxCount 3 and 3 entries picked,
                                // checking a fourth row reverts the box, reports 3 through
                                // onCntOverLimit and adds nothing.
                                if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= maxCount) {
                                    // Pressed is cleared first, so the nested onCheckedChanged
                                    // fired by setChecked(false) is ignored instead of removing an
                                    // entry.
                                    checkBox.setPressed(false);
                                    checkBox.setChecked(false);
                                    if (memberListener != null) {
                                        memberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                                    }
                                    return;
                                }

                                // Casts to the concrete class so the matching add overload runs.
                                // An entry of any other class is not added, but the listeners
                                // below are still notified.
                                if (pickItem.entry instanceof PickContact) {
                                    GzbIMClient.getInstance().contactModule().getPickList().add((PickContact)pickItem.entry);
                                } else if (pickItem.entry instanceof PickLocalContact) {
                                    GzbIMClient.getInstance().contactModule().getPickList().add((PickLocalContact)pickItem.entry);
                                } else if (pickItem.entry instanceof PickPublicAccount) {
                                    GzbIMClient.getInstance().contactModule().getPickList().add((PickPublicAccount)pickItem.entry);
                                } else if (pickItem.entry instanceof PickVisitorAccount) {
                                    GzbIMClient.getInstance().contactModule().getPickList().add((PickVisitorAccount)pickItem.entry);
                                } else if (pickItem.entry instanceof PickChatRoom) {
                                    GzbIMClient.getInstance().contactModule().getPickList().add((PickChatRoom)pickItem.entry);
                                }

                            } else {
                                // Removal goes by user id, even for local contacts, whose lookup
                                // in bind used the phone number.
                                GzbIMClient.getInstance().contactModule().getPickList().removeEditableEntry(userId);
                            }

                            // Runs after the pick list has changed, passing the new checked state,
                            // so the gallery and title are refreshed from the updated list.
                            if (memberListener != null) {
                                memberListener.updateGalleryView(entity, isChecked, false);
                                memberListener.refreshGalleryAndTitle();
                            }
                            if (searchListener != null) {
                                searchListener.refreshTempLayout();
                            }
                        }

                    }
                });
            }

            // Captures the pick-list entry found at bind time. The avatar click passes it if
            // present, otherwise the item's own entry cast by class, and calls nothing for any
            // other class.
            final BasePickEntity entity = entry;
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (memberListener != null) {
                        if (entity != null) {
                            memberListener.onAvatarClicked(pickItem.userId, entity);
                        } else {
                            if (pickItem.entry instanceof PickContact) {
                                memberListener.onAvatarClicked(pickItem.userId, (PickContact)pickItem.entry);
                            } else if (pickItem.entry instanceof PickLocalContact) {
                                memberListener.onAvatarClicked(pickItem.userId, (PickLocalContact)pickItem.entry);
                            } else if (pickItem.entry instanceof PickPublicAccount) {
                                memberListener.onAvatarClicked(pickItem.userId, (PickPublicAccount)pickItem.entry);
                            } else if (pickItem.entry instanceof PickVisitorAccount) {
                                memberListener.onAvatarClicked(pickItem.userId, (PickVisitorAccount)pickItem.entry);
                            } else if (pickItem.entry instanceof PickChatRoom) {
                                memberListener.onAvatarClicked(pickItem.userId, (PickChatRoom)pickItem.entry);
                            }
                        }
                    }
                }
            });

            // In mode 2 a row click toggles the check box as if it were pressed, which runs the
            // check listener's add or remove. In any other mode it picks the entry and finishes.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode == 2) {
                        // Blocks only checking a new row at the limit, so an already checked row
                        // can still be unchecked. A disabled box, meaning a non-editable pick, is
                        // left as it is.
                        if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= maxCount
                                && !checkBox.isChecked()) {
                            if (memberListener != null) {
                                memberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                            }
                        } else {
                            if (checkBox.isEnabled()) {
                                // Marking the box pressed makes the check listener accept this
                                // change as a user action.
                                checkBox.setPressed(true);
                                if (checkBox.isChecked()) {
                                    checkBox.setChecked(false);
                                } else {
                                    checkBox.setChecked(true);
                                }
                            }
                        }

                    } else {
                        // Without a member listener, the single-pick click does nothing, not even
                        // adding to the pick list.
                        if (memberListener != null) {
                            if (pickItem.entry instanceof PickContact) {
                                GzbIMClient.getInstance().contactModule().getPickList().add((PickContact)pickItem.entry);
                            } else if (pickItem.entry instanceof PickLocalContact) {
                                GzbIMClient.getInstance().contactModule().getPickList().add((PickLocalContact)pickItem.entry);
                            } else if (pickItem.entry instanceof PickPublicAccount) {
                                GzbIMClient.getInstance().contactModule().getPickList().add((PickPublicAccount)pickItem.entry);
                            } else if (pickItem.entry instanceof PickVisitorAccount) {
                                GzbIMClient.getInstance().contactModule().getPickList().add((PickVisitorAccount)pickItem.entry);
                            } else if (pickItem.entry instanceof PickChatRoom) {
                                GzbIMClient.getInstance().contactModule().getPickList().add((PickChatRoom)pickItem.entry);
                            }

                            // Called after the add, so the listener finds the chosen entry in the
                            // pick list.
                            memberListener.completed();
                        }
                    }
                }
            });

        }
    }

    /**
     * Row for PickChatRoom entries. It uses the same check and row-click flow as the contact row,
     * but with a chat-room default avatar, a verified icon, no subtitle and no avatar click.
     */
    public static class ChatRoomViewHolder extends PickViewHolder {

        public ImageView avatarView;
        public TextView nameView;
        public TextView extraView;
        public CheckBox checkBox;


        public ChatRoomViewHolder(View itemView, int selectMode, int maxCount) {
            super(itemView.getContext(), itemView, selectMode, maxCount);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            extraView = (TextView) itemView.findViewById(R.id.tv_extra);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_check);

            rootView = itemView;
        }

        @Override
        public void bind(final PickItem pickItem, PickViewHolder holder, int position) {
            // Looked up only by user id. A non-null result means the chat room is already picked.
            final BasePickEntity entry = GzbIMClient.getInstance().contactModule().getPickList().getEntryById(pickItem.userId);

            GzbAvatarUtils.setCircleAvatar(context, avatarView,
                    GzbAvatarUtils.getDefaultChatRoomCircleDrawable(context), pickItem.avatarUrl);

            // Shows the verified icon left of the name with 6 dp padding. The else branch clears
            // it, because the holder may be reused from a verified room.
            if (pickItem.verified) {
                Drawable drawable = context.getResources().getDrawable(R.drawable.icon_v);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds
                // are set to its minimum size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nameView.setCompoundDrawables(drawable, null, null, null);
                nameView.setCompoundDrawablePadding(DensityUtils.dip2px(context, 6.0F));
            } else {
                nameView.setCompoundDrawables(null, null, null, null);
            }

            nameView.setText(pickItem.displayName);

            if (CollectionUtils.isEmpty(pickItem.extraText)) {
                extraView.setVisibility(View.GONE);
            } else {
                extraView.setVisibility(View.VISIBLE);
                extraView.setText(pickItem.extraText);
            }

            if (selectMode == 1) {
                checkBox.setVisibility(View.GONE);

            } else {
                checkBox.setVisibility(View.VISIBLE);

                // Re-enabled first because a reused row may still be disabled from a non-editable
                // pick.
                checkBox.setEnabled(true);

                if (entry != null) {
                    checkBox.setChecked(true);
                    if (entry.isEditable()) {
                        checkBox.setEnabled(true);
                    } else {
                        checkBox.setEnabled(false);
                    }
                } else {
                    checkBox.setChecked(false);
                }
                // Attached after setChecked above, so the bind-time change reached only the
                // previous item's listener, which ignores it because the box was not pressed.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String userId = pickItem.userId;
                        final BasePickEntity entity;
                        // getItemViewType routes only PickChatRoom entries here. Any other entry
                        // is cast only for the gallery update and is never added below.
                        if (pickItem.entry instanceof PickChatRoom) {
                            entity = (PickChatRoom) pickItem.entry;
                        } else {
                            entity = (BasePickEntity) pickItem.entry;
                        }

                        if (checkBox.isPressed()) {
                            if (isChecked) {
                                // Same limit rule as the contact row: at or above maxCount the
                                // check is reverted unpressed and the current count is reported.
                                if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= maxCount) {
                                    checkBox.setPressed(false);
                                    checkBox.setChecked(false);
                                    if (memberListener != null) {
                                        memberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                                    }
                                    return;
                                }

                                if (pickItem.entry instanceof PickChatRoom) {
                                    GzbIMClient.getInstance().contactModule().getPickList().add((PickChatRoom)pickItem.entry);
                                }

                            } else {
                                // Unchecking removes by user id through removeEditableEntry.
                                GzbIMClient.getInstance().contactModule().getPickList().removeEditableEntry(userId);
                            }

                            if (memberListener != null) {
                                memberListener.updateGalleryView(entity, isChecked, false);
                                memberListener.refreshGalleryAndTitle();
                            }
                            if (searchListener != null) {
                                searchListener.refreshTempLayout();
                            }
                        }
                    }
                });
            }

            // Same row-click rules as the contact row. Mode 2 toggles the box as a press, and
            // other modes add the chat room and call completed() when a member listener is set.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode == 2) {
                        if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= maxCount
                                && !checkBox.isChecked()) {
                            if (memberListener != null) {
                                memberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                            }
                        } else {
                            if (checkBox.isEnabled()) {
                                checkBox.setPressed(true);
                                if (checkBox.isChecked()) {
                                    checkBox.setChecked(false);
                                } else {
                                    checkBox.setChecked(true);
                                }
                            }
                        }
                    } else {
                        if (memberListener != null) {
                            if (pickItem.entry instanceof PickChatRoom) {
                                GzbIMClient.getInstance().contactModule().getPickList().add((PickChatRoom)pickItem.entry);
                            }

                            memberListener.completed();
                        }
                    }
                }
            });

        }
    }

}
