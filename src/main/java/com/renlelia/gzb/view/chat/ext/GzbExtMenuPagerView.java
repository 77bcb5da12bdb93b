/*
 * Splits a flat list of menu items into pages of columns × rows cells and shows each page as a
 * grid inside this ViewPager. setItems stores the list and the grid size, rebuilds every page
 * through getViewPages (which takes the page count from getPageSize), installs a fresh adapter and
 * page-change listener, then reports the page count to the listener. A tap on a grid cell calls
 * that item's onClick, and page selections are passed on to the listener. The constructors call
 * setItems before any listener can be registered, so a caller who needs onPagerViewInited must
 * register first and then call setItems.
 */
package com.renlelia.gzb.view.chat.ext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.syvitec.uisdk.R;
import com.renlelia.gzb.adapter.MenuGridAdapter;
import com.renlelia.gzb.adapter.ViewPageAdapter;
import com.renlelia.gzb.view.GzbFixedRowHeightGridView;

import java.util.LinkedList;
import java.util.List;

/**
 * 扩展菜单显示控件
 * 增加了对多页面的支持
 */

public class GzbExtMenuPagerView extends ViewPager {
    private List<MenuItem> items;
    private int columns;
    private int rows;

    // listener
    private GzbExtMenuPagerViewListener listener;

    private List<View> pageViews;
    private PagerAdapter pagerAdapter;

    public GzbExtMenuPagerView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public GzbExtMenuPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    /**
     * Starts with no items and a 4 × 2 grid, so the first setItems call builds zero pages;
     * defStyleAttr and defStyleRes are not read.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        items = new LinkedList<>();
        columns = 4;
        rows = 2;

        pageViews = new LinkedList<>();

        setItems(items, columns, rows);
    }

    /**
     * 设置扩展菜单项
     *
     * @param items 菜单项列表
     * @param cols  每页的列数
     * @param rs    每页的行数
     */
    public void setItems(List<MenuItem> items, int cols, int rs) {
        // A null argument never equals the current list, so it is replaced by an empty one, which
        // yields zero pages. cols × rs must be nonzero, because getPageSize divides by it.
        if (!this.items.equals(items)) {
            this.items = (items == null) ? new LinkedList<MenuItem>() : items;
        }
        if (columns != cols) {
            columns = cols;
        }
        if (rows != rs) {
            rows = rs;
        }

        // Pages are rebuilt from scratch on every call, even when nothing changed, and a new
        // adapter replaces the old one.
        List<View> pages = getViewPages();
        pageViews = pages;
        pagerAdapter = new ViewPageAdapter(pages);
        setAdapter(pagerAdapter);
        setOnPageChangeListener(new PageChangeListener());

        if (listener != null) listener.onPagerViewInited(pages.size());
    }

    private int getPageSize() {
        int size = columns * rows;
        int itemsSize = items.size();

        // Ceiling division: with 4 × 2 = 8 cells per page, 10 items give 10 / 8 + 1 = 2 pages, and
        // 16 items give exactly 2.
        return (itemsSize % size == 0) ? (itemsSize / size) : (itemsSize / size + 1);
    }

    public List<View> getViewPages() {
        List<View> viewPages = new LinkedList<>();
        final int pageSize = columns * rows;
        int itemsSize = items.size();
        int itemPages = getPageSize();

        // 每个gridview一个扩展菜单页
        for (int i = 0; i < itemPages; i++) {
            // 根据id获取layout得到view
            View pageView = View.inflate(getContext(), R.layout.gzb_ext_menu_gridview, null);
            GzbFixedRowHeightGridView gridView = (GzbFixedRowHeightGridView) pageView.findViewById(R.id.gridview);

            List<MenuItem> pageItems = new LinkedList<>();

            // 最后一页数据可能会少于pageSize
            if (i != itemPages - 1) {
                // A full page takes a window of exactly pageSize items; with 10 items and 8 per
                // page, page 0 takes indices 0 to 7.
                pageItems.addAll(items.subList(i * pageSize, (i + 1) * pageSize));
            } else {
                // The last page takes whatever remains, so page 1 of that example holds indices 8
                // and 9. The items are copied into pageItems, so later changes to the list reach a
                // built page only when setItems runs again.
                pageItems.addAll(items.subList(i * pageSize, itemsSize));
            }

            // 网格适配器
            final MenuGridAdapter adapter = new MenuGridAdapter(getContext(), 1, pageItems);
            gridView.setNumColumns(columns);
            gridView.setNumRows(rows);
            // The click is resolved against this page's own adapter, so position is an index
            // within the page, not within the whole item list.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 点击时回调对应菜单项
                    adapter.getItem(position).onClick();
                }
            });
            gridView.setAdapter(adapter);

            viewPages.add(pageView);
        }

        return viewPages;
    }

    public void setPagerViewListener(GzbExtMenuPagerViewListener listener) {
        this.listener = listener;
    }

    /**
     * onPageSelected receives the zero-based page index; onPagerViewInited receives the number of
     * pages after each setItems.
     */
    public interface GzbExtMenuPagerViewListener {
        void onPageSelected(int position);

        void onPagerViewInited(int pageSize);
    }

    /**
     * Only page selection is relayed; scroll events are ignored.
     */
    private class PageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            if (listener != null) listener.onPageSelected(position);
        }
    }

    /**
     * 菜单项
     */
    public static abstract class MenuItem {
        protected long mId;
        protected CharSequence mName;
        protected Drawable mIcon;
        protected String mIconUrl;

        public MenuItem(long id, CharSequence name, Drawable icon) {
            mId = id;
            mName = name;
            mIcon = icon;
        }

        /**
         * mIconUrl stays null when the three-argument constructor is used.
         */
        public MenuItem(long id, CharSequence name, Drawable icon, String iconUrl) {
            this(id, name, icon);

            mIconUrl = iconUrl;
        }

        public long getId() {
            return mId;
        }

        public CharSequence getName() {
            return mName;
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        /**
         * Called from the page grid's click listener when this item's cell is tapped.
         */
        protected abstract void onClick();
    }
}
