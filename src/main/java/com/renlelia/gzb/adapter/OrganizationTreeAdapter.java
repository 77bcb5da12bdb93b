package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvitec.sdk.contact.data.Department;
import com.renlelia.gzb.R;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

/**
 * Department tree of one company. Only one department is highlighted at a time, matched by its id
 * in selectedId; a click selects it, expands or collapses it when it has sub-departments, and is
 * passed to the {@link OnClickListener} with the Department as id.
 */
public class OrganizationTreeAdapter extends AbstractTreeViewAdapter<Department> {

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

    public OrganizationTreeAdapter(final Context context,
                            final TreeStateManager<Department> treeStateManager, final int numberOfLevels) {
        super(context, treeStateManager, numberOfLevels);
        inflater = LayoutInflater.from(context);

    }

    @Override
    public View getNewChildView(final TreeNodeInfo<Department> treeNodeInfo) {
        final View view = inflater.inflate(R.layout.abs_department_item, null);
        return updateView(view, treeNodeInfo);
    }


    @Override
    public View updateView(final View view, final TreeNodeInfo<Department> info) {
        // The selected row uses a highlight colour and can wrap to two lines; every other row
        // stays on one line.
        final boolean isSelected = info.getId().getID().equals(selectedId);

        TextView nameView = (TextView) view.findViewById(R.id.department_name);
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
        Department department = (Department) id;
        TreeNodeInfo<Department> info = getManager().getNodeInfo(department);
        // The selection moves to any clicked node, but only nodes with children expand or
        // collapse.
        selectedId = info.getId().getID();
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
    public Drawable getBackgroundDrawable(final TreeNodeInfo<Department> treeNodeInfo) {
        final boolean isSelected = treeNodeInfo.getId().getID().equals(selectedId);
        return getContext().getResources().getDrawable(getBackgroundColorRes(treeNodeInfo.getLevel(), isSelected));
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when nodes expand or collapse.
        return position;
    }


}
