package com.renlelia.gzb.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.uisdk.R;

/**
 * Bottom sheet listing where something can be shared: WeChat, WeChat Moments, QQ, Weibo, this app
 * and other apps. A tap tells the listener the entry's view id (R.id.share_weixin_layout,
 * share_cricles_layout, share_qq_layout, share_weibo_layout, share_gzb_layout or
 * share_more_layout); the cancel entry just closes the sheet.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    /**
     * Told which place was chosen.
     */
    public interface OnSharePlatformClick {
        void onPlatformClick(int id);
    }

    private OnSharePlatformClick mListener;

    public ShareDialog(Context context) {
        this(context, 0);
    }

    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setOnPlatformClickListener(OnSharePlatformClick listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF5F5F5);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        int pad = dp(12);
        grid.setPadding(pad, pad, pad, pad);
        addEntry(grid, R.id.share_weixin_layout, "WeChat");
        addEntry(grid, R.id.share_cricles_layout, "Moments");
        addEntry(grid, R.id.share_qq_layout, "QQ");
        addEntry(grid, R.id.share_weibo_layout, "Weibo");
        addEntry(grid, R.id.share_gzb_layout, context.getString(R.string.app_name));
        addEntry(grid, R.id.share_more_layout, context.getString(R.string.more));
        root.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = new TextView(context);
        cancel.setText(context.getString(R.string.cancel));
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancel.setBackgroundColor(0xFFFFFFFF);
        cancel.setPadding(0, dp(14), 0, dp(14));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    private void addEntry(GridLayout grid, int id, String label) {
        TextView entry = new TextView(getContext());
        entry.setId(id);
        entry.setText(label);
        entry.setGravity(Gravity.CENTER);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        entry.setPadding(0, dp(16), 0, dp(16));
        entry.setClickable(true);
        entry.setOnClickListener(this);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        lp.width = 0;
        grid.addView(entry, lp);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onPlatformClick(v.getId());
        } else {
            dismiss();
        }
    }
}
