/*
 * Renders an organization tree in a tree view list and highlights the node that was clicked last.
 * A click records the node's id in selectedId, lets the base adapter handle nodes that have
 * children, and then tells an optional listener. Every later row update and background lookup
 * compares the row's node id with selectedId to pick the text color, the line count and the
 * background.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.model.org.OrgNode;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class HPDeviceGroupTreeAdapter extends AbstractTreeViewAdapter<OrgNode> {
    private LayoutInflater inflater = null;
    private OnClickListener itemClickListener = null;
    /**
     * Id of the last clicked node, compared with each row's node id to decide the selected
     * styling.
     */
    private String selectedId = "";

    public HPDeviceGroupTreeAdapter(Context treeViewContext, TreeStateManager<OrgNode> treeStateManager, int numberOfLevels) {
        super(treeViewContext, treeStateManager, numberOfLevels);
        inflater = LayoutInflater.from(treeViewContext);
    }

    @Override
    public View getNewChildView(TreeNodeInfo<OrgNode> treeNodeInfo) {
        // Inflated without a parent and then filled by updateView, so new and reused rows share
        // one styling path.
        View view = inflater.inflate(R.layout.abs_group_item, null);
        return updateView(view, treeNodeInfo);
    }

    @Override
    public View updateView(View view, TreeNodeInfo<OrgNode> treeNodeInfo) {

        boolean isSelected = treeNodeInfo.getId().getId().equals(this.selectedId);

        TextView textView =(TextView) view.findViewById(R.id.group_name);
        // The label text comes from the node's parent id, and an empty value shows as blank text.
        String nameStr = treeNodeInfo.getId().getParentId();
        textView.setTextColor(isSelected ? getContext().getResources().getColor(R.color.red_ffa00000) : getContext().getResources().getColor(R.color.gray_666666));
        textView.setSelected(isSelected);
        // Selected rows may wrap to two lines; all other rows are kept to one.
        if(isSelected){
            textView.setMaxLines(2);
        }else{
            textView.setMaxLines(1);
        }
        if (TextUtils.isEmpty(nameStr)) {
            textView.setText("");
        } else {
            textView.setText(nameStr);
        }

        return view;
    }

    @Override
    public void handleItemClick(View view, Object id, int pos) {
        final OrgNode departmentNode = (OrgNode) id;
        TreeNodeInfo<OrgNode> node = getManager().getNodeInfo(departmentNode);
        // Set on every click, whether or not the node has children, so leaf nodes can be selected
        // too.
        selectedId = node.getId().getId();
        // 点击的组是否有子节点
        if(node.isWithChildren()){
            super.handleItemClick(view, id, pos);
        }

        // The listener hears about every click, after the base handling for parent nodes.
        if(this.itemClickListener != null){
            this.itemClickListener.onItemClick(view, id, pos);
        }
    }

    public interface OnClickListener {
        void onItemClick(View view, Object id, int pos);
    }
    public void setOnItemClickListener(OnClickListener l ){
        itemClickListener = l;
    }

    private int resolveBackgroundColor(final int level, final boolean isSelected) {
        // Picks a color resource id by selection: selected gives white_ffffff and any other row
        // gray_efeff4. getBackgroundDrawable loads the id as a drawable.
        return isSelected ? R.color.white_ffffff : R.color.gray_efeff4;
    }

    @Override
    public Drawable getBackgroundDrawable(final TreeNodeInfo<OrgNode> treeNodeInfo) {

        final boolean isSelected = treeNodeInfo.getId().getId().equals(this.selectedId);
        return getContext().getResources().getDrawable(resolveBackgroundColor(treeNodeInfo.getLevel(), isSelected));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
