/*
 * An image view that can act as a two-state toggle. Drawables for the disabled, normal and checked
 * states come from unprefixed layout attributes, and having a checked drawable is what makes it
 * checkable. A click flips the checked flag when the listener allows it, then handleCheckChanged
 * swaps the image and notifies the listener. setEnabled shows the disabled image or restores the
 * one for the current state.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ViEImageView extends ImageView implements View.OnClickListener {

    public ViEImageView(Context context) {
        super(context);
    }

    public ViEImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read with a null namespace, so they carry no prefix in the layout; -1
        // means absent and leaves that drawable null.
        if ((attrs.getAttributeResourceValue(null, "disable", -1)) != -1)
            mStateDisable = getResources().getDrawable(attrs.getAttributeResourceValue(null, "disable", -1));
        if ((attrs.getAttributeResourceValue(null, "normal", -1)) != -1)
            mStateNormal = getResources().getDrawable(attrs.getAttributeResourceValue(null, "normal", -1));
        if ((attrs.getAttributeResourceValue(null, "checked", -1)) != -1)
            mStateChecked = getResources().getDrawable(attrs.getAttributeResourceValue(null, "checked", -1));
        if (mStateChecked != null) {
            mIsBtnForCheck = true;
        }
        mCheckBg = mStateChecked;
        mNormalBg = mStateNormal;
        setOnClickListener(this);
        // Runs once at construction to show the normal image; no listener can be set yet, so
        // nothing is notified.
        handleCheckChanged(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled)
            setImageDrawable(mIsChecked ? mStateChecked : mStateNormal);
        else
            this.setImageDrawable(mStateDisable);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean checked, boolean isNotifyListener) {
        // Views without a checked drawable ignore this, and an unchanged value does nothing, so
        // the listener fires only on real changes.
        if (!mIsBtnForCheck)
            return;
        if (this.mIsChecked != checked) {
            this.mIsChecked = checked;
            handleCheckChanged(isNotifyListener);
        }
    }

    public void setOnCheckedChangeListener(OnImageCheckedListener listener) {
        this.onImageCheckedListener = listener;
    }

    public interface OnImageCheckedListener {
        public void onImageChecked(ViEImageView image);

        public boolean onImageIsNeedChecked(ViEImageView image);
    }

    private OnImageCheckedListener onImageCheckedListener;

    private void handleCheckChanged(boolean isNotifyListener) {
        // While disabled, the disabled drawable stays shown; setEnabled(true) later restores the
        // image for the current state.
        if (super.isEnabled()) {
            this.setImageDrawable(mIsChecked ? mCheckBg : mNormalBg);
        }
        requestLayout();
        invalidate();

        if (null != onImageCheckedListener && isNotifyListener) {
            onImageCheckedListener.onImageChecked(this);
        }
    }

    @Override
    public void onClick(View v) {
        // onImageIsNeedChecked lets the listener veto the toggle; with no listener set, every
        // click toggles.
        if (mIsBtnForCheck
                && (null == onImageCheckedListener || onImageCheckedListener
                        .onImageIsNeedChecked(this))) {
            if (!mIsChecked) {
                this.mIsChecked = true;
            } else {
                this.mIsChecked = false;

            }
            // A click always notifies the listener, unlike setChecked, which can change state
            // silently.
            handleCheckChanged(true);
        }
    }

    private boolean mIsBtnForCheck = false;
    private boolean mIsChecked = false;

    private Drawable mStateDisable;
    private Drawable mStateNormal;
    private Drawable mStateChecked;

    private Drawable mCheckBg;
    private Drawable mNormalBg;

}
