/*
 * Image buttons and text views that swap their background between checked and unchecked drawables
 * named in their layout attributes. Clicks change state, which is then drawn and reported to an
 * optional listener. Buttons can ask the listener whether a click may change state, and can tint
 * or swap images when disabled.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class ToggleImageButton extends ImageButton implements View.OnClickListener {
	private Drawable 					mStateChecked;
	private Drawable 					mStateNormal;
	private int      					m_disableColor;
	
	private boolean 					mIsChecked;
	private int     					mIndex;
	
	
	public ToggleImageButton(Context context) {
		super(context);
		mIndex = 0;
		mIsChecked = false;
	}

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIndex = 0;
		mIsChecked = false;
		
		// Reads the "checked" and "unchecked" attributes with no namespace; -1 is the default when
		// an attribute is absent.
		mStateChecked = getResources().getDrawable(attrs.getAttributeResourceValue(null, "checked", -1));
		mStateNormal = getResources().getDrawable(attrs.getAttributeResourceValue(null, "unchecked", -1));
		
		m_disableColor = Color.argb(168, 255, 75, 75);
		
		setOnClickListener(this);
		// No listener can be registered yet, so this only applies the unchecked background.
		handleCheckChanged(true);
	}

	public boolean isChecked()
	{
		return mIsChecked;
	}
	
    /**
     * The state is stored even if it matches the current one. The second argument decides whether
     * the listener hears about it.
     */
    public void setChecked(boolean value, boolean isNeedCallBack)
    {
    	mIsChecked = value;
    	handleCheckChanged(isNeedCallBack);
    }
    
    public void setmIndex(int index)
    {
    	this.mIndex = index;
    }
    public int  getmIndex()
    {
    	return mIndex;
    }
    
    
    
    private void handleCheckChanged(boolean isNeedCallBack)
    {
    	// Both states use the same path: set the background, then ask for a new layout and redraw.
    	setBackgroundDrawable( (mIsChecked) ? mStateChecked : mStateNormal);
        requestLayout();
        invalidate();
    	
        if(onTextCheckedListener != null && isNeedCallBack)
        {
        	onTextCheckedListener.onBtnChecked(this);
        }
    }
    
    public void setDisable()
    {
    	// Reads the current enabled state: an enabled button has its tint cleared, and a disabled
    	// one has the disable colour applied in DST_OUT mode, which fades the background where
    	// that colour is drawn.
    	Drawable d = this.getBackground();
    	if(d != null)
    	{
    		// mutate() gives this view its own drawable state, so the colour filter does not reach
    		// other views sharing the same resource.
    		d = d.mutate();
	    	if(this.isEnabled())
	    	{
	    		d.clearColorFilter();
	    	}
	    	else
	    	{
	    		d.setColorFilter(m_disableColor, PorterDuff.Mode.DST_OUT);
	    	}
	    	this.setBackgroundDrawable(d);
    	}
    }

    private OnBtnCheckedListener onTextCheckedListener;
    public void setOnCheckedChangeListener(OnBtnCheckedListener oncheckedlistener)
    {
    	onTextCheckedListener = oncheckedlistener;
    }
	
	@Override
	public void onClick(View v) {
		if(onTextCheckedListener != null)
		{
			// The listener can block a click: if it returns false, the state and background stay
			// as they are.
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
	
	public interface OnBtnCheckedListener
	{
		public void onBtnChecked(ToggleImageButton v);
		public boolean onBtnIsNeedChecked(ToggleImageButton v);
	}
}
