/*
 * Shows a list of languages, marks one entry at a time as selected, and reports each change of
 * selection to an optional listener. setEntries swaps in a new list, empties the old one and then
 * selects the given entry by locale, while a row click selects by position. Selection state lives
 * on the entries themselves through their selected flag and in selectedEntry. Bound rows show a
 * check image taken from that flag. Entries are matched by locale alone, so two entries with the
 * same locale count as equal.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;

import java.util.List;
import java.util.Locale;

/**
 * Switch language adapter.
 */
public class LanguageSwitchListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<LanguageEntity> entries;
    private LanguageEntity selectedEntry;
    private OnSwitchLanguageListener listener;
    
    public LanguageSwitchListAdapter(Context context) {
        this.context = context;
    }
    
    public void setOnSwitchLanguageListener(OnSwitchLanguageListener listener) {
        this.listener = listener;
    }

    public void setEntries(List<LanguageEntity> entries, LanguageEntity selectedEntry) {
        // The old list is emptied after the swap, so a caller must not hand that list object back
        // expecting its contents. Passing the current list again returns null and clears nothing.
        final List<LanguageEntity> old = swapEntries(entries);
        
        if (old != null) {
            old.clear();
        }
        
        // Runs after the swap, so the lookup is made in the new list.
        switchLanguage(selectedEntry);
    }

    private List<LanguageEntity> swapEntries(List<LanguageEntity> newEntries) {
        List<LanguageEntity> oldEntries = null;
        
        if (newEntries != entries) {
            oldEntries = entries;
            entries = newEntries;

            if (newEntries != null) {
                notifyDataSetChanged();
            }
        }
        
        return oldEntries;
    }

    private void switchLanguage(LanguageEntity entity) {
        // indexOf uses LanguageEntity.equals, so any entry with the same locale matches. If none
        // matches, the selection stays as it was and only an error is logged.
        int index = entries.indexOf(entity);
        if (index != -1) {
            selectEntry(index);
        } else {
            Logger.e("LanguageSwitchListAdapter", "#switchLanguage: Switch language fail!");
        }
    }

    private void selectEntry(int position) {
        // The previous entry is unmarked first, then the new one is marked. Re-selecting the same
        // entry, for example clicking the checked row, sets its flag to false and then true again.
        // Because equals then holds, nothing is redrawn and the listener is not called.
        final LanguageEntity oldEntry = selectedEntry;
        
        if (oldEntry != null) {
            oldEntry.setSelected(false);
        }
        
        selectedEntry = getEntry(position).setSelected(true);
        
        if (selectedEntry != null && !selectedEntry.equals(oldEntry)) {
            notifyDataSetChanged();
            
            if (listener != null) {
                listener.onSelectLanguage(selectedEntry);
            }
        }
    }
    
    public LanguageViewHolder createItemView(ViewGroup parent, int viewType) {
        View view = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_language, parent, false);

        return new LanguageViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((LanguageViewHolder) holder, position);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }
    
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((LanguageViewHolder) holder);
    }
    
    public void bindViewHolder(LanguageViewHolder holder, final int position) {
        LanguageEntity entry = entries.get(position);
        
        // Stored on the holder before bind, because bind is what attaches it to the row view.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEntry(position);
            }
        });
        
        holder.bind(entry, position);
    }

    public void recycleViewHolder(LanguageViewHolder holder) {
        super.onViewRecycled(holder);

        // Both the row's listener and the one held by the holder are dropped, so a recycled row
        // has no click target until it is bound again.
        holder.clearClickListener();
        holder.setClickListener(null);
    }
    
    @Override
    public int getItemCount() {
        return entries != null ? entries.size() : 0;
    }

    public LanguageEntity getEntry(int position) {
        // Returns null when there is no list; an out-of-range position still throws from List.get.
        return entries != null ? entries.get(position) : null;
    }

    public static class LanguageViewHolder<L extends LanguageEntity> extends RecyclerView.ViewHolder {
        protected Context context;
        protected ImageView iconView;
        protected TextView titleView;
        protected ImageView checkView;
        private View.OnClickListener clickListener;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            iconView = (ImageView) ViewUtils.findView(itemView, android.R.id.icon);
            titleView = (TextView) ViewUtils.findView(itemView, android.R.id.title);
            checkView = (ImageView) ViewUtils.findView(itemView, android.R.id.checkbox);
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void clearClickListener() {
            itemView.setOnClickListener(null);
        }

        public void bind(L entry, int position) {
            iconView.setImageDrawable(entry.getDrawable());
            titleView.setText(entry.getDescription());
            // Resource id 0 leaves the check view without an image for unselected entries.
            checkView.setImageResource(entry.isSelected() ?  R.drawable.gzb_icon_language_select : 0);

            itemView.setOnClickListener(clickListener);
        }
    }

    public interface OnSwitchLanguageListener {
        void onSelectLanguage(LanguageEntity entity);
    }
    
    public static class LanguageEntity {
        private String description;
        private Drawable drawable;
        private boolean selected;
        private Locale locale;
        
        public LanguageEntity(Locale locale, String description, Drawable drawable) {
            this.description = description;
            this.drawable = drawable;
            this.locale = locale;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof LanguageEntity)) {
                return  false;
            }

            LanguageEntity entity = (LanguageEntity)obj;
            // Equality and hashCode use only the locale; the description, drawable and selected
            // flag are ignored.
            return getLocale().equals(entity.getLocale());
        }

        @Override
        public int hashCode() {
            return getLocale().hashCode();
        }

        public String getDescription() {
            return description;
        }

        public Drawable getDrawable() {
            return drawable;
        }
        
        public Locale getLocale() {
            return locale;
        }
        
        public boolean isSelected() {
            return selected;
        }
        
        /**
         * Returns this so the caller can set the flag and keep the reference in one expression, as
         * selectEntry does.
         */
        LanguageEntity setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        @Override
        public String toString() {
            return "LanguageEntity{" +
                    "mDescription='" + description + '\'' +
                    ", mLocale=" + locale +
                    '}';
        }
    }
}
