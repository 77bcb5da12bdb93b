package com.renlelia.gzb.thread.target;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * A {@link Target} that belongs to a view. A view has at most one request at a time: giving a new
 * ViewTarget of the same view to a request clears the earlier one, and
 * {@link com.renlelia.gzb.thread.RequestHelper#clearView(View)} clears it outright.
 *
 * @param <RESOURCE> The type of the result.
 * @param <VIEW>     The type of the view.
 */
public class ViewTarget<RESOURCE, VIEW extends View> extends BaseTarget<RESOURCE> {
    protected final VIEW view;

    public ViewTarget(@NonNull VIEW view) {
        if (view == null) {
            throw new NullPointerException("View must not be null!");
        }
        this.view = view;
    }

    public VIEW getView() {
        return view;
    }

    @Override
    public String toString() {
        return "ViewTarget{name='" + getName() + "', view=" + view + '}';
    }
}
