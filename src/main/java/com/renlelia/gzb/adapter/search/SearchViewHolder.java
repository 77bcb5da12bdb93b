/*
 * Base holder for search result rows. Subclasses fill a row in bind and reset it in unbind, and
 * may forward taps to an optional item click listener, which only code in this package can set.
 */
package com.renlelia.gzb.adapter.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SearchViewHolder<SU> extends RecyclerView.ViewHolder {
    private ItemClickListener listener;

    void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    ItemClickListener getItemClickListener(){
        return listener;
    }

    public SearchViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void unbind(SearchResultAdapter adapter);

    public abstract void bind(SU upShot, int position, SearchResultAdapter adapter);

    public static abstract class ItemClickListener {
        public abstract void onItemClick(SearchViewHolder viewHolder, Object data);
    }
}
