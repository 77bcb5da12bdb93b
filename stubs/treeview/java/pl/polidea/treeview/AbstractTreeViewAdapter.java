// Stand-in for pl.polidea.treeview.AbstractTreeViewAdapter (android-tree-view, not published to
// Maven): lists the visible nodes of a TreeStateManager, indented by level; a click on a node with
// children expands or collapses it.
package pl.polidea.treeview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
    private static final int INDENT_DP = 16;

    private final Context context;
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private final int indentWidth;

    private final DataSetObserver managerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public AbstractTreeViewAdapter(Context context, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.context = context;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = Math.max(1, numberOfLevels);
        this.indentWidth = Math.round(INDENT_DP * context.getResources().getDisplayMetrics().density);
        treeStateManager.registerDataSetObserver(managerObserver);
    }

    /** Creates the content view of a row. */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /** Binds a row content view (new or recycled) to the node. */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /** @return the row background, or null to leave the row transparent */
    public Drawable getBackgroundDrawable(TreeNodeInfo<T> treeNodeInfo) {
        return null;
    }

    /** Expands or collapses a node with children. */
    public void handleItemClick(View view, Object id, int position) {
        @SuppressWarnings("unchecked")
        T nodeId = (T) id;
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(nodeId);
        if (info.isWithChildren()) {
            if (info.isExpanded()) {
                treeStateManager.collapseChildren(nodeId);
            } else {
                treeStateManager.expandDirectChildren(nodeId);
            }
        }
    }

    public TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    protected Context getContext() {
        return context;
    }

    public Object getTreeId(int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(int position) {
        @SuppressWarnings("unchecked")
        T id = (T) getTreeId(position);
        return Math.min(Math.max(0, treeStateManager.getNodeInfo(id).getLevel()), numberOfLevels - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("unchecked")
        T id = (T) getTreeId(position);
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        LinearLayout row;
        if (convertView instanceof RowLayout && ((RowLayout) convertView).getChildCount() == 1) {
            row = (LinearLayout) convertView;
            View content = row.getChildAt(0);
            View updated = updateView(content, info);
            if (updated != content) {
                row.removeAllViews();
                addContent(row, updated);
            }
        } else {
            row = new RowLayout(context);
            addContent(row, getNewChildView(info));
        }
        row.setPadding(indentWidth * Math.max(0, info.getLevel()), 0, 0, 0);
        Drawable background = getBackgroundDrawable(info);
        row.setBackgroundDrawable(background);
        row.setTag(id);
        return row;
    }

    private static void addContent(LinearLayout row, View content) {
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        row.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    /** The row wrapper: indentation and background around the content view. */
    private static class RowLayout extends LinearLayout {
        RowLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setLayoutParams(new android.widget.AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
