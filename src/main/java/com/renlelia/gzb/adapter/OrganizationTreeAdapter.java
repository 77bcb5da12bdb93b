package com.renlelia.gzb.adapter;

import android.content.Context;

import com.syvitec.sdk.contact.data.Department;
import com.renlelia.gzb.R;

import pl.polidea.treeview.TreeStateManager;

/**
 * Department tree of one company. Only one department is highlighted at a time, matched by its id
 * in selectedId; a click selects it, expands or collapses it when it has sub-departments, and is
 * passed to the {@link OnClickListener} with the Department as id.
 */
public class OrganizationTreeAdapter extends GroupTreeAdapter<Department> {

    public OrganizationTreeAdapter(final Context context,
                            final TreeStateManager<Department> treeStateManager, final int numberOfLevels) {
        super(context, treeStateManager, numberOfLevels, R.layout.abs_department_item, R.id.department_name);
    }

    @Override
    protected String getNodeId(final Department node) {
        return node.getID();
    }

    @Override
    protected String getNodeName(final Department node) {
        return node.getName();
    }
}
