/*
 * Wraps one department in a Task and answers getCount with that department's own count, read from
 * the copy kept in mDepartment.
 */
package com.syvitec.sdk.contact;

import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.taskmanager.Task;

public class UpdateDepartTask extends Task<Department> {
    Department mDepartment;

    public UpdateDepartTask(String id, Department t, int level) {
        super(id, t, level);
        mDepartment = t;
    }

    @Override
    public int getCount() {
        return mDepartment.getCount();
    }

}
