/*
 * Records one text-placement step for undo and redo. On a touch-down it receives, it creates an
 * EditText styled from the container's text configuration and adds it to the container at the
 * touch point. Undo detaches that EditText and redo re-attaches it. canUndo and canRedo read the
 * EditText's current parent, so repeating undo or redo does nothing. Both stay inert until a
 * touch-down has been handled.
 */
package com.renlelia.gzb.photo_shop_lib.text;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.renlelia.gzb.photo_shop_lib.conf.PsTextConfiguration;
import com.renlelia.gzb.photo_shop_lib.editor.UnRedoAble;

public class PsTextTrackHistory implements UnRedoAble {

    private final PsTextView mContainer;
    private EditText mEditText;

    /**
     * Set only after an ACTION_DOWN has created the EditText; before that, undo and redo do
     * nothing.
     */
    private boolean mIsDone;

    private PsTextTrackHistory(PsTextView container) {
        this.mContainer = container;

        mIsDone = false;
    }

    public static PsTextTrackHistory obtain(PsTextView container) {
        return new PsTextTrackHistory(container);
    }

    protected void release() {

    }

    public void onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Only ACTION_DOWN places a field; move and up events pass through unused.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(x, y);
                mIsDone = true;
                break;
            default:
                break;
        }
    }

    private void onActionDown(float x, float y) {
        // Each touch-down replaces any EditText held from before, so undo and redo act on the
        // latest one.
        EditText editText = this.mEditText = new EditText(mContainer.getContext());
        PsTextConfiguration config = mContainer.mTextConf;

        editText.setTextColor(config.getTextColor());
        editText.setTextSize(config.getTextSize());
        editText.setText(config.getDefaultText());
        editText.setHint(config.getHint());
        editText.setBackgroundDrawable(null);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touch coordinates are truncated into margins, so the field's top-left corner sits at the
        // touch point; a touch at (120.7, 45.3) gives margins 120 and 45.
        layoutParams.leftMargin = (int) x;
        layoutParams.topMargin = (int) y;
        editText.setLayoutParams(layoutParams);

        mContainer.addView(editText);
    }

    @Override
    public void undo() {
        if (mIsDone && canUndo()) {
            mContainer.removeView(mEditText);
        }
    }

    @Override
    public void redo() {
        if (mIsDone && canRedo()) {
            mContainer.addView(mEditText);
        }
    }


    @Override
    public boolean canUndo() {
        // True only while the field is attached to this container.
        return null != mEditText && mContainer.equals(mEditText.getParent());
    }

    @Override
    public boolean canRedo() {
        // True only while the field is detached from every parent, as it is after an undo.
        return null != mEditText && null == mEditText.getParent();
    }
}
