package com.renlelia.gzb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.model.webapp.AppAgentGroup;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * Outer list with one row per AppAgentGroup. Each row holds a GridView of that group's agents.
 */
public class AppsAdapter extends RecyclerView.Adapter {

    public interface IOnAppAgentClickListener {
        void onAppAgentClick(AppAgent appAgent);
    }

    private IOnAppAgentClickListener listener;

    private List<AppAgentGroup> items = new LinkedList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder created by this adapter is an AppViewHolder, so the cast holds as long as
        // createViewHolderForType returns non-null.
        bindItemViewHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItemViewHolder((AppViewHolder) holder);
    }

    public void setOnAppAgentClickListener(IOnAppAgentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-null group maps to view type 1 and a null item maps to 0.
        return AppViewHolder.getItemType(items != null ? items.get(position) : null, position);
    }

    public AppViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return AppViewHolder.createViewHolderForType(parent, viewType);
    }

    public void bindItemViewHolder(AppViewHolder holder, int position) {
        holder.bind(items.get(position), position, this);
    }

    public void recycleItemViewHolder(AppViewHolder holder) {
        // The base recycling runs first, then the holder clears its own views.
        super.onViewRecycled(holder);
        holder.recycle(this);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * The previous list is cleared after the swap, so a caller must not keep using a list it
     * passed in earlier. Passing the current list again does nothing.
     */
    public void setItems(List<AppAgentGroup> appAgentGroupItems) {
        List<AppAgentGroup> appAgentGroups = swapItems(appAgentGroupItems);
        if (appAgentGroups != null) {
            appAgentGroups.clear();
        }
    }

    private List<AppAgentGroup> swapItems(List<AppAgentGroup> appAgentGroupItems) {
        // Returning null for the same instance stops setItems from clearing the list that is still
        // on display.
        if (appAgentGroupItems == items) {
            return null;
        }

        List<AppAgentGroup> oldItems = items;
        items = appAgentGroupItems;
        // When the new list is null, no notify is posted. getItemCount still treats null as 0.
        if (appAgentGroupItems != null) {
            notifyDataSetChanged();
        }
        return oldItems;
    }

    public static class AppAgentGridAdapter extends BaseAdapter {
        private List<AppAgent> appAgents;
        private final AppsAdapter parent;

        public AppAgentGridAdapter(List<AppAgent> appAgents, AppsAdapter parent) {
            this.appAgents = appAgents;
            this.parent = parent;
        }

        public static class GridItemViewHolder {
            View itemView;
            ImageView iconView;
            TextView nameView;
            TextView badgeView;
            ImageView newTipView;

            public GridItemViewHolder(View itemView) {
                this.itemView = itemView;
                iconView = (ImageView) ViewUtils.findView(itemView, android.R.id.icon);
                nameView = (TextView) ViewUtils.findView(itemView, android.R.id.title);
                badgeView = (TextView) ViewUtils.findView(itemView, R.id.unread_msg_cnt);
                newTipView = (ImageView) ViewUtils.findView(itemView, R.id.new_app_tip);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getCount() {
            return appAgents != null ? appAgents.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return appAgents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so ids cannot distinguish grid items.
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            GridItemViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = createViewHolder(parent, getItemViewType(position));
                itemView = viewHolder.itemView;
                // The holder is stored under R.id.view_holder. Both the convertView branch and the
                // RecyclerListener read it back by that key.
                ViewUtils.setTag(itemView, R.id.view_holder, viewHolder);
            } else {
                itemView = convertView;
                viewHolder = (GridItemViewHolder) ViewUtils.getTag(itemView, R.id.view_holder);
            }

            bindViewHolder(viewHolder, position);
            return itemView;
        }

        public void setAppAgents(List<AppAgent> appAgents) {
            if (appAgents != this.appAgents) {
                this.appAgents = appAgents;
                // The notify is posted to the main looper, so this setter may be called off the UI
                // thread. The redraw happens later, not immediately.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        public GridItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
            View itemView = ViewUtils.inflate(parent.getContext(), R.layout.gzb_grid_item_apps, parent, false);
            return new GridItemViewHolder(itemView);
        }

        public void recycleViewHolder(GridItemViewHolder viewHolder) {
            // Drops the click listener when the grid moves a cell to scrap, so that it does not
            // keep its previous agent.
            viewHolder.itemView.setOnClickListener(null);
        }

        public void bindViewHolder(GridItemViewHolder viewHolder, int position) {
            final Context context = viewHolder.itemView.getContext();
            final AppAgent agent = appAgents.get(position);

            GlideImageLoader.loadImage(context, viewHolder.iconView,
                    context.getResources().getDrawable(R.drawable.gzb_icon_default_web_app),
                    agent.getIconUrl());
            viewHolder.nameView.setText(agent.getName());
            // 设置未读数或新应用提醒
            if (agent.isNew()) {
                viewHolder.newTipView.setVisibility(View.VISIBLE);
                viewHolder.badgeView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.newTipView.setVisibility(View.INVISIBLE);

                if (agent.isNotify()) {
                    int unReadCount = agent.getMsgCount();
                    viewHolder.badgeView.setVisibility(View.VISIBLE);
                    if (unReadCount > 0) {
                        // 消息数大于99时显示省略号
                        viewHolder.badgeView.setText(String.valueOf(unReadCount > 99 ? "...": unReadCount));
                    } else {
                        viewHolder.badgeView.setText(null);
                    }
                } else {
                    viewHolder.badgeView.setVisibility(View.INVISIBLE);
                    viewHolder.badgeView.setText(null);
                }
            }

            // The listener is read at bind time. A listener set later takes effect only on cells
            // that are bound again.
            final IOnAppAgentClickListener clickListener = parent.listener;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onAppAgentClick(agent);
                    }
                }
            });
        }
    }

    public static abstract class AppViewHolder<ADI extends AppAgentGroup> extends RecyclerView.ViewHolder {
        public AppViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * instanceof is false for null, so this returns 1 for any group and 0 only for a null
         * entry.
         */
        public static int getItemType(AppAgentGroup agentGroup, int position) {
            if (agentGroup instanceof AppAgentGroup) {
                return 1;
            }
            return 0;
        }

        final static AppViewHolder createViewHolderForType(ViewGroup parent, int viewType) {
            AppViewHolder appViewHolder = null;
            View itemView;
            // Only type 1 has a layout. Type 0 returns a null holder.
            switch (viewType) {
                case 1:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gzb_list_item_apps, parent, false);
                    appViewHolder = new TenementViewHolder(itemView);
                    break;
                default:
                    break;
            }

            return appViewHolder;
        }

        abstract void recycle(AppsAdapter adapter);
        abstract void bind(ADI item, int position, AppsAdapter adapter);
    }

    public static class TenementViewHolder extends AppViewHolder<AppAgentGroup> {
        protected TextView labelView;
        protected GridView gridView;

        public TenementViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) ViewUtils.findView(itemView, R.id.tenement_label);
            gridView = (GridView) ViewUtils.findView(itemView, R.id.sub_app_infos_container);
        }

        @Override
        void recycle(AppsAdapter adapter) {
            labelView.setText(null);
        }

        /**
         * The label is shown only when more than one group is present and this group has a
         * non-empty URL. With no items list, the previous visibility is kept.
         */
        @Override
        void bind(AppAgentGroup item, int position, AppsAdapter adapter) {
            Context context = itemView.getContext();

            if (adapter.items != null) {
                if (adapter.items.size() > 1) {
                    if (!TextUtils.isEmpty(item.getUrl())) {
                        labelView.setVisibility(View.VISIBLE);
                    } else {
                        labelView.setVisibility(View.GONE);
                    }
                } else {
                    labelView.setVisibility(View.GONE);
                }
            }

            labelView.setText(item.getName());
            List<AppAgent> subItems = item.getAgents();
            final AppAgentGridAdapter gridAdapter = (AppAgentGridAdapter) gridView.getAdapter();
            // The grid adapter and its RecyclerListener are created once per GridView. A reused
            // row only swaps in the new agent list.
            if (gridAdapter == null) {
                final AppAgentGridAdapter newAdapter = createGridAdapter(subItems, adapter);
                gridView.setAdapter(newAdapter);
                gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
                    @Override
                    public void onMovedToScrapHeap(View view) {
                        AppAgentGridAdapter.GridItemViewHolder viewHolder = (AppAgentGridAdapter.GridItemViewHolder) ViewUtils.getTag(view, R.id.view_holder);
                        newAdapter.recycleViewHolder(viewHolder);
                    }
                });
            } else {
                gridAdapter.setAppAgents(subItems);
            }
        }

        private AppAgentGridAdapter createGridAdapter(List<AppAgent> subAppInfos, AppsAdapter adapter) {
            return new AppAgentGridAdapter(subAppInfos, adapter);
        }
    }
}
