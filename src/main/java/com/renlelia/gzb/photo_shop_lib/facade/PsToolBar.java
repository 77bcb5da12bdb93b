/*
 * Hosts a paint toolbar that switches between a tool row (pen, undo) and a pen settings panel, and
 * pushes the user's stroke width and color choices into a shared paint configuration. The host
 * wires it through setPaintConfiguration, setGlobalConfiguration and setSharedUnRedoQueue, and
 * those references must be set before the seek bar, color group, pen or undo button are used,
 * since their handlers read them directly. Mode changes reported by the global configuration
 * decide which of the two overlapping layouts is visible. The undo button's enabled state is
 * recomputed from the shared queue's canUndo after each undo and board touch.
 */
package com.renlelia.gzb.photo_shop_lib.facade;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.renlelia.gzb.photo_shop_lib.PsMode;
import com.renlelia.gzb.photo_shop_lib.R;
import com.renlelia.gzb.photo_shop_lib.conf.OnPsModeChangedListener;
import com.renlelia.gzb.photo_shop_lib.conf.PsGlobalConfiguration;
import com.renlelia.gzb.photo_shop_lib.conf.PsPaintConfiguration;
import com.renlelia.gzb.photo_shop_lib.editor.UnRedoQueue;
import com.renlelia.gzb.photo_shop_lib.utils.MDTintHelper;

public class PsToolBar extends FrameLayout implements View.OnClickListener,OnPsModeChangedListener {


    private View mToolsView;        // 布局资源：ps_tools_view
    private View mPenToolView;      // 布局资源: ps_tool_pen_view
    private View mPenBtn;           // 子控件: ps_tools_view.ps_pen
    private View mUndoBtn;          // 子控件: ps_tools_view.ps_undo

    private PsPaintConfiguration mPaintConf;                // 画笔配置
    private UnRedoQueue mSharedUnRedoQueue;                 // 指定的undo操作队列

    private SeekBar mStrokeWidthSeekBar;                    // 线条宽度调整SeekBar
    private RadioGroup mStrokeColorRadioGroup;              // 线条颜色的RadioGroup

    /**
     * The configuration this toolbar is registered on as mode listener; kept so the listener can
     * be removed when another configuration replaces it.
     */
    private PsGlobalConfiguration mGlobalConfiguration;

