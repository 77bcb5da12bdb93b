/*
 * A vertical layout holding one centred image that shows the normal, checked or disable drawable
 * named in its attributes, so it works as a picture-only check button. Toggling happens only when
 * a "checked" drawable is given. Clicks and setChecked go through handleCheckChanged, which swaps
 * the image and background and may notify the listener.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ViECheckButton extends LinearLayout implements View.OnClickListener
{

	private Drawable mStateDisable;
	private Drawable mStateNormal;
	private Drawable mStateChecked;
	private Drawable mCheckBg;
	private Drawable mNormalBg;

	private boolean mIsBtnForCheck = false;
	private boolean mIsChecked = false;

	private ImageView mImgResource;
	private String mStrText;
	
	public ViECheckButton(Context context)
	{
		super(context);
		// With this constructor all drawables stay null and no click listener is set, so the view
		// shows an empty image and ignores clicks.
		initView();
	}

	public ViECheckButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (attrs.getAttributeResourceValue(null, "disable", -1) != -1)
		{
			mStateDisable = getResources().getDrawable(
					attrs.getAttributeResourceValue(null, "disable", -1));
		}

		if (attrs.getAttributeResourceValue(null, "normal", -1) != -1)
		{
			mStateNormal = getResources().getDrawable(
					attrs.getAttributeResourceValue(null, "normal", -1));
		}

		if (attrs.getAttributeResourceValue(null, "checked", -1) != -1)
		{
			mStateChecked = getResources().getDrawable(
					attrs.getAttributeResourceValue(null, "checked", -1));
		}

		if (mStateChecked != null)
			mIsBtnForCheck = true;

		// initView runs after the attributes are read, so the image starts with the normal
		// drawable.
		initView();
		setOnClickListener(this);
		handleCheckChanged(true);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (enabled)
		{
			// Uses the drawable for the current checked state, so a re-enabled view shows its
			// state again.
			mImgResource.setImageDrawable((mIsChecked) ? mStateChecked : mStateNormal);
		}
		else
		{
			mImgResource.setImageDrawable(mStateDisable);
		}
	}

	private void initView()
	{
		mImgResource = new ImageView(getContext());
		LinearLayout.LayoutParams imgPara = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mImgResource.setLayoutParams(imgPara);
		mImgResource.setPadding(5, 0, 5, 0);
		mImgResource.setImageDrawable(mStateNormal);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		this.addView(mImgResource);
	}

	public boolean isChecked()
	{
		return mIsChecked;
	}

	public void setText(String text)
	{
	}
	public void setTextSize(float size)
	{
	}
	
	public void setChecked(boolean value, boolean isNeedListenerCallback)
	{
		// Ignored unless the view is checkable and the value differs, so no callback fires for a
		// no-op call.
		if (mIsBtnForCheck && this.mIsChecked != value)
		{
			mIsChecked = value;
			handleCheckChanged(isNeedListenerCallback);
		}
	}

	private void handleCheckChanged(boolean isNeedListenerCallback)
	{
		// Reads the view's enabled state: when disabled, only the image changes to the disable
		// drawable and the background stays.
		if (super.isEnabled())
		{
			mImgResource.setImageDrawable((mIsChecked) ? mStateChecked : mStateNormal);
			this.setBackgroundDrawable((mIsChecked) ? mCheckBg : mNormalBg);
		}
		else
		{
			mImgResource.setImageDrawable(mStateDisable);
		}

		requestLayout();
		invalidate();

		if (onTextCheckedListener != null && isNeedListenerCallback)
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
	public void onClick(View v)
	{
		if (mIsBtnForCheck)
		{
			if (onTextCheckedListener != null)
			{
				// When the listener returns false, the click changes nothing and sends no
				// callback.
				if (!onTextCheckedListener.onBtnIsNeedChecked(this))
					return;
			}
			if (!mIsChecked)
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
		public void onBtnChecked(ViECheckButton v);

		public boolean onBtnIsNeedChecked(ViECheckButton v);
	}
}
