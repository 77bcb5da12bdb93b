package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small popup of actions (for example "copy") shown next to a long-pressed view. The items sit in
 * one dark rounded bar, in a row for HORIZONTAL or in a column for VERTICAL; it opens above the
 * anchor when there is room and below it otherwise. A click on an item is passed to the listener
 * and closes the popup.
 */
public class QuickAction extends BasePopupWindow {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    /**
     * Told which item was chosen.
     */
    public interface OnActionItemClickListener {
        /**
         * @param source   the popup
         * @param pos      the item's position in the popup
         * @param actionId the item's action id
         */
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Told when the popup closes.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    private final int mOrientation;
    private final LinearLayout mTrack;
    private final List<MenuItem> mItems = new ArrayList<>();
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    private View mAnchorView;
    private int mAnimStyle = ANIM_AUTO;

    public QuickAction(Context context) {
        this(context, HORIZONTAL);
    }

    public QuickAction(Context context, int orientation) {
        super(context);
        mOrientation = orientation;

        mTrack = new LinearLayout(context);
        mTrack.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6333333);
        bg.setCornerRadius(dp(4));
        mTrack.setBackgroundDrawable(bg);
        mTrack.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mTrack);

        popupWindow.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public int getAnimStyle() {
        return mAnimStyle;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setAnchorView(View anchor) {
        mAnchorView = anchor;
    }

    /**
     * Same as {@link #setAnchorView(View)}.
     */
    public void setAnchor(View anchor) {
        setAnchorView(anchor);
    }

    public View getAnchorView() {
        return mAnchorView;
    }

    public MenuItem getActionItem(int index) {
        return mItems.get(index);
    }

    /**
     * Adds an item at the end of the popup.
     */
    public void addActionItem(MenuItem item) {
        final int pos = mItems.size();
        mItems.add(item);

        TextView itemView = new TextView(context);
        itemView.setText(item.getText());
        itemView.setTextColor(Color.WHITE);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        itemView.setGravity(Gravity.CENTER);
        int h = dp(14);
        int v = dp(8);
        itemView.setPadding(h, v, h, v);
        if (item instanceof ActionItem) {
            Drawable icon = ((ActionItem) item).getIcon();
            if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                itemView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
        }
        itemView.setClickable(true);
        itemView.setFocusable(true);
        final int actionId = item.getId();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
                dismiss();
            }
        });

        if (pos > 0) {
            View divider = new View(context);
            LinearLayout.LayoutParams lp = mOrientation == VERTICAL
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
            divider.setBackgroundColor(0x33FFFFFF);
            mTrack.addView(divider, lp);
        }
        mTrack.addView(itemView);
    }

    /**
     * Shows the popup at the given anchor (which also becomes the anchor view).
     */
    public void show(View anchor) {
        mAnchorView = anchor;
        super.show();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = mTrack.getMeasuredWidth();
        int popupHeight = mTrack.getMeasuredHeight();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        int x = anchorRect.centerX() - popupWidth / 2;
        if (mAnimStyle == ANIM_GROW_FROM_LEFT) {
            x = anchorRect.left;
        } else if (mAnimStyle == ANIM_GROW_FROM_RIGHT) {
            x = anchorRect.right - popupWidth;
        }
        x = Math.max(0, Math.min(x, screenWidth - popupWidth));

        // Above the anchor when it fits, otherwise below it.
        int y = anchorRect.top - popupHeight;
        if (y < 0) {
            y = anchorRect.bottom;
        }
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }
}
