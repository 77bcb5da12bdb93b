/*
 * Counts clicks in pairs and calls onDoubleClick when the second comes less than 800 ms after the
 * first.
 */
package com.renlelia.gzb.listener;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {
    int clickCount = 0; //点击次数
    int firstClickTime = 0; //第一次点击时间
    int secondClickTime = 0; //第二次点时间

    @Override
    public void onClick(View v) {
        clickCount++;
        if (clickCount == 1) {
            firstClickTime = (int) System.currentTimeMillis();
        } else if (clickCount == 2) {
            secondClickTime = (int) System.currentTimeMillis();
            if (secondClickTime - firstClickTime < 800) {
                onDoubleClick(v);
            }
            // Every second click resets all state, so clicks three and four form a new pair even
            // when the previous pair was too slow.
            clickCount = 0;
            firstClickTime = 0;
            secondClickTime = 0;
        }
    }

    public abstract void onDoubleClick(View v);
}
