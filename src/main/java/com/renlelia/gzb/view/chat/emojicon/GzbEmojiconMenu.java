package com.renlelia.gzb.view.chat.emojicon;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renlelia.gzb.adapter.EmojiGridAdapter;
import com.renlelia.gzb.adapter.ViewPageAdapter;
import com.renlelia.gzb.model.chat.emojicon.EmojiGroup;
import com.renlelia.gzb.model.chat.emojicon.GzbEmojicon;
import com.renlelia.gzb.view.GzbFixedRowHeightGridView;
import com.syvitec.uisdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The default emoji panel of the chat: the emoji of each group in pages of a grid, page dots under
 * them and a tab per group at the bottom. Small emoji pages are 7 by 3 with a delete key in the
 * last cell; big expression pages are 4 by 2. Tapping a tab jumps to its group's first page.
 */
public class GzbEmojiconMenu extends GzbEmojiconMenuBase {

    /**
     * Code of the delete key cell; EmojiGridAdapter draws it as the delete icon.
     */
    public static final String DELETE_KEY_CODE = "em_delete_delete_expression";

    private static final int NORMAL_COLUMNS = 7;
    private static final int NORMAL_ROWS = 3;
    private static final int BIG_COLUMNS = 4;
    private static final int BIG_ROWS = 2;

    private ViewPager mPager;
    private GzbEmojiconIndicatorView mIndicator;
    private LinearLayout mTabBar;

    private final List<EmojiGroup> mGroups = new ArrayList<>();
    /**
     * For each group, the index of its first page, plus the total page count at the end.
     */
    private final List<Integer> mGroupFirstPage = new ArrayList<>();
    private int mCurrentGroup = -1;

    public GzbEmojiconMenu(Context context) {
        this(context, null);
    }

    public GzbEmojiconMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void setupViews(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFF6F6F6);

        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mIndicator = new GzbEmojiconIndicatorView(context);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(16));
        addView(mIndicator, indicatorParams);

        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setBackgroundColor(Color.WHITE);
        mTabBar = new LinearLayout(context);
        mTabBar.setOrientation(HORIZONTAL);
        tabScroll.addView(mTabBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(tabScroll, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));

        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    /**
     * Fills the panel with the groups (replacing what it showed).
     */
    public void init(List<EmojiGroup> groups) {
        setEmojiconGroups(groups);
    }

    /**
     * Replaces the groups shown, keeping the group that was open when it is still there.
     */
    public void setEmojiconGroups(List<EmojiGroup> groups) {
        int keepGroup = mCurrentGroup;
        mGroups.clear();
        if (groups != null) {
            for (EmojiGroup group : groups) {
                if (group != null && group.getEmojis() != null) {
                    mGroups.add(group);
                }
            }
        }
        buildPages();
        buildTabs();
        if (mGroups.isEmpty()) {
            mIndicator.init(0);
            mCurrentGroup = -1;
            return;
        }
        int group = keepGroup >= 0 && keepGroup < mGroups.size() ? keepGroup : 0;
        mCurrentGroup = -1;
        mPager.setCurrentItem(mGroupFirstPage.get(group), false);
        showPage(mGroupFirstPage.get(group));
    }

    public List<EmojiGroup> getEmojiconGroups() {
        return new ArrayList<>(mGroups);
    }

    private void buildPages() {
        List<View> pages = new ArrayList<>();
        mGroupFirstPage.clear();
        for (EmojiGroup group : mGroups) {
            mGroupFirstPage.add(pages.size());
            boolean big = group.getType() == GzbEmojicon.Type.BIG_EXPRESSION;
            int columns = big ? BIG_COLUMNS : NORMAL_COLUMNS;
            int rows = big ? BIG_ROWS : NORMAL_ROWS;
            // Small emoji pages keep their last cell for the delete key.
            int perPage = big ? columns * rows : columns * rows - 1;
            List<GzbEmojicon> emojis = group.getEmojis();
            int pageCount = Math.max(1, (emojis.size() + perPage - 1) / perPage);
            for (int page = 0; page < pageCount; page++) {
                int from = page * perPage;
                int to = Math.min(emojis.size(), from + perPage);
                List<GzbEmojicon> pageItems = new ArrayList<>(emojis.subList(Math.min(from, to), to));
                if (!big) {
                    pageItems.add(new GzbEmojicon(0, DELETE_KEY_CODE, GzbEmojicon.Type.NORMAL));
                }
                pages.add(createPage(pageItems, columns, rows, big ? GzbEmojicon.Type.BIG_EXPRESSION : GzbEmojicon.Type.NORMAL));
            }
        }
        mGroupFirstPage.add(pages.size());
        mPager.setAdapter(new ViewPageAdapter(pages));
    }

    private View createPage(final List<GzbEmojicon> items, int columns, int rows, GzbEmojicon.Type type) {
        GzbFixedRowHeightGridView grid = new GzbFixedRowHeightGridView(getContext());
        grid.setNumColumns(columns);
        grid.setNumRows(rows);
        grid.setStretchMode(GzbFixedRowHeightGridView.STRETCH_COLUMN_WIDTH);
        grid.setSelector(android.R.color.transparent);
        int pad = dp(8);
        grid.setPadding(pad, pad, pad, 0);
        grid.setVerticalSpacing(dp(4));
        final EmojiGridAdapter adapter = new EmojiGridAdapter(getContext(), 1, items, type);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GzbEmojicon emojicon = adapter.getItem(position);
                if (listener == null || emojicon == null) {
                    return;
                }
                if (DELETE_KEY_CODE.equals(emojicon.getCode())) {
                    listener.onDeleteImageClicked();
                } else {
                    listener.onExpressionClicked(emojicon);
                }
            }
        });
        return grid;
    }

    private void buildTabs() {
        mTabBar.removeAllViews();
        for (int i = 0; i < mGroups.size(); i++) {
            EmojiGroup group = mGroups.get(i);
            // A sticker pack's group is named by its cover image's path: the tab shows that image.
            ImageView tab = new ImageView(getContext());
            if (group.getIcon() != 0) {
                tab.setImageResource(group.getIcon());
            } else if (group.getName() != null && new File(group.getName()).exists()) {
                tab.setImageBitmap(BitmapFactory.decodeFile(group.getName()));
            } else {
                tab.setImageResource(R.drawable.gzb_default_expression);
            }
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int pad = dp(8);
            tab.setPadding(pad, pad, pad, pad);
            final int groupIndex = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(mGroupFirstPage.get(groupIndex), false);
                }
            });
            mTabBar.addView(tab, new LayoutParams(dp(60), LayoutParams.MATCH_PARENT));
        }
    }

    private int groupOfPage(int page) {
        for (int g = 0; g < mGroups.size(); g++) {
            if (page >= mGroupFirstPage.get(g) && page < mGroupFirstPage.get(g + 1)) {
                return g;
            }
        }
        return -1;
    }

    private void showPage(int page) {
        int group = groupOfPage(page);
        if (group < 0) {
            return;
        }
        int first = mGroupFirstPage.get(group);
        int count = mGroupFirstPage.get(group + 1) - first;
        if (group != mCurrentGroup) {
            mCurrentGroup = group;
            mIndicator.init(count);
            for (int i = 0; i < mTabBar.getChildCount(); i++) {
                mTabBar.getChildAt(i).setBackgroundColor(i == group ? 0xFFE8E8E8 : Color.TRANSPARENT);
            }
        }
        mIndicator.selectTo(page - first);
    }
}
