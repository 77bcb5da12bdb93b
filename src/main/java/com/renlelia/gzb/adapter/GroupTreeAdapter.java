/*
 * Adapts a tree view so that each node is one name row, and tapping a node makes it the single
 * selected node. Taps also expand or collapse nodes that have children, and are passed to an
 * optional listener. updateView and getBackgroundDrawable compare each node's id with selectedId:
 * the match gets red text, up to two lines and a white background, and other nodes get gray text,
 * one line and a light gray background. The public constructor uses the group row layout and reads
 * ids and names by casting nodes to Group; a subclass supplies its own layout and can override
 * both lookups.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvitec.sdk.contact.pick.PickGroupTreeDataSource.Group;
import com.renlelia.gzb.R;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

/**
 * Tree adapter for picking a group. Only one node is highlighted at a time, matched by the group
 * id in selectedId. Subclasses show other nodes through their own row layout, id and name.
 */
public class GroupTreeAdapter<T> extends AbstractTreeViewAdapter<T> {

    private LayoutInflater inflater = null;

    /**
     * Layout resource inflated for every row; it must contain a TextView with nameViewId.
     */
    private final int itemLayout;

    private final int nameViewId;


    /**
     * 选中条目
     */
    private String selectedId = "";

    /**
     * 用于界面的条目监听
     */
    public interface OnClickListener {
        /**
         * id is the tree node object itself, as passed to handleItemClick.
         */
        void onItemClick(View view, Object id, int groupPosition);
    }


    /**
     * 条目响应监听
     */
    private OnClickListener itemClickListener = null;

    public GroupTreeAdapter(final Context context,
                            final TreeStateManager<T> treeStateManager, final int numberOfLevels) {
        this(context, treeStateManager, numberOfLevels, R.layout.abs_group_item, R.id.group_name);
    }

    protected GroupTreeAdapter(final Context context, final TreeStateManager<T> treeStateManager,
                               final int numberOfLevels, final int itemLayout, final int nameViewId) {
        super(context, treeStateManager, numberOfLevels);
        inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;
        this.nameViewId = nameViewId;
    }

    /**
     * The id a node is selected by: a group's id.
     */
    protected String getNodeId(final T node) {
        // Throws ClassCastException unless T is Group or a subclass overrides this. The result
        // must not be null, because it is compared with equals.
        return ((Group) node).getId();
    }

    protected String getNodeName(final T node) {
        return ((Group) node).getName();
    }

    @Override
    public View getNewChildView(final TreeNodeInfo<T> treeNodeInfo) {
        // Inflated without a parent, then styled through the same path used to refresh recycled
        // rows.
        final View view = inflater.inflate(itemLayout, null);
        return updateView(view, treeNodeInfo);
    }


    @Override
    public View updateView(final View view, final TreeNodeInfo<T> info) {
        final boolean isSelected = getNodeId(info.getId()).equals(selectedId);

        TextView nameView = (TextView) view.findViewById(nameViewId);
        String nameText = getNodeName(info.getId());

        nameView.setTextColor(isSelected ? getContext().getResources().getColor(R.color.red_ffa00000) :
                getContext().getResources().getColor(R.color.gray_666666));
        nameView.setSelected(isSelected);
        if (isSelected) {
            nameView.setMaxLines(2);
        } else {
            nameView.setMaxLines(1);
        }

        // A null or empty name clears any text left on a reused row.
        if (TextUtils.isEmpty(nameText)) {
            nameView.setText("");
        } else {
            nameView.setText(nameText);
        }
        return view;
    }


    @Override
    public void handleItemClick(final View view, final Object id, final int groupPosition) {
        @SuppressWarnings("unchecked")
        T node = (T) id;
        TreeNodeInfo<T> info = getManager().getNodeInfo(node);
        // The selection is recorded for every tap, but only nodes with children reach the base
        // handler.
        selectedId = getNodeId(info.getId());
        if (info.isWithChildren()) {
            super.handleItemClick(view, id, groupPosition);
        }

        if (itemClickListener != null) { //不为空则调用
            itemClickListener.onItemClick(view, id, groupPosition);
        }
    }

    /**
     * 设置条目点击事件
     */
    public void setOnItemClickListener(final OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The level is ignored, so every depth uses the same two colors.
     */
    private int getBackgroundColorRes(final int level, boolean isSelected) {
        return isSelected ? R.color.white_ffffff : R.color.gray_efeff4;
    }

    @Override
    public Drawable getBackgroundDrawable(final TreeNodeInfo<T> treeNodeInfo) {
        final boolean isSelected = getNodeId(treeNodeInfo.getId()).equals(selectedId);
        return getContext().getResources().getDrawable(getBackgroundColorRes(treeNodeInfo.getLevel(), isSelected));
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when nodes are expanded or collapsed.
        return position;
    }


}
