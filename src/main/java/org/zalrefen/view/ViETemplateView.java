/*
 * A text cell that ignores touches and paints one of several framed backgrounds, chosen from its
 * selection flag and a broadcast-type string. Either setter repaints at once. Double taps are
 * detected by a caller passing tap times into checkDoubleClick, which compares each one with the
 * last stored time.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;

import org.zalrefen.R;

public class ViETemplateView extends TextView {
	/**
	 * Time of the last tap that did not count as a double tap. It starts at 0, so the first call
	 * measures its gap from zero.
	 */
	private long mLastClickTime = 0;	
	/**
	 * Null means no type, which selects the plain frame with no fill colour.
	 */
	private String mBroadType = null;
	//是否选中，与Android框架中的isSelected()一样，
	//根据这个属性的变化来改变背景
	private boolean mIsSelected;

    public ViETemplateView(Context context) {
        super(context);
        setSelected(false);
    }
	@Override
	public boolean isSelected() {
		return mIsSelected;
	}
	
	/**
	 * Stores the type and repaints immediately, so it can be called before or after setSelected.
	 */
	public void setBroadcastType(String type){
		mBroadType = type;
		updateBackground();
	}
	
    /**
     * Returning false means this view never consumes a touch, so touch events go on to the parent
     * instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return false;
    }
    
	/**
	 * Does not call the framework's setSelected. Selection lives only in mIsSelected, which
	 * isSelected returns, and the background is redrawn from it.
	 */
	@Override
    public void setSelected(boolean selected) {
        mIsSelected = selected;
        updateBackground();
    }
    
    /**
     * Returns true only when the gap from the stored time is strictly between 150 and 800, and a
     * hit does not advance the stored time. E.g. with 1000 stored, 1400 gives a gap of 400 and
     * true; a later 1100 gives 100, returns false and stores 1100.
     */
    public boolean checkDoubleClick(long thisClickTime){
    	if(thisClickTime-mLastClickTime > 150 
    			&& thisClickTime-mLastClickTime < 800){
    		return true;
    	}
    	else{
    		mLastClickTime = thisClickTime;
    		return false;
    	}
    }
    
	/**
	 * Selected picks the red-framed drawables and unselected the white. The type is tested by
	 * substring: audio and video together give yellow, audio alone green, video alone blue, and
	 * chat, whiteBroad or docShare grayblue.
	 */
	protected void updateBackground(){
		 if(this.mIsSelected)
         {
			if(mBroadType!=null)
			{
				if(mBroadType.contains("audio") || mBroadType.contains("video"))
				{
					if(mBroadType.contains("audio") && mBroadType.contains("video"))
					{
						this.setBackgroundResource(R.drawable.bg_frame_red_bg_yellow);	
					}
					else if(mBroadType.contains("audio"))
					{
						this.setBackgroundResource(R.drawable.bg_frame_red_bg_green);				
					}
					else if(mBroadType.contains("video"))
					{
						this.setBackgroundResource(R.drawable.bg_frame_red_bg_blue);				
					}
				}
				else if(mBroadType.contains("chat") || mBroadType.contains("whiteBroad") || mBroadType.contains("docShare"))
				{
					this.setBackgroundResource(R.drawable.bg_frame_red_bg_grayblue);				
				}
				else if(mBroadType.contains(""))
				{
					this.setBackgroundResource(R.drawable.bg_frame_red_bg_blue);				
				}
				else if(mBroadType.contains("media"))
				{
					this.setBackgroundResource(R.drawable.bg_frame_red_bg_yellow);				
				}
				else
				{
					this.setBackgroundResource(R.drawable.bg_frame_red_bg_yellow);
				}
			}
			else{;
				this.setBackgroundResource(R.drawable.bg_frame_red);
			}        	
         }
		 else{
			 // Same type-to-colour mapping as the selected branch, using the white-framed
			 // drawables.
			 if(mBroadType!=null)
			 {
				 if(mBroadType.contains("audio") || mBroadType.contains("video"))
				 {
					 if(mBroadType.contains("audio") && mBroadType.contains("video"))
					 {
						 this.setBackgroundResource(R.drawable.bg_frame_white_bg_yellow);	
					 }
					 else if(mBroadType.contains("audio"))
					 {
						 this.setBackgroundResource(R.drawable.bg_frame_white_bg_green);				
					 }
					 else if(mBroadType.contains("video"))
					 {
						 this.setBackgroundResource(R.drawable.bg_frame_white_bg_blue);				
					 }
				 }
				 else if(mBroadType.contains("chat") || mBroadType.contains("whiteBroad") || mBroadType.contains("docShare"))
				 {
					 this.setBackgroundResource(R.drawable.bg_frame_white_bg_grayblue);				
				 }
				 else if(mBroadType.contains(""))
				 {
					 this.setBackgroundResource(R.drawable.bg_frame_white_bg_blue);				
				 }
				 else if(mBroadType.contains("media"))
				 {
					 this.setBackgroundResource(R.drawable.bg_frame_white_bg_yellow);				
				 }
				 else
				 {
					 this.setBackgroundResource(R.drawable.bg_frame_white_bg_yellow);				
				 }
			 }
			 else{				
				 this.setBackgroundResource(R.drawable.bg_frame_white);				
			 }
		 }
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
