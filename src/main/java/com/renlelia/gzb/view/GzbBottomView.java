/*
 * Builds a horizontal bar of equal-width cells from BottomViewItem descriptions, where each cell
 * is a FrameLayout holding a centered TextView with an optional left icon and a 1px divider. The
 * constructor reads the text size and cell background from XML attributes, then initView adds a
 * 48dp horizontal container. setBottomItems and addItem create one cell per item through
 * createItemView and keep the container's weight sum in step with the items. The per-item setters
 * match an item by id, reach its TextView through findViewById and the parent cell, and update
 * both the view and the stored item. A click on a cell is passed to the one registered listener.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.uisdk.R;
import com.syvitec.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class GzbBottomView extends FrameLayout {

    /**
     * Pixel size applied to every item TextView with COMPLEX_UNIT_PX.
     */
    private float textSize;
    /**
     * Drawable resource used as the background of every cell, so the whole cell shows the pressed
     * state.
     */
    private int textSelector;
    /**
     * Row that holds the cells; its weight sum is kept equal to the number of cells counted.
     */
    private LinearLayout container;
    private int itemCount;
    /**
     * setBottomItems stores the caller's list itself, so getBottomItems returns that same list and
     * addItem appends to it.
     */
    private List<BottomViewItem> items = new ArrayList<>();
    /**
     * Read only when a cell is clicked, so it can be set before or after items are added.
     */
    private onBottomViewClickListener clickListener;

    public GzbBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GzbBottomView);
        // The default of 16sp is converted to pixels, matching a dimension read from XML, and
        // the pixel value is later applied as-is.
        textSize = array.getDimension(R.styleable.GzbBottomView_bottomTextSize, DensityUtils.spToPx(context, 16));
        // Falls back to gzb_listview_selector when the attribute is absent.
        textSelector = array.getResourceId(R.styleable.GzbBottomView_bottomTextSelector, R.drawable.gzb_listview_selector);
        // Recycled before initView because no further attributes are read.
        array.recycle();
        initView(context);
    }

    public void setOnBottomViewClickListener(onBottomViewClickListener listener) {
        this.clickListener = listener;
    }

    public GzbBottomView(Context context) {
        // Chains with null attrs; obtainStyledAttributes then yields only the defaults.
        this(context, null);
    }

    public GzbBottomView(Context context, AttributeSet attrs) {
        // Chains with defStyleAttr 0.
        this(context, attrs, 0);
    }


    private void initView(Context context) {
        // The inflated layout goes in first, so the container added afterwards is the last child
        // and is drawn above it.
        LayoutInflater.from(context).inflate(R.layout.gzb_bottom_view, this);
        container = new LinearLayout(getContext());
        // 48dp tall, the same height createItemView gives each cell.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getContext(), 48));
        params.gravity = Gravity.CENTER;
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);
    }

    /**
     * BottomViewItem集合
     */
    public void setBottomItems(@NonNull List<BottomViewItem> itemList) {
        // A null or empty list changes nothing and keeps the current cells.
        if (itemList == null || itemList.size() <= 0) {
            return;
        }
        // Cells already in the container are not removed here, so new cells are appended after
        // them.
        items = itemList;
        itemCount = items.size();
        // Each cell has weight 1, so a weight sum equal to the count splits the width evenly; 4
        // items give each cell a quarter.
        container.setWeightSum(items.size());
        for (int i = 0; i < items.size(); i++) {
            final BottomViewItem item = items.get(i);
            // Records the item's index in the list.
            item.position = i;
            View v = createItemView(item);
            container.addView(v);
        }
    }

    /**
     * @param id         设置 item 即 TextView 的 ID（设置相关内容必须 item 添加时设置 ID）
     * @param visibility visible 或 gone
     */
    public void setItemVisibility(@IdRes int id, int visibility) {
        if (items == null || items.size() <= 0) {
            return;
        }
        for (BottomViewItem item : items) {
            // Items are matched by id, and that id is also the TextView's view id.
            if (item.id == id) {
                TextView tv = (TextView) findViewById(id);
                // The TextView's parent is the cell, so the whole cell, divider included, is shown
                // or hidden.
                FrameLayout layout = (FrameLayout) tv.getParent();
                layout.setVisibility(visibility);
                // After the change the weight sum is recounted; with 4 cells and one gone it
                // becomes 3, and each remaining cell takes a third.
                if (layout.getVisibility() == View.VISIBLE) {
                    // The weight sum is the number of cells in the container that are not gone,
                    // with a minimum of 1.
                    container.setWeightSum(countVisibleCells());
                } else if (layout.getVisibility() == View.GONE) {
                    container.setWeightSum(countVisibleCells());
                }
            }
        }
    }

    /**
     * @param id      设置 item 即 TextView 的 ID（设置相关内容必须 item 添加时设置 ID）
     * @param textRes 文本资源文件
     */
    public void setItemText(@IdRes int id, @StringRes int textRes) {
        if (items == null || items.size() <= 0) {
            return;
        }
        for (BottomViewItem item : items) {
            if (item.id == id) {
                TextView tv = (TextView) findViewById(id);
                // Updates the view first, then the stored item, so a later getBottomItems sees the
                // new resource.
                tv.setText(textRes);
                // The item is changed in place; set writes the same object back at its index.
                int index = items.indexOf(item);
                BottomViewItem bvItem = items.get(index);
                bvItem.textRes = textRes;
                items.set(index, bvItem);
            }
        }
    }

    /**
     * @param id       设置 item 即 TextView 的 ID（设置相关内容必须 item 添加时设置 ID）
     * @param colorRes 颜色资源文件
     */
    public void setItemTextColor(@IdRes int id, @ColorRes int colorRes) {
        if (items == null || items.size() <= 0) {
            return;
        }
        for (BottomViewItem item : items) {
            if (item.id == id) {
                TextView tv = (TextView) findViewById(id);
                // Resolves the color without a theme on every API level, unlike createItemView.
                tv.setTextColor(getResources().getColor(colorRes));
                int index = items.indexOf(item);
                BottomViewItem bvItem = items.get(index);
                bvItem.colorRes = colorRes;
                items.set(index, bvItem);
            }
        }
    }

    /**
     * @param id          设置 item 即 TextView 的 ID（设置相关内容必须 item 添加时设置 ID）
     * @param drawableRes 图片资源文件
     */
    public void setItemDrawable(@IdRes int id, @DrawableRes int drawableRes) {
        if (items == null || items.size() <= 0) {
            return;
        }
        for (BottomViewItem item : items) {
            if (item.id == id) {
                TextView tv = (TextView) findViewById(id);
                Drawable drawable = loadDrawable(drawableRes);
                // 5px gap between icon and text, the same gap createItemView uses.
                tv.setCompoundDrawablePadding(5);
                // setCompoundDrawables does not size the drawable itself, so the bounds are set to
                // the drawable's minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                // Puts the icon on the left and replaces any earlier icon; item.tintColor is not
                // applied here.
                tv.setCompoundDrawables(drawable, null, null, null);
                int index = items.indexOf(item);
                BottomViewItem bvItem = items.get(index);
                bvItem.drawableRes = drawableRes;
                items.set(index, bvItem);
            }
        }
    }

    /**
     * 添加一个 BottomViewItem
     */
    public void addItem(@NonNull BottomViewItem item) {
        items.add(item);
        // Weight sum becomes the list size, whatever the visibility of the existing cells.
        container.setWeightSum(items.size());
        item.position = items.indexOf(item);
        container.addView(createItemView(item));
    }

    /**
     * 添加一个 BottomViewItem 并设置其是否可点击
     */
    public void addItemWithEnabled(@NonNull BottomViewItem item, boolean enabled) {
        items.add(item);
        container.setWeightSum(items.size());
        item.position = items.indexOf(item);
        View view = createItemView(item);
        // The enabled state is set on the cell; a disabled cell does not deliver clicks to the
        // listener.
        view.setEnabled(enabled);
        container.addView(view);
    }

    /**
     * 设置单个 item 的点击效果
     */
    public void setItemEnabled(@IdRes int id, boolean enabled) {
        // The TextView with this id must be in the hierarchy, because its parent cell is the view
        // that gets enabled or disabled.
        FrameLayout view = (FrameLayout) (findViewById(id).getParent());
        view.setEnabled(enabled);
    }

    public List<BottomViewItem> getBottomItems() {
        return items;
    }

    /**
     * INVISIBLE cells are counted because they still take space; only GONE cells are excluded, and
     * the result is at least 1.
     */
    private int countVisibleCells() {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() != View.GONE) {
                count++;
            }
        }
        return count < 1 ? 1 : count;
    }

    /**
     * 1px wide and full height; with no gravity set, FrameLayout places it at the top-start edge
     * of each cell.
     */
    private View createDivider() {
        View divider = new View(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, LayoutParams.MATCH_PARENT);
        divider.setLayoutParams(params);
        divider.setBackgroundResource(R.drawable.drawable_gray_c8c8c8);
        return divider;
    }

    private View createItemView(final BottomViewItem item) {
        FrameLayout layout = new FrameLayout(getContext());
        // Width 0 with weight 1 lets the container's weight sum decide each cell's width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, DensityUtils.dpToPx(getContext(), 48), 1);
        layout.setLayoutParams(lp);
        TextView tv = new TextView(getContext());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(getContext(), 48));
        flp.gravity = Gravity.CENTER;
        tv.setLayoutParams(flp);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The theme-aware getColor overload is used on API 23 and above.
            tv.setTextColor(getResources().getColor(item.colorRes, getContext().getTheme()));
        } else {
            tv.setTextColor(getResources().getColor(item.colorRes));
        }
        tv.setText(item.textRes);
        tv.setGravity(Gravity.CENTER);
        tv.setCompoundDrawablePadding(5);

        // Giving the TextView the item id is what lets the id-based setters find it later.
        tv.setId(item.id);

        layout.setBackgroundResource(textSelector);

        // A drawableRes of -1, the default from the shorter constructors, or 0 means no icon.
        if (item.drawableRes != -1 && item.drawableRes != 0) {
            Drawable drawable = loadDrawable(item.drawableRes);
            // A tintColor of -1 means no tint. The tinted drawable returned by tintDrawable
            // replaces the original.
            if (item.tintColor != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawable = tintDrawable(drawable, ColorStateList.valueOf(getResources().getColor(item.tintColor, getContext().getTheme())));
                } else {
                    drawable = tintDrawable(drawable, ColorStateList.valueOf(getResources().getColor(item.tintColor)));
                }
            }
            // Bounds are taken from the possibly tinted drawable, because setCompoundDrawables
            // requires them.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv.setCompoundDrawables(drawable, null, null, null);
        }

        layout.addView(tv);
        // Added after the text, so the divider is drawn above it.
        layout.addView(createDivider());

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // Passes the captured item, its id and the clicked cell rather than the
                    // TextView.
                    clickListener.onBottonViewClick(item, item.id, view);
                }
            }
        });
        return layout;
    }

    private Drawable loadDrawable(int drawableRes) {
        Drawable drawable;
        // The theme-aware getDrawable overload is used on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(drawableRes, getContext().getTheme());
        } else {
            drawable = getResources().getDrawable(drawableRes);
        }
        return drawable;
    }

    private Drawable tintDrawable(Drawable drawable, ColorStateList colorStateList) {
        // The tint is set on the wrapped drawable, so callers must use the returned drawable, not
        // the argument.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colorStateList);
        return wrappedDrawable;
    }

    /**
     * Receives the clicked item, its id and the cell view.
     */
    public interface onBottomViewClickListener {
        void onBottonViewClick(BottomViewItem item, int id, View view);
    }

    /**
     * Holds the resource ids for one cell. The Parcelable form writes all six ints in field order,
     * and the Parcel constructor must read them back in that same order.
     */
    public static class BottomViewItem implements Parcelable {

        public int textRes;
        /**
         * Drawable resource for the left icon; -1 or 0 means none.
         */
        public int drawableRes;
        public int colorRes;
        /**
         * Overwritten by the view with the item's index when the item is added.
         */
        public int position;
        public int id;
        /**
         * Color resource id passed to getColor to tint the icon; -1 means no tint.
         */
        public int tintColor;

        public BottomViewItem(int id, @StringRes int textRes, @ColorRes int colorRes) {
            // No icon and no tint.
            this(id, textRes, colorRes, -1);
        }

        public BottomViewItem(int id, @StringRes int textRes, @ColorRes int colorRes, @DrawableRes int drawableRes) {
            this(id, textRes, colorRes, drawableRes, -1);
        }

        public BottomViewItem(int id, @StringRes int textRes, @ColorRes int colorRes, @DrawableRes int drawableRes, int tintColor) {
            this.textRes = textRes;
            this.drawableRes = drawableRes;
            this.colorRes = colorRes;
            this.id = id;
            this.tintColor = tintColor;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must match the reads in the Parcel constructor.
            dest.writeInt(this.textRes);
            dest.writeInt(this.drawableRes);
            dest.writeInt(this.colorRes);
            dest.writeInt(this.position);
            dest.writeInt(this.id);
            dest.writeInt(this.tintColor);
        }

        protected BottomViewItem(Parcel in) {
            this.textRes = in.readInt();
            this.drawableRes = in.readInt();
            this.colorRes = in.readInt();
            this.position = in.readInt();
            this.id = in.readInt();
            this.tintColor = in.readInt();

        }

        /**
         * Required by Parcelable to rebuild items from a Parcel.
         */
        public static final Parcelable.Creator<BottomViewItem> CREATOR = new Parcelable.Creator<BottomViewItem>() {
            @Override
            public BottomViewItem createFromParcel(Parcel source) {
                return new BottomViewItem(source);
            }

            @Override
            public BottomViewItem[] newArray(int size) {
                return new BottomViewItem[size];
            }
        };

        /**
         * Every field stays 0, so no icon is drawn; the public fields can be filled in afterwards.
         */
        public BottomViewItem() {
        }
    }
}