    public PsToolBar(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PsToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PsToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PsToolBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both layouts are inflated into this FrameLayout, so they overlap and all later lookups find
     * their ids in one of them; attrs and style arguments are not read.
     */
    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // init tools view
        inflate(getContext(), R.layout.ps_tools_view, this);
        // Inflated second, so the pen panel sits above the tool row until onModeChanged hides one
        // of them.
        inflate(getContext(), R.layout.ps_tool_pen_view, this);
        mToolsView = findViewById(R.id.tools);
        mPenToolView = findViewById(R.id.tool_pen);
        // pen button
        mPenBtn = findViewById(R.id.ps_pen);
        mPenBtn.setOnClickListener(this);
        // undo button
        mUndoBtn = findViewById(R.id.ps_undo);
        mUndoBtn.setOnClickListener(this);

        mStrokeWidthSeekBar = (SeekBar) findViewById(R.id.seekbar_stroke_width);
        // Tints the seek bar white so it shows against the toolbar.
        MDTintHelper.setTint(mStrokeWidthSeekBar, Color.WHITE);
        mStrokeWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is an int between 0 and the max set in setPaintConfiguration and is
                // passed straight on as the pen width.
                mPaintConf.changePenStrokeWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // stroke style的颜色RadioGroup监听器
        mStrokeColorRadioGroup = (RadioGroup) findViewById(R.id.radio_group_stroke_color);
        mStrokeColorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each known radio id maps to a fixed ARGB color; any other id, including -1 when
                // the group is cleared, falls back to black.
                if (checkedId == R.id.stroke_color_black) {
                    mPaintConf.changePenColor(Color.BLACK);
                } else if (checkedId == R.id.stroke_color_red) {
                    mPaintConf.changePenColor(0xFFFF2D3C);
                } else if (checkedId == R.id.stroke_color_green) {
                    mPaintConf.changePenColor(0xFF4CD900);
                } else if (checkedId == R.id.stroke_color_orange) {
                    mPaintConf.changePenColor(0xFFFF9500);
                } else if (checkedId == R.id.stroke_color_blue) {
                    mPaintConf.changePenColor(0xFF007AFF);
                } else {
                    mPaintConf.changePenColor(Color.BLACK);
                }
            }
        });
    }

    /**
     * RadioGroup.check fires the change listener above, so this also updates the pen color when
     * the id differs from the current check.
     */
    public void setCheckedColor(@IdRes int id) {
        mStrokeColorRadioGroup.check(id);
    }

    /**
     * Null is ignored and the previous configuration kept. Setting the progress can fire
     * onProgressChanged, which writes the int-truncated width back into conf, e.g. 7.6 becomes 7.
     */
    public PsToolBar setPaintConfiguration(PsPaintConfiguration conf) {
        if (conf != null) {
            mPaintConf = conf;
            if (conf != null) {
                mStrokeWidthSeekBar.setProgress((int)conf.getPenStrokeWidth());
                // 最大值
                mStrokeWidthSeekBar.setMax((int) conf.getMaxPenStrokeWidth());
            }
        }
        return this;
    }

    /**
     * Detaches from the previous configuration before registering on the new one, so the old one
     * stops calling this toolbar; passing null only detaches.
     */
    public PsToolBar setGlobalConfiguration(PsGlobalConfiguration globalConf) {
        if (mGlobalConfiguration != null) {
            // 去除原来注册的监听器
            mGlobalConfiguration.setOnPsModeChangedListener(null);
        }
        mGlobalConfiguration = globalConf;

        if (globalConf != null) {
            globalConf.setOnPsModeChangedListener(this);
            // Passes the current mode as both old and new mode so the visible layout matches the
            // configuration at once.
            onModeChanged(globalConf.getMode(), globalConf.getMode());
        }

        return this;
    }

    /**
     * Null is ignored; the undo button is synced right away so it matches the new queue.
     */
    public PsToolBar setSharedUnRedoQueue(UnRedoQueue queue) {
        if (queue != null) {
            mSharedUnRedoQueue = queue;
            refreshUndoBtnState();
        }
        return this;
    }

    public PsGlobalConfiguration getGlobalConfiguration() {
        return mGlobalConfiguration;
    }

    @Override
    public void onModeChanged(PsMode oldMode, PsMode curMode) {
        // Any mode other than NONE and PEN, such as ERASER, leaves both layouts as they are.
        if (PsMode.NONE.equals(curMode)) {
            mToolsView.setVisibility(VISIBLE);
            mPenToolView.setVisibility(INVISIBLE);
        } else if (PsMode.PEN.equals(curMode)) {
            mToolsView.setVisibility(INVISIBLE);
            mPenToolView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing else in this class refreshes the undo button after an undo, so it is recomputed
        // here right after stepping the shared queue back.
        int id = v.getId();
        if (id == R.id.ps_pen) {
            selectPenTool();
        } else if (id == R.id.ps_undo) {
            mSharedUnRedoQueue.undo();
            refreshUndoBtnState();
        }
    }

    /**
     * Shows the tool row without changing the global mode, then syncs the undo button with the
     * queue.
     */
    void touchUpInsideBoard() {
        onModeChanged(PsMode.NONE, PsMode.NONE);
        refreshUndoBtnState();
    }

    /**
     * Requires setSharedUnRedoQueue to have been called with a queue first.
     */
    private void refreshUndoBtnState() {
        if (mSharedUnRedoQueue.canUndo()) {
            mUndoBtn.setEnabled(true);
        } else {
            mUndoBtn.setEnabled(false);
        }
    }

    /**
     * Changes the global mode and updates the panel directly; onModeChanged only sets visibility,
     * so running it again is harmless if the configuration also notifies this listener.
     */
    public void selectPenTool() {
        mGlobalConfiguration.changeMode(PsMode.PEN);
        onModeChanged(PsMode.PEN, PsMode.PEN);
    }
}
