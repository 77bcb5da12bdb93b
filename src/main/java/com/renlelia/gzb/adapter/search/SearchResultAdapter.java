/*
 * Feeds a RecyclerView with mixed search results, choosing a row type from each item's class and
 * delegating binding and recycling to SearchViewHolder subclasses. Each holder receives the
 * adapter's item click listener when it is created, and bind and unbind both receive the adapter
 * itself. A separate selection list holds chosen items and is kept apart from the shown list.
 * setSelectionMode and setItems each trigger a full refresh.
 */
package com.renlelia.gzb.adapter.search;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.search2.ContactSearchEngine;
import com.renlelia.gzb.search2.FriendSearchEngine;
import com.renlelia.gzb.search2.LocalContactSearchEngine;
import com.renlelia.gzb.search2.MemberSearchingEngine;
import com.renlelia.gzb.search2.MessageSearchEngine;
import com.renlelia.gzb.search2.PublicAccountSearchEngine;
import com.renlelia.gzb.search2.RoomSearchingEngine;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.ui.fragment.search.SearchContactFragment;

import java.util.LinkedList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {

    /**
     * The adapter owns the shown list: when setItems replaces it, the previous list object is
     * cleared, so callers must not keep using a list they handed over.
     */
    private List<Object> items;
    /**
     * Selected items are compared with equals, and select keeps them unique.
     */
    private List<Object> selectedItems = new LinkedList<> ();
    private SearchViewHolder.ItemClickListener itemClickListener;
    private boolean selectionMode = false;
    protected String searchKeyword;

    GlobalSearchPresenter presenter;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((SearchViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolderForType(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        this.recycle((SearchViewHolder) holder);
    }

    public SearchResultAdapter() {
    }

    public SearchResultAdapter(GlobalSearchPresenter mPresenter) {
        this();
        presenter = mPresenter;
    }

    /**
     * 设置item的点击监听器
     *
     * @param itemClickListener
     */
    public void setItemClickListener(SearchViewHolder.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void select(Object item) {
        if (!selectedItems.contains(item)) {
            this.selectedItems.add(item);
        }
    }

    public void deselect(Object item) {
        this.selectedItems.remove(item);
    }

    /**
     * Returns whether item counts as selected. It first swaps item in for a selected message whose
     * id equals the item's search key. Example: if a message with id m1 is selected and item is a
     * SearchItem with key m1, the message is replaced by item and true comes back.
     */
    public boolean updateSelection(Object item) {
        boolean selected = false;

        for (Object local : selectedItems) {
            if (local == null) continue;
            if (local instanceof BaseMessage && item != null && item instanceof SearchItem) {
                if (((BaseMessage) local).getId().equals(((SearchItem) item).getKey())) {
                    selectedItems.remove(local);
                    selectedItems.add(item);
                    selected = true;
                    // Leaving the loop right after changing the list keeps the for-each iterator
                    // from failing with a concurrent modification on its next step.
                    break;
                }
            }
        }

        if (selectedItems.contains(item)) {
            selected = true;
        }

        return selected;
    }


    public void setSelectionMode(boolean selectionMode, boolean clearSelection) {
        this.selectionMode = selectionMode;
        if (clearSelection) {
            this.selectedItems.clear();
        }

        // A full refresh binds every row again with the new mode and selection.
        this.notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public List<Object> getSelectedItems() {
        // The live list is returned, so changes made by callers alter the adapter's selection
        // directly.
        return selectedItems;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return this.getViewTypeFor(position);
    }

    private int getViewTypeFor(int pos) {
        final Object item = items.get(pos);
        // Checks run in order and the first match wins. Any other non-null item, such as a plain
        // keyword, falls to 99, the web search row. A null item gets 0, for which
        // createHolderForType builds no holder.
        return item instanceof ContactSearchEngine.ContactSearchResult ? 11 :
                        item instanceof FriendSearchEngine.FriendSearchResult ? 33 : // 好友
                                item instanceof RoomSearchingEngine.RoomResult ? 44 : // 群
                                        item instanceof PublicAccountSearchEngine.PublicAccountSearchResult ? 55 : // 公众号
                                                item instanceof LocalContactSearchEngine.LocalContactSearchResult ? 66 : // 我的手机联系人
                                                        item instanceof MessageSearchEngine.MessageSearchResult ? 77 : //消息项
                                                                item instanceof SearchContactFragment.SearchMoreMsg ? 88 :
                                                                item instanceof MemberSearchingEngine.MemberResult ? 100 :
                                                                item instanceof Object ? 99 :0;
    }

    public SearchViewHolder createHolderForType(ViewGroup parent, int viewType) {
        SearchViewHolder viewHolder = null;
        switch (viewType) {
            case 11:
                viewHolder = ContactResultHolder.create(parent); // 公司
                break;
            case 33:
                viewHolder = VCardViewHolder.create(parent); // 好友

                break;
            case 44:
                viewHolder = ChatRoomViewHolder.create(parent); // 群

                break;
            case 55:
                viewHolder = PublicAccountResultHolder.create(parent); // 公众号

                break;
            case 66:
                viewHolder = LocalContactViewHolder.create(parent); // 手机联系人
                break;

            //查看是否有搜索的消息
            case 77:
                viewHolder = MessageSearchViewHolder.create(parent);
                break;
            case 88:
                viewHolder = SearchMoreMsgHolder.create(parent);
                break;
            case 99:
                viewHolder = WebSearchMoreHolder.create(parent);
                break;

                //查看所在群里是否有该群成员
            case 100:
                viewHolder = ChatMemberViewHolder.create(parent);
                break;
            default:
                break;
        }

        if (viewHolder != null) {

            // Holders get the listener only at creation, so a listener set later reaches only
            // holders created afterwards.
            viewHolder.setItemClickListener(this.itemClickListener);
        }

        return viewHolder;
    }

    public void recycle(SearchViewHolder holder) {
        // The base call runs first, then unbind clears the holder's views and listeners before the
        // holder is reused.
        super.onViewRecycled(holder);
        holder.unbind(this);
    }

    public void bindHolder(SearchViewHolder holder, int position) {
        // The position indexes straight into items, so it must fall within the count last reported
        // by getItemCount.
        holder.bind(this.items.get(position), position, this);
    }

    public void setItems(List<Object> items) {
        List<Object> old = this.swapItems(items);
        if (old != null) {
            old.clear();
        }
    }

    private List<Object> swapItems(List<Object> newItems) {
        List<Object> returnValue = null;
        // Passing the current list again returns null, so nothing is cleared and no refresh
        // happens.
        if (newItems == this.items) {
            return null;
        } else {
            returnValue = this.items;
            this.items = newItems;
            this.notifyDataSetChanged();
        }

        return returnValue;
    }

}
