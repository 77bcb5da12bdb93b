/*
 * Shows a flat list mixing ContactSection and SubContactInfo objects, giving each kind its own row
 * layout so the list reads as a tree. getItemViewType maps ContactSection to 11 and SubContactInfo
 * to 22, createHolder turns those into a section holder or a simple leaf holder, and bindHolder
 * passes the raw object to that holder. A section row draws its header plus a GridView whose
 * TreeSubContactGridAdapter gives the last child a different drawable from the others. setItems
 * replaces null with an empty list, so once it has run the list is never null.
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

public class TreeContactAdapter extends RecyclerView.Adapter<TreeContactAdapter.TreeContactBaseViewHolder> {

    /**
     * Holds both ContactSection and SubContactInfo entries; each element's class decides its row
     * type.
     */
    private List<Object> items = new LinkedList<>();

    @Override
    public TreeContactBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(TreeContactBaseViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onViewRecycled(TreeContactBaseViewHolder holder) {
        recycleHolder(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // The base default of 0 is kept for anything that is neither kind, including a null entry,
        // and createHolder makes no holder for it.
        int viewType = super.getItemViewType(position);
        Object value = (items != null ? items.get(position) : null);
        if (value instanceof ContactSection) {
            viewType =  11;
        } else if (value instanceof ContactSection.SubContactInfo) {
            viewType =  22;
        }
        return viewType;
    }

    public TreeContactBaseViewHolder createHolder(ViewGroup root, int viewType) {
        TreeContactBaseViewHolder holder = null;
        switch (viewType) {
            case 11:
                holder = TreeContactViewHolder.create(root);
                break;
            case 22:
                holder = TreeSimpleViewHolder.create(root);
                break;
            default:
                break;
        }
        return holder;
    }

    public void bindHolder(TreeContactBaseViewHolder holder, int position) {
        // Raw call: the holder type was chosen from this same item's class, so a section row
        // receives a ContactSection and a leaf row a SubContactInfo.
        holder.bind(items.get(position), position, this);
    }

    public void recycleHolder(TreeContactBaseViewHolder holder) {
        // The base callback runs first, then the holder does its own cleanup.
        super.onViewRecycled(holder);
        holder.unbind(this);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setItems(List<Object> items) {

        // Null becomes an empty list, so swapItems always notifies on a change and getItemCount
        // never sees null after this.
        if (items == null) {
            items = new LinkedList<>();
        }
        List<Object> oldItems = swapItems(items);
        if (oldItems != null) {
            oldItems.clear();
        }
    }

    private List<Object> swapItems(List<Object> sections) {
        List<Object> oldSections = null;

        // The same list again means no notification and nothing cleared. Otherwise the previous
        // list is returned for clearing, so callers must not reuse it.
        if (sections != items) {
            oldSections = items;
            items = sections;

            notifyDataSetChanged();
        }

        return oldSections;
    }

    /**
     * Generic over the item class that each subclass binds.
     */
    public static abstract class TreeContactBaseViewHolder<T> extends RecyclerView.ViewHolder {

        public TreeContactBaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void unbind(TreeContactAdapter adapter);

        abstract void bind(T item, int position, TreeContactAdapter adapter);

    }

    public static class TreeContactViewHolder extends TreeContactBaseViewHolder<ContactSection> {
        protected ImageView icon;
        protected TextView label;
        protected ImageView majorIcon;
        protected ImageView changedTip;
        protected GridView subContactsGrid;

        private TreeContactViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) ViewUtils.findView(itemView, R.id.tenement_icon);
            label = (TextView) ViewUtils.findView(itemView, R.id.tenement_label);
            majorIcon = (ImageView) ViewUtils.findView(itemView, R.id.tenement_major_icon);
            changedTip = (ImageView) ViewUtils.findView(itemView, R.id.changed_tip);
            subContactsGrid = (GridView) ViewUtils.findView(itemView, R.id.sub_contact_infos_container);
        }

        /**
         * This factory is the only way to build the holder, since the constructor is private.
         */
        public static TreeContactViewHolder create(ViewGroup root) {
            View itemView = LayoutInflater.from(root.getContext()).inflate(R.layout.gzb_list_item_multi_contact_tree_layout, root, false);
            return new TreeContactViewHolder(itemView);
        }

        @Override
        void unbind(TreeContactAdapter adapter) {
            // Only the title is cleared; the grid adapter stays for the next bind.
            label.setText(null);
        }

        @Override
        void bind(final ContactSection item, int position, TreeContactAdapter adapter) {
            Context context = itemView.getContext();
            // GlideImageLoader receives the drawable from the section's icon resource and the
            // section's subtitle.
            GlideImageLoader.loadImage(context, icon, context.getResources().getDrawable(item.getIconRes()), item.getSubtitle());
            label.setText(item.getTitle());

            // Adapter position 0 shows majorIcon, and every later section keeps it INVISIBLE so
            // the row layout does not shift. For example, the first section in the list shows it
            // and the third does not.
            if (position > 0) {
                majorIcon.setVisibility(View.INVISIBLE);
            } else {
                majorIcon.setVisibility(View.VISIBLE);
            }
            // Section rows never show the change tip; only grid cells can.
            changedTip.setVisibility(View.INVISIBLE);

            List<ContactSection.SubContactInfo> subContactInfos = item.getSubContacts();
            // There is one grid adapter per holder, created on the first bind. Rebinding to
            // another section replaces its list and posts a refresh.
            TreeSubContactGridAdapter subAdapter = (TreeSubContactGridAdapter) subContactsGrid.getAdapter();
            if (subAdapter == null) {
                final TreeSubContactGridAdapter newAdapter = createGridAdapter(subContactInfos);
                subContactsGrid.setAdapter(newAdapter);
                // Scrapped grid cells drop their click listener through the holder kept in their
                // tag.
                subContactsGrid.setRecyclerListener(new AbsListView.RecyclerListener() {
                    @Override
                    public void onMovedToScrapHeap(View view) {
                        TreeSubContactGridAdapter.TreeSubContactViewHolder holder = (TreeSubContactGridAdapter.TreeSubContactViewHolder) ViewUtils.getTag(view, R.id.view_holder);
                        newAdapter.recycleView(holder);
                    }
                });
            } else {
                subAdapter.setSubContacts(subContactInfos);
            }
        }

        private TreeSubContactGridAdapter createGridAdapter(List<ContactSection.SubContactInfo> subContactInfos) {
            return new TreeSubContactGridAdapter(subContactInfos);
        }
    }

    /**
     * Leaf row for a SubContactInfo placed directly in the list.
     */
    public static class TreeSimpleViewHolder extends TreeContactBaseViewHolder<ContactSection.SubContactInfo> {
        protected ImageView icon;
        protected TextView label;

        private TreeSimpleViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) ViewUtils.findView(itemView, R.id.tenement_icon);
            label = (TextView) ViewUtils.findView(itemView, R.id.tenement_label);
        }

        public static TreeSimpleViewHolder create(ViewGroup root) {
            View itemView = LayoutInflater.from(root.getContext()).inflate(R.layout.gzb_list_item_multi_contact_simple, root, false);
            return new TreeSimpleViewHolder(itemView);
        }

        /**
         * Nothing is cleared here; the click listener stays until the next bind overwrites it.
         */
        @Override
        void unbind(TreeContactAdapter adapter) {
        }

        @Override
        void bind(ContactSection.SubContactInfo item, int position, TreeContactAdapter adapter) {
            Context context = itemView.getContext();
            GlideImageLoader.loadImage(context, icon, context.getResources().getDrawable(item.iconRes), item.iconUrl);
            label.setText(item.title);

            // The row click is forwarded to the sub-contact.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(v);
                }
            });
        }

    }

    /**
     * Grid of one section's children. Cells are reused the same way as in the list holders, but
     * the icons come from two fixed drawables chosen by position.
     */
    public static class TreeSubContactGridAdapter extends BaseAdapter {
        private List<ContactSection.SubContactInfo> subContacts;

        public TreeSubContactGridAdapter(List<ContactSection.SubContactInfo> items) {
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
            // Every cell id is 0; ids are not declared stable.
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View rootView;
            TreeSubContactViewHolder holder;
            // A reused cell already carries its holder in the view_holder tag; a new cell is
            // inflated and tagged before binding.
            if (convertView != null) {
                rootView = convertView;
                holder = (TreeSubContactViewHolder) ViewUtils.getTag(rootView, R.id.view_holder);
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
            // The list swap is immediate, but the notification runs later on the main looper, even
            // from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        public TreeSubContactViewHolder createView(ViewGroup parent, int viewType) {
            View rootView = ViewUtils.inflate(parent.getContext(), R.layout.gzb_grid_item_multi_contact_tree_layout, parent, false);
            return new TreeSubContactViewHolder(rootView);
        }

        public void recycleView(TreeSubContactViewHolder holder) {
            holder.rootView.setOnClickListener(null);
        }

        public void bindView(TreeSubContactViewHolder holder, int position) {
            final Context context = holder.rootView.getContext();
            final ContactSection.SubContactInfo subContact = subContacts.get(position);
            // The last cell gets tier02 and the others tier01. With three children, positions 0
            // and 1 show tier01 and position 2 shows tier02; a single child is itself last and
            // shows tier02.
            if (position == getCount() - 1) {
                holder.icon.setImageResource(R.drawable.gzb_ic_tenement_tier02);
            } else {
                holder.icon.setImageResource(R.drawable.gzb_ic_tenement_tier01);
            }
            holder.title.setText(subContact.title);
            // INVISIBLE reserves the tip's space so cell titles stay aligned.
            holder.changedTip.setVisibility(subContact.hasChanged ? View.VISIBLE : View.INVISIBLE);
            // recycleView removes this listener when the cell goes to the scrap heap.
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
        public static class TreeSubContactViewHolder {
            View rootView;
            ImageView icon;
            TextView title;
            ImageView changedTip;

            public TreeSubContactViewHolder(View rootView) {
                this.rootView = rootView;
                this.icon = (ImageView) ViewUtils.findView(rootView, android.R.id.icon);
                this.title = (TextView) ViewUtils.findView(rootView, android.R.id.title);
                this.changedTip = (ImageView) ViewUtils.findView(rootView, R.id.changed_tip);
            }
        }
    }


}
