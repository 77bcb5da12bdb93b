/*
 * Abstract drawing-history base. Subclasses handle touch events for a layer and board, draw onto a
 * canvas, and free their resources in release, which finalize calls after super.finalize.
 */
package com.renlelia.gzb.photo_shop_lib;

import android.graphics.Canvas;
import android.view.MotionEvent;

abstract public class PsTrackHistory {

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        release();
    }

    public abstract void dispatchTouchEventForPE(MotionEvent ev, PsLayerView layer1,
                                                 PsBoardView boardView);

    public abstract void draw(Canvas canvas, PsLayerView layerToDraw);

    abstract protected void release();

    protected PsTrackHistory() {

    }
}
