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
 * id in selectedId.
 */
public class GroupTreeAdapter extends AbstractTreeViewAdapter<Group> {

    private LayoutInflater inflater = null;


    /**
     * 选中条目
     */
    private String selectedId = "";

    /**
     * 用于界面的条目监听
     */
    public interface OnClickListener {
        void onItemClick(View view, Object id, int groupPosition);
    }


    /**
     * 条目响应监听
     */
    private OnClickListener itemClickListener = null;

    public GroupTreeAdapter(final Context context,
                            final TreeStateManager<Group> treeStateManager, final int numberOfLevels) {
        super(context, treeStateManager, numberOfLevels);
        inflater = LayoutInflater.from(context);

    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Group> treeNodeInfo) {
        final View view = inflater.inflate(R.layout.abs_group_item, null);
        return updateView(view, treeNodeInfo);
    }


    @Override
    public View updateView(final View view, final TreeNodeInfo<Group> info) {
        // The selected row uses a highlight colour and can wrap to two lines; every other row
        // stays on one line.
        final boolean isSelected = info.getId().getId().equals(selectedId);

        TextView nameView = (TextView) view.findViewById(R.id.group_name);
        String nameText = info.getId().getName();

        nameView.setTextColor(isSelected ? getContext().getResources().getColor(R.color.red_ffa00000) :
                getContext().getResources().getColor(R.color.gray_666666));
        nameView.setSelected(isSelected);
        if (isSelected) {
            nameView.setMaxLines(2);
        } else {
            nameView.setMaxLines(1);
        }

        if (TextUtils.isEmpty(nameText)) {
            nameView.setText("");
        } else {
            nameView.setText(nameText);
        }
        return view;
    }


    @Override
    public void handleItemClick(final View view, final Object id, final int groupPosition) {
        Group group = (Group) id;
        TreeNodeInfo<Group> info = getManager().getNodeInfo(group);
        // The selection moves to any clicked node, but only nodes with children expand or
        // collapse.
        selectedId = info.getId().getId();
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
     * The level is ignored; the colour depends only on whether the row is selected.
     */
    private int getBackgroundColorRes(final int level, boolean isSelected) {
        return isSelected ? R.color.white_ffffff : R.color.gray_efeff4;
    }

    @Override
    public Drawable getBackgroundDrawable(final TreeNodeInfo<Group> treeNodeInfo) {
        final boolean isSelected = treeNodeInfo.getId().getId().equals(selectedId);
        return getContext().getResources().getDrawable(getBackgroundColorRes(treeNodeInfo.getLevel(), isSelected));
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when nodes expand or collapse.
        return position;
    }


}
