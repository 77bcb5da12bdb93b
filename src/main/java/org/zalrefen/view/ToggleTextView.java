/*
 * A text view that acts as a one-way selector: a click can check it but never uncheck it, and the
 * listener is told only when it becomes checked.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ToggleTextView extends TextView implements View.OnClickListener {
	private String 						ns;
	private int							mIndex;
	
	private Drawable 					mStateChecked;
	private Drawable 					mStateNormal;
	
	private boolean 					mIsChecked;
	
	
	public ToggleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ns = null;
		mIndex = 0;
		mIsChecked = false;
		
		mStateChecked = getResources().getDrawable(attrs.getAttributeResourceValue(null, "checked", -1));
		mStateNormal = getResources().getDrawable(attrs.getAttributeResourceValue(null, "unchecked", -1));
		
		
		setOnClickListener(this);
		// The listener is still null here, so this call only sets the unchecked background.
		handleCheckChanged();
	}

	
    public void setChecked(boolean value)
    {
    	mIsChecked = value;
    	// Passing false changes the background but sends no callback, because handleCheckChanged
    	// reports only the checked state.
    	handleCheckChanged();
    }
    
    public void setmIndex(int index)
    {
    	this.mIndex = index;
    }
    public int  getmIndex()
    {
    	return mIndex;
    }
    
    
    
    private void handleCheckChanged()
    {
    	setBackgroundDrawable( (mIsChecked) ? mStateChecked : mStateNormal);
        requestLayout();
        invalidate();
    	
        if(onTextCheckedListener != null)
        {
        	// Unchecking is never reported, so a listener sees only selections.
        	if(mIsChecked)
        		onTextCheckedListener.onTextChecked(this);
        }
    }
    
    
    
    private OnTextCheckedListener onTextCheckedListener;
    public void setOnCheckedChangeListener(OnTextCheckedListener oncheckedlistener)
    {
    	onTextCheckedListener = oncheckedlistener;
    }
	
	@Override
	public void onClick(View v) {
		// A click on a view that is already checked does nothing, so only setChecked(false) can
		// clear it.
		if(!mIsChecked)
		{
			mIsChecked = true;
			handleCheckChanged();
		}
	}
	
	public interface OnTextCheckedListener
	{
		public void onTextChecked(ToggleTextView v);
	}
}
