/*
 * Panel of extra chat actions: it inflates a layout holding a paged grid of menu items and a page
 * indicator, and keeps the indicator in step with the pager. Column and row counts come from XML
 * attributes, 4 and 2 by default, and the grid starts with an empty item list until setPages
 * supplies items. The pager reports its page count and each page change through a listener. That
 * listener shows the indicator only when there is more than one page and moves the indicator's
 * selection.
 */
package com.renlelia.gzb.view.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.syvitec.uisdk.R;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.view.chat.emojicon.GzbEmojiconIndicatorView;
import com.renlelia.gzb.view.chat.ext.GzbExtMenuPagerView;

import java.util.LinkedList;
import java.util.List;

/**
 * chatting扩展功能面板
 */
public class GzbChatExtendMenu extends LinearLayout {

    private GzbExtMenuPagerView pagerView;
    private GzbEmojiconIndicatorView indicatorView;

    public GzbChatExtendMenu(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public GzbChatExtendMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public GzbChatExtendMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GzbChatExtendMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // The attributes are read only from attrs; any missing one falls back to 4 columns or 2
        // rows, and the array is recycled as soon as both are read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GzbChatExtendMenu);
        int columnCount = array.getInt(R.styleable.GzbChatExtendMenu_numColumns, 4);
        int rowCount = array.getInt(R.styleable.GzbChatExtendMenu_numRows, 2);
        array.recycle();
        initViews(columnCount, rowCount);
    }

    private void initViews(int columnCount, int rowCount) {
        // Inflating with this view as root attaches the layout's children directly to it, so
        // pager_view and indicator_view are looked up on this view.
        LayoutInflater.from(getContext()).inflate(R.layout.gzb_widget_ext_menu, this);
        pagerView = (GzbExtMenuPagerView) ViewUtils.findView(this, R.id.pager_view);
        indicatorView = (GzbEmojiconIndicatorView) ViewUtils.findView(this, R.id.indicator_view);
        // The listener is set before the first setPages call so it is in place for the initial
        // empty page set.
        pagerView.setPagerViewListener(new ExtendMenuPagerListener());
        setPages(new LinkedList<GzbExtMenuPagerView.MenuItem>(), columnCount, rowCount);
    }

    public void setPages(List<GzbExtMenuPagerView.MenuItem> menuItemList, int columnCount, int rowCount) {
        // pagerView is assigned only in initViews; calls made before that are ignored.
        if (pagerView != null) {
            pagerView.setItems(menuItemList, columnCount, rowCount);
        }
    }

    private class ExtendMenuPagerListener implements GzbExtMenuPagerView.GzbExtMenuPagerViewListener {

        @Override
        public void onPagerViewInited(int pagerCount) {
            // With zero or one page the indicator is GONE, which also frees its space; it is still
            // initialised with that count.
            if (pagerCount > 1) {
                indicatorView.setVisibility(View.VISIBLE);
            } else {
                indicatorView.setVisibility(View.GONE);
            }
            indicatorView.init(pagerCount);
            indicatorView.updateIndicator(pagerCount);
        }

        @Override
        public void onPageSelected(int index) {
            // Keeps the indicator's highlighted dot on the page the pager has moved to.
            indicatorView.selectTo(index);
        }
    }
}
