/*
 * Builds a 150dp-wide popup menu. Its rows are inflated one at a time into a LinearLayout, and
 * tapping a row dismisses the popup. The constructor sets the default icon tint, title color and
 * row background, then inflates the shell. The color and background setters only affect rows added
 * after they are called, because each add method reads those fields when it builds a row. Rows and
 * dividers appear in call order, and only rows raise the item count.
 */
package com.renlelia.gzb.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvitec.uisdk.R;
import com.syvitec.utils.DensityUtils;

/**
 * 浮动窗口子菜单
 */
public class SubMenuPopupWindow extends PopupWindow {
    private final static String TAG = SubMenuPopupWindow.class.getSimpleName();
    private View mMenuView;

    private LinearLayout mSubMenuLayout;

    private Context mContext;

    /**
     * Number of rows added through either addSubMenuItem overload; dividers are not counted, so
     * three rows and two dividers give 3.
     */
    private int mItemCnt = 0;

    /**
     * Resolved color values rather than resource ids; the Res setters convert ids into these.
     */
    private int mMenuIconColor;

    private int mMenuTitleColor;

    /**
     * A drawable resource id, looked up separately for each row as it is built.
     */
    private int mMenuItemBackgroundRes;

    public interface SubMenuClickListener {
        /**
         * 触发点击事件
         */
        void onClick();
    }

    public SubMenuPopupWindow(Context context) {
        super(context);
        mContext = context;

        // mContext must already be assigned here, because the Res setters resolve colors through
        // it; the defaults are white icons and white titles.
        setMenuIconColorRes(android.R.color.white);
        setMenuTitleColorRes(android.R.color.white);
        setMenuItemBackgroundRes(R.drawable.gzb_pop_menu_item_selector);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.gzb_sub_menu_popview, null);

        mSubMenuLayout = (LinearLayout) mMenuView.findViewById(R.id.submenu_pop_layout);

        // The context must be an Activity, or this cast fails; the add methods repeat the same
        // cast on mContext.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getWidth();

        setContentView(mMenuView);

        int DefaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        setHeight(DefaultHeight);

        int DefaultWidth = DensityUtils.dp2px(mContext, 150.0F);
        setWidth(DefaultWidth);
        setFocusable(true);
        setTouchable(true);

        // A non-null background, together with focusable and outside-touchable, lets touches
        // outside the popup and the back key dismiss it.
        ColorDrawable dw = new ColorDrawable(255);
        setBackgroundDrawable(dw);
        setOutsideTouchable(true);
    }

    /**
     * 添加子菜单
     */
    public void addSubMenuItem(final Drawable menuIcon, final String menuContent,
                               final SubMenuClickListener listener){
        Activity activity = (Activity)mContext;
        final ViewGroup child = (ViewGroup) activity.getLayoutInflater().inflate(
                R.layout.gzb_submenu_item, null);
        TextView menuText = (TextView)child.findViewById(R.id.menu_text);
        // With no icon, the icon view is GONE, so the title takes its space; the other overload
        // keeps the gap instead.
        if (menuIcon == null) {
            child.findViewById(R.id.menu_icon).setVisibility(View.GONE);
        } else {
            child.findViewById(R.id.menu_icon).setVisibility(View.VISIBLE);
            // SRC_IN repaints the icon's opaque pixels in the current icon color; the filter is
            // set on the drawable object the caller passed in.
            menuIcon.setColorFilter(mMenuIconColor, PorterDuff.Mode.SRC_IN);
            ((ImageView)child.findViewById(R.id.menu_icon)).setImageDrawable(menuIcon);
        }
        menuText.setText(menuContent);
        menuText.setTextColor(mMenuTitleColor);
        child.setBackgroundDrawable(mContext.getResources().getDrawable(mMenuItemBackgroundRes));
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the listener runs means every tap closes the menu, even when
                // the listener is null or throws.
                dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        mSubMenuLayout.addView(child);
        mItemCnt ++;
    }

    /**
     * 添加子菜单项
     */
    public void addSubMenuItem(final Drawable menuIcon, final String menuTitle, int titleColor, boolean enableClick, final SubMenuClickListener listener) {
        Activity activity = (Activity) mContext;
        final ViewGroup child = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.gzb_submenu_item, null);
        if (menuIcon == null) {
            // INVISIBLE keeps the icon's space so titles line up with rows that have icons; this
            // overload does not tint the icon.
            child.findViewById(R.id.menu_icon).setVisibility(View.INVISIBLE);
        } else {
            child.findViewById(R.id.menu_icon).setVisibility(View.VISIBLE);
            ((ImageView) child.findViewById(R.id.menu_icon)).setImageDrawable(menuIcon);
        }

        TextView menuText = (TextView) child.findViewById(R.id.menu_text);
        menuText.setText(menuTitle);
        // titleColor is a color value, not a resource id, and it overrides mMenuTitleColor for
        // this row only.
        menuText.setTextColor(titleColor);
        child.setBackgroundDrawable(mContext.getResources().getDrawable(mMenuItemBackgroundRes));
        // When clicks are off or no listener is given, the row is disabled and gets no click
        // listener, so tapping it neither runs anything nor dismisses the popup.
        if (!enableClick || listener == null) {
            child.setEnabled(false);
        } else {
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            });
        }
        mSubMenuLayout.addView(child);
        mItemCnt ++;
    }

    /**
     * 添加子菜单分割线
     */
    public void addDividerLine() {
        // Dividers come from their own layout, have no listener and leave the item count
        // unchanged.
        Activity activity = (Activity) mContext;
        final ViewGroup child = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.gzb_divider_white_layout, null);
        mSubMenuLayout.addView(child);
    }

    /**
     * @return 子菜单大小
     */
    public int getItemCnt() {
        return mItemCnt;
    }

    /**
     * 设置菜单图标渲染颜色
     */
    public void setMenuIconColor(int iconColor) {
        mMenuIconColor = iconColor;
    }

    /**
     * 设置菜单图标渲染颜色
     */
    public void setMenuIconColorRes(@ColorRes int iconColorRes) {
        // The color is resolved when this is called; rows added earlier keep the color they were
        // built with.
        int color = mContext.getResources().getColor(iconColorRes);
        mMenuIconColor = color;
    }

    /**
     * 设置菜单title渲染颜色
     */
    public void setMenuTitleColor(int iconColor) {
        mMenuTitleColor = iconColor;
    }

    /**
     * 设置菜单title渲染颜色
     */
    public void setMenuTitleColorRes(@ColorRes int iconColorRes) {
        mMenuTitleColor = mContext.getResources().getColor(iconColorRes);
    }

    /**
     * 设置菜单项背景
     */
    public void setMenuItemBackgroundRes(@DrawableRes int drawableRes) {
        this.mMenuItemBackgroundRes = drawableRes;
    }


    public int getMenuTitleColor() {
        return mMenuTitleColor;
    }

    public int getMenuIconColor() {
        return mMenuIconColor;
    }

    @DrawableRes
    public int getMenuItemBackgroundRes() {
        return mMenuItemBackgroundRes;
    }
}
