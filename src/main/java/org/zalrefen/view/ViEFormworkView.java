/*
 * A selectable image view that swaps its background between two drawable resources as its
 * selection flag changes, and turns every finger lift into a click.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.zalrefen.R;

public class ViEFormworkView extends ImageView {

    public ViEFormworkView(Context context) {
        super(context);
        // Calling setSelected here assigns the initial unselected background.
        setSelected(false);
    }

    @Override
    public boolean isSelected() {
        // Returns this class's own flag, which setSelected keeps in step with the background.
        return mIsSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        mIsSelected = selected;
        if (mIsSelected) {
            this.setBackgroundResource(R.drawable.img_form_z);
        } else {
            this.setBackgroundResource(R.drawable.img_form_y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // Returning true consumes every event, so the view keeps receiving the rest of the gesture
        // and the ACTION_UP that triggers performClick actually arrives.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private boolean mIsSelected;
}
