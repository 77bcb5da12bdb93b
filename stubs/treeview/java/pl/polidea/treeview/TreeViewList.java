// Stand-in for pl.polidea.treeview.TreeViewList (android-tree-view, not published to Maven): a
// ListView whose row clicks go to the tree adapter's handleItemClick.
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView {

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AbstractTreeViewAdapter) {
            final AbstractTreeViewAdapter<?> treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int treePosition = position - getHeaderViewsCount();
                    if (treePosition >= 0 && treePosition < treeAdapter.getCount()) {
                        treeAdapter.handleItemClick(view, treeAdapter.getTreeId(treePosition), treePosition);
                    }
                }
            });
        }
    }
}
