/*
 * Lists ContactSection entries in a RecyclerView, each row showing a section title and a GridView
 * of that section's sub-contacts. getViewType picks the row type and only type 1 gets a holder;
 * bind and unbind are routed through the holder so it fills or clears itself. Each row holder
 * builds one SubContactGridAdapter on its first bind and afterwards only hands it the next
 * sub-contact list, so a recycled row keeps its grid adapter. setItems swaps the whole list, and
 * refreshItem redraws a single row, optionally only when a given sub-contact belongs to it.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.model.contact.ContactSection;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.util.LinkedList;
import java.util.List;

public class MultiContactAdapter extends RecyclerView.Adapter<MultiContactAdapter.MultiContactBaseViewHolder> {

    /**
     * Null after setItems(null). Every reader checks for that except bindHolder, which only runs
     * while getItemCount is positive.
     */
    private List<ContactSection> items = new LinkedList<>();

    @Override
    public MultiContactBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(MultiContactBaseViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onViewRecycled(MultiContactBaseViewHolder holder) {
        recycleHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // The position is only passed through; the type depends solely on the item.
        return MultiContactBaseViewHolder.getViewType(items != null ? items.get(position) : null, position);
    }

    public MultiContactBaseViewHolder createHolder(ViewGroup root, int viewType) {
        return MultiContactBaseViewHolder.createViewHolder(root, viewType);
    }

    public void bindHolder(MultiContactBaseViewHolder holder, int position) {
        holder.bind(items.get(position), position, this);
    }

    public void recycleHolder(MultiContactBaseViewHolder holder) {
        // The base callback runs first, then the holder clears its own views.
        super.onViewRecycled(holder);
        holder.unbind(this);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * No thread hop here, unlike the sub-grid adapter. The old list is emptied after the swap, so
     * callers must hand over a fresh list each time.
     */
    public void setItems(List<ContactSection> items) {
        List<ContactSection> oldItems = swapItems(items);
        if (oldItems != null) {
            oldItems.clear();
        }
    }

    private List<ContactSection> swapItems(List<ContactSection> sections) {
        List<ContactSection> oldSections = null;

        // Reference comparison: passing the current list again does nothing and returns null, so
        // it is not cleared. A null list is stored without a notification and then reads as zero
        // items.
        if (sections != items) {
            oldSections = items;
            items = sections;

            if (sections != null) {
                notifyDataSetChanged();
            }
        }


        return oldSections;
    }

    /**
     * Finds the row by equals through indexOf. With subItem given, the row is redrawn only if that
     * sub-contact is in the item's current list; with null it is redrawn unconditionally. A null
     * item, an unset or empty list, or an item not present does nothing.
     */
    public void refreshItem(ContactSection item, ContactSection.SubContactInfo subItem) {
        if (item == null || items == null || items.isEmpty()) {
            return;
        }

        int position = items.indexOf(item);
        if (-1 != position) {
            if (subItem != null) {
                List<ContactSection.SubContactInfo> subContactInfos = item.getSubContacts();
                if (subContactInfos != null && -1 != subContactInfos.indexOf(subItem)) {
                    notifyItemChanged(position);
                }
            } else {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Generic over the item type, but the adapter uses it raw, so bind receives whatever item
     * getViewType mapped to this holder.
     */
    public static abstract class MultiContactBaseViewHolder<CI extends ContactSection> extends RecyclerView.ViewHolder {

        public MultiContactBaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void unbind(MultiContactAdapter adapter);

        abstract void bind(CI item, int position, MultiContactAdapter adapter);

        public static int getViewType(ContactSection item, int position) {
            int viewType;
            // A null item gets type 0 and any ContactSection gets 1.
            if (item instanceof ContactSection) {
                viewType = 1;
            } else {
                viewType = 0;
            }
            return viewType;
        }

        /**
         * Only type 1 inflates a row; every other type leaves the holder null.
         */
        final static MultiContactBaseViewHolder createViewHolder(ViewGroup root, int viewType) {
            MultiContactBaseViewHolder holder = null;
            switch (viewType) {
                case 1:
                    View itemView = LayoutInflater.from(root.getContext()).inflate(R.layout.gzb_list_item_multi_contact, root, false);
                    holder = new MultiContactViewHolder(itemView);
                    break;
                default:
                    break;
            }
            return holder;
        }

    }

    public static class MultiContactViewHolder extends MultiContactBaseViewHolder<ContactSection> {
        protected TextView label;
        protected GridView subContactsGrid;

        public MultiContactViewHolder(View itemView) {
            super(itemView);
            label = (TextView) ViewUtils.findView(itemView, R.id.tenement_label);
            subContactsGrid = (GridView) ViewUtils.findView(itemView, R.id.sub_contact_infos_container);
        }

        @Override
        void unbind(MultiContactAdapter adapter) {
            // Only the title is cleared on recycle; the grid keeps its adapter for the next bind.
            label.setText(null);
        }

        @Override
        void bind(final ContactSection item, int position, MultiContactAdapter adapter) {
            // A hidden label uses GONE so it takes no space; its text is set either way.
            if (item.isExpanded()) {
                label.setVisibility(View.VISIBLE);
            }else {
                label.setVisibility(View.GONE);
            }
            label.setText(item.getTitle());

            List<ContactSection.SubContactInfo> subContactInfos = item.getSubContacts();
            // The grid adapter is created once per holder. Later binds, including binds to a
            // different section after recycling, only swap its list.
            SubContactGridAdapter subAdapter = (SubContactGridAdapter) subContactsGrid.getAdapter();
            if (subAdapter == null) {
               final SubContactGridAdapter newAdapter = createGridAdapter(subContactInfos);
                subContactsGrid.setAdapter(newAdapter);
                // As grid cells move to the scrap heap, their click listener is removed through
                // the holder stored in the cell's tag.
                subContactsGrid.setRecyclerListener(new AbsListView.RecyclerListener() {
                    @Override
                    public void onMovedToScrapHeap(View view) {
                        SubContactGridAdapter.SubContactViewHolder holder = (SubContactGridAdapter.SubContactViewHolder) ViewUtils.getTag(view, R.id.view_holder);
                        newAdapter.recycleView(holder);
                    }
                });
            } else {
                subAdapter.setSubContacts(subContactInfos);
            }
        }

        private SubContactGridAdapter createGridAdapter(List<ContactSection.SubContactInfo> subContactInfos) {
            return new SubContactGridAdapter(subContactInfos);
        }
    }

    public static class SubContactGridAdapter extends BaseAdapter {
        private List<ContactSection.SubContactInfo> subContacts;

        public SubContactGridAdapter(List<ContactSection.SubContactInfo> items) {
            subContacts = items;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getCount() {
            return subContacts != null ? subContacts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return subContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports id 0; BaseAdapter does not declare stable ids by default.
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View rootView;
            SubContactViewHolder holder;
            // A reused cell carries its holder in the view_holder tag set when the cell was first
            // inflated; a new cell gets that tag before binding.
            if (convertView != null) {
                rootView = convertView;
                holder = (SubContactViewHolder) ViewUtils.getTag(rootView, R.id.view_holder);
            } else {
                int viewType = getItemViewType(position);
                holder = createView(parent, viewType);
                rootView = holder.rootView;
                ViewUtils.setTag(rootView, R.id.view_holder, holder);
            }
            bindView(holder, position);
            return rootView;
        }

        public void setSubContacts(List<ContactSection.SubContactInfo> items) {
            this.subContacts = items;
            // The list is swapped at once, but the notification is posted to the main looper, so
            // it runs later even when called from the main thread. Until then getCount already
            // reflects the new list.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        public SubContactViewHolder createView(ViewGroup parent, int viewType) {
            View rootView = ViewUtils.inflate(parent.getContext(), R.layout.gzb_grid_item_multi_contact, parent, false);
            return new SubContactViewHolder(rootView);
        }

        public void recycleView(SubContactViewHolder holder) {
            holder.rootView.setOnClickListener(null);
        }

        public void bindView(SubContactViewHolder holder, int position) {
            final Context context = holder.rootView.getContext();
            final ContactSection.SubContactInfo subContact = subContacts.get(position);
            // GlideImageLoader receives the drawable from iconRes and the sub-contact's iconUrl.
            GlideImageLoader.loadImage(context, holder.icon, context.getResources().getDrawable(subContact.iconRes), subContact.iconUrl);
            holder.title.setText(subContact.title);
            // INVISIBLE keeps the tip's space, so titles line up whether or not a change is
            // flagged.
            holder.changedTip.setVisibility(subContact.hasChanged ? View.VISIBLE : View.INVISIBLE);
            // The click is forwarded to the sub-contact; recycleView removes this listener when
            // the cell is scrapped.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subContact.onClick(v);
                }
            });
        }

        /**
         * Holder kept in each grid cell's tag; it looks up the platform icon and title ids plus
         * the change tip.
         */
        public static class SubContactViewHolder {
            View rootView;
            ImageView icon;
            TextView title;
            ImageView changedTip;

            public SubContactViewHolder(View rootView) {
                this.rootView = rootView;
                this.icon = (ImageView) ViewUtils.findView(rootView, android.R.id.icon);
                this.title = (TextView) ViewUtils.findView(rootView, android.R.id.title);
                this.changedTip = (ImageView) ViewUtils.findView(rootView, R.id.changed_tip);
            }
        }
    }

}
