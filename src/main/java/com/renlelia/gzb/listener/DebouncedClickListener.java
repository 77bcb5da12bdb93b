/*
 * Drops clicks arriving within one second of the last accepted click and forwards the rest to
 * onSingleClick.
 */
package com.renlelia.gzb.listener;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long curClickTime = Calendar.getInstance().getTimeInMillis();
        // The bound is inclusive: a click exactly 1000 ms after the last accepted one is still
        // dropped.
        if ((curClickTime - lastClickTime) <= 1000) {
            return;
        }
        lastClickTime = curClickTime;
        onSingleClick(v);
    }

    protected abstract void onSingleClick(View v);
}
