/*
 * Holds the current editor mode and keeps the paint configuration's paint mode in step with it.
 * The starting mode is read from the paint configuration, and each real mode change first pushes
 * PEN or ERASER back to it and then tells the one registered listener.
 */
package com.renlelia.gzb.photo_shop_lib.facade;

import com.renlelia.gzb.photo_shop_lib.PsMode;
import com.renlelia.gzb.photo_shop_lib.conf.OnPsModeChangedListener;
import com.renlelia.gzb.photo_shop_lib.conf.PsGlobalConfiguration;
import com.renlelia.gzb.photo_shop_lib.conf.PsPaintConfiguration;
import com.renlelia.gzb.photo_shop_lib.paint.PsPaintMode;

/**
 * 描述 : Photo Shop 的模式总配置的实现
 */

class GlobalConfiguration implements PsGlobalConfiguration {

    PsPaintConfiguration mPaintConf;
    private PsMode mMode;
    private OnPsModeChangedListener mListener;

    public GlobalConfiguration(PsPaintConfiguration paintConf) {
        mPaintConf = paintConf;

        // Any paint mode other than PEN or ERASER, or a null paint configuration, starts the
        // editor in NONE.
        PsPaintMode paintMode = mPaintConf != null ? mPaintConf.getPaintMode() : null;
        if (PsPaintMode.PEN.equals(paintMode)) {
            mMode = PsMode.PEN;
        } else if (PsPaintMode.ERASER.equals(paintMode)) {
            mMode = PsMode.ERASER;
        } else {
            mMode = PsMode.NONE;
        }

    }

    @Override
    public PsMode getMode() {
        return mMode;
    }

    @Override
    public PsMode changeMode(PsMode newMode) {
        // A null mode counts as NONE, so passing null while in another mode is handled as a switch
        // to NONE.
        if (newMode == null) {
            newMode = PsMode.NONE;
        }

        PsMode oldMode;
        if (!newMode.equals(mMode)) {
            oldMode = mMode;
            mMode = newMode;
            onModeChanged(oldMode, newMode);
        } else {
            // Same mode: the state is left alone, the listener is not called, and NONE is
            // returned.
            oldMode = PsMode.NONE;
        }

        return oldMode;

    }

    @Override
    public void setOnPsModeChangedListener(OnPsModeChangedListener listener) {
        this.mListener = listener;
    }

    private void onModeChanged(PsMode oldMode, PsMode newMode) {

        // Other modes leave the paint mode as it was. The paint configuration is updated before
        // the listener runs, so the listener already sees the new paint mode.
        if (PsMode.PEN.equals(newMode)) {
            mPaintConf.changePaintMode(PsPaintMode.PEN);
        } else if (PsMode.ERASER.equals(newMode)) {
            mPaintConf.changePaintMode(PsPaintMode.ERASER);

        }

        if (mListener != null) {
            mListener.onModeChanged(oldMode, newMode);
        }
    }
}
