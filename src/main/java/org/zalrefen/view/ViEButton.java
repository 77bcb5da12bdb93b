/*
 * A button that shows a drawable above its text, taken from optional "disable", "normal" and
 * "checked" attributes, and sets its text colour and background from its enabled and checked
 * state. It takes part in checking only when a "checked" drawable is given. Clicks and setChecked
 * both go through handleCheckChanged, which redraws and may notify the listener.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import org.zalrefen.R;

public class ViEButton extends Button implements View.OnClickListener {
	
	private Drawable 					mStateDisable;
	private Drawable 					mStateNormal;
	private Drawable 					mStateChecked;
	private Drawable 					mCheckBg;
	private Drawable 					mNormalBg;
	
	private boolean                     mIsBtnForCheck = false;
	private boolean 					mIsChecked = false;
	
	
	public ViEButton(Context context) {
		super(context);
	}

	public ViEButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Each attribute is optional: a missing one reads as -1 and leaves its drawable null.
		if(attrs.getAttributeResourceValue(null, "disable", -1) != -1)
		{
			mStateDisable = getResources().getDrawable(
					attrs.getAttributeResourceValue(null, "disable", -1));
		}
		
		if(attrs.getAttributeResourceValue(null, "normal", -1) != -1)
		{
			mStateNormal = getResources().getDrawable(
					attrs.getAttributeResourceValue(null, "normal", -1));
		}
		
		if(attrs.getAttributeResourceValue(null, "checked", -1) != -1)
		{
			mStateChecked = getResources().getDrawable(
					attrs.getAttributeResourceValue(null, "checked", -1));
		}
		
		// The button toggles only when a checked image exists; without one, clicks and setChecked
		// leave the state alone.
		if(mStateChecked != null)
			mIsBtnForCheck = true;
		
		mCheckBg = getResources()
				.getDrawable(R.drawable.holder_check_bg);
		mNormalBg = null;
		
		this.setPadding(4, 10, 4, 0);
		
		setOnClickListener(this);
		// The listener is still null in the constructor, so the callback flag has no effect here.
		handleCheckChanged(true);
	}
	
	/**
	 * Updates the top image and text colour for the new state but keeps the background, so a
	 * checked button keeps mCheckBg while disabled.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if(enabled)
		{
			setCompoundDrawablesWithIntrinsicBounds(null, (mIsChecked) ? mStateChecked : mStateNormal, null, null);
			this.setTextColor(this.getContext().getResources().getColor(R.color.white));
		}
		else
		{
			setCompoundDrawablesWithIntrinsicBounds(null, mStateDisable, null, null);
			this.setTextColor(this.getContext().getResources().getColor(R.color.black));
		}
	}
	
	public boolean isChecked()
	{
		return mIsChecked;
	}
	
    public void setChecked(boolean value, boolean isNeedListenerCallback)
    {
    	// Does nothing when the value is unchanged, so repeated calls with the same value send no
    	// extra callbacks.
    	if(mIsBtnForCheck && this.mIsChecked != value)
    	{
	    	mIsChecked = value;
	    	handleCheckChanged(isNeedListenerCallback);
    	}
    }
    
    
    
    private void handleCheckChanged(boolean isNeedListenerCallback)
    {
    	// An enabled button shows the checked or normal image, white or darker text, and the check
    	// background or none. A disabled one shows the disable image with black text.
    	if(super.isEnabled())
    	{
    		setCompoundDrawablesWithIntrinsicBounds(null, (mIsChecked) ? mStateChecked : mStateNormal, null, null);
    		this.setTextColor( (mIsChecked) ? this.getContext().getResources().getColor(R.color.white) :
    			this.getContext().getResources().getColor(R.color.white_dark));
    		this.setBackgroundDrawable( (mIsChecked) ? mCheckBg : mNormalBg);
    	}
    	else
    	{
    		setCompoundDrawablesWithIntrinsicBounds(null, mStateDisable, null, null);
    		this.setTextColor(this.getContext().getResources().getColor(R.color.black));
    	}
    	
        requestLayout();
        invalidate();
    	
        if(onTextCheckedListener != null && isNeedListenerCallback)
        {
        	onTextCheckedListener.onBtnChecked(this);
        }
    }
    
    
    
    private OnBtnCheckedListener onTextCheckedListener;
    public void setOnCheckedChangeListener(OnBtnCheckedListener oncheckedlistener)
    {
    	onTextCheckedListener = oncheckedlistener;
    }
	
	@Override
	public void onClick(View v) {
		if(mIsBtnForCheck)
		{
			if(onTextCheckedListener != null)
			{
				// The listener can veto a click by returning false before the state flips.
				if(!onTextCheckedListener.onBtnIsNeedChecked(this))
					return;
			}
			if(!mIsChecked)
			{
				mIsChecked = true;
			}
			else
			{
				mIsChecked = false;
			}
			handleCheckChanged(true);
		}
	}
	
	public interface OnBtnCheckedListener
	{
		public void onBtnChecked(ViEButton v);
		public boolean onBtnIsNeedChecked(ViEButton v);
	}
}
