/*
 * Drawing layer that turns touches into strokes, keeps them in an ordered list with a tail pointer
 * for undo and redo, and renders them through an offscreen bitmap. Strokes from index 0 up to
 * mTailHistoryPointer are visible; later ones are undone and are cut off when a new stroke begins.
 * Normally only the tail stroke is repainted onto the cache each frame, while undo, redo and
 * resizing set a flag that clears the cache and repaints every visible stroke. Paint, global and
 * queue configurations are injected through setters, and touches start strokes only in PEN or
 * ERASER mode.
 */
package com.renlelia.gzb.photo_shop_lib.paint;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.renlelia.gzb.photo_shop_lib.PsMode;
import com.renlelia.gzb.photo_shop_lib.PsPrimitiveView;
import com.renlelia.gzb.photo_shop_lib.conf.PsGlobalConfiguration;
import com.renlelia.gzb.photo_shop_lib.conf.PsPaintConfiguration;
import com.renlelia.gzb.photo_shop_lib.editor.UnRedoAble;
import com.renlelia.gzb.photo_shop_lib.editor.UnRedoQueue;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PsPaintView extends PsPrimitiveView implements UnRedoAble {

    /**
     * 轨迹集合
     */
    private List<PsPaintTrackHistory> mTrackHistories;
    /**
     * 尾部轨迹指向
     */
    private int mTailHistoryPointer;
    /**
     * 当前轨迹
     */
    private PsPaintTrackHistory mTrackHistory;

    /**
     * 需要重新绘制缓存
     */
    private boolean mIsCacheInvalidate;
    /**
     * 位图缓存 ARGB_8888
     */
    private Bitmap mCacheBitmap;
    /**
     * 绘制位图缓存的画笔
     */
    private Paint mBitmapPaint;

    /**
     * 画笔配置
     */
    private PsPaintConfiguration mPaintConf;
    /**
     * 公用 UnRedo 队列
     */
    private UnRedoQueue mSharedUnRedoQueue;

    /**
     * 全局配置
     */
    private PsGlobalConfiguration mGlobalConf;

    public PsPaintView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PsPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PsPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PsPaintView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The list starts empty and the tail pointer at -1, meaning no stroke is visible.
     */
    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        setWillNotDraw(false);  // 启用 onDraw
        initTrackHistories();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mIsCacheInvalidate = false;
    }

    private void initTrackHistories() {
        mTrackHistory = null;
        mTrackHistories = new LinkedList<PsPaintTrackHistory>();
        // The list is empty here, so the pointer becomes -1 and both canUndo and canRedo return
        // false.
        mTailHistoryPointer = mTrackHistories.size() - 1;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap rejects zero sizes, so a collapsed view keeps its previous cache; a
        // new cache starts blank and is filled by a full repaint.
        if (w > 0 && h > 0) {
            mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            postCacheInvalidate();
        }
    }

    /**
     * 安全地增加轨迹, 重点在于新增轨迹后, 尾部此后的轨迹被移出
     */
    private PsPaintTrackHistory addTrackHistorySafe() {
        // Returns the stroke in progress if there is one. Otherwise, with three strokes and the
        // pointer at 0 after two undos, the pointer becomes 1, the list is cut to the first stroke
        // and the new one lands at index 1, so redo is no longer possible.
        PsPaintTrackHistory tmHistory = mTrackHistory;
        if (tmHistory == null) {
            // 尾指向 +1 为新轨迹的位置, 截掉其后(已撤销)的轨迹
            mTailHistoryPointer++;
            mTrackHistories = mTrackHistories.subList(0, mTailHistoryPointer);

            if (mTrackHistories == null) {
                initTrackHistories();
            }

            tmHistory = PsPaintTrackHistory.obtain(mPaintConf);
            mTrackHistory = tmHistory;
            mTrackHistories.add(mTailHistoryPointer, mTrackHistory);

            // Adds this view to the shared queue once per stroke, so the queue holds one entry for
            // every stroke drawn here.
            if (null != mSharedUnRedoQueue) {
                mSharedUnRedoQueue.add(this);
            }
        }
        return tmHistory;
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Log.w("PHOTO_SHOP", "PsPaintView # onTouchEvent : " + event);

        // The return value is true only in PEN or ERASER mode, and only then is a stroke added on
        // ACTION_DOWN.
        boolean result = (null != mGlobalConf) && (PsMode.PEN.equals(mGlobalConf.getMode()) || PsMode.ERASER.equals(mGlobalConf.getMode()));

        // Move events feed the stroke in progress without checking the mode, so a stroke begun in
        // PEN or ERASER mode continues to the end of the gesture.
        PsPaintTrackHistory tmHistory = mTrackHistory;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (result) {
                    tmHistory = addTrackHistorySafe();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel end the stroke, yet the event still reaches it below, so up adds
                // the final segment.
                if (null != tmHistory) {
                    mTrackHistory = null;
                }
                break;
            default:
                break;
        }

        if (null != tmHistory) {
            tmHistory.onTouchEvent(event);
        }

        postInvalidate();

        // Returning false on ACTION_DOWN tells Android this view does not want the rest of the
        // gesture.
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final List<PsPaintTrackHistory> drawTrackHistories = mTrackHistories;
        // With no strokes nothing is drawn; after undoing every stroke the list is still
        // non-empty, so the flagged repaint clears the cache.
        if (!drawTrackHistories.isEmpty()) {
            Canvas cacheCanvas = new Canvas(mCacheBitmap);
            if (mIsCacheInvalidate) {
                reDrawTrackHistories(cacheCanvas, drawTrackHistories);
                mIsCacheInvalidate = false;
            } else if (-1 < mTailHistoryPointer && mTailHistoryPointer < drawTrackHistories.size()) {
                PsPaintTrackHistory tmHistory = drawTrackHistories.get(mTailHistoryPointer);
                if (null != tmHistory) {
                    tmHistory.draw(cacheCanvas);
                }
            }
            canvas.drawBitmap(mCacheBitmap, 0, 0, mBitmapPaint);
        }
    }

    /**
     * Sets the flag so the next onDraw clears and repaints the cache; postInvalidate may be called
     * from any thread.
     */
    protected final void postCacheInvalidate() {
        mIsCacheInvalidate = true;
        postInvalidate();
    }


    private void reDrawTrackHistories(Canvas canvas, List<PsPaintTrackHistory> paintTrackHistories) {
        // 清空画布
        canvas.drawColor(ContextCompat.getColor(getContext(), android.R.color.transparent), PorterDuff.Mode.CLEAR);

        // 只重绘尾指向及其之前的轨迹
        final Iterator<PsPaintTrackHistory> trackHistories = paintTrackHistories.iterator();
        // Counts how many strokes from the head are drawn, e.g. a tail of 1 draws indices 0 and 1
        // only.
        int pointer = mTailHistoryPointer + 1;
        while (trackHistories.hasNext() && pointer > 0) {
            PsPaintTrackHistory tmHistory = trackHistories.next();
            if (null != tmHistory) {
                tmHistory.draw(canvas);
            }
            pointer--;
        }
    }

    /**
     * Undo the last action.
     */
    @Override
    public void undo() {
        onUndo();
    }

    /**
     * Moves the tail back one stroke; the stroke stays in the list so redo can bring it back.
     */
    private void onUndo() {
        if (canUndo()) {
            mTailHistoryPointer--;
            postCacheInvalidate();
        }
    }

    /**
     * Redo the last action.
     */
    @Override
    public void redo() {
        onRedo();
    }

    /**
     * Moves the tail forward to show the next undone stroke again.
     */
    private void onRedo() {
        if (canRedo()) {
            mTailHistoryPointer++;
            postCacheInvalidate();
        }
    }

    /**
     * Returns true if the undo can be performed.
     */
    @Override
    public boolean canUndo() {
        // A pointer of -1 means no stroke is visible.
        return mTailHistoryPointer > -1;
    }

    /**
     * Returns true if the redo can be performed.
     */
    @Override
    public boolean canRedo() {
        // With three strokes and the pointer at 1, one redo is possible.
        return mTailHistoryPointer < mTrackHistories.size() - 1;
    }

    @Override
    public PsPrimitiveView copy() {
        // The copy gets only the context and layout params; strokes, configurations and queue are
        // not carried over.
        PsPaintView result = new PsPaintView(getContext());

        result.setModifiedFlag(false);

        result.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams()));

        return result;
    }

    /**
     * Null keeps the current configuration; one must be set before the first stroke, since obtain
     * reads it.
     */
    public PsPaintView setPaintConfiguration(final PsPaintConfiguration conf) {
        if (null != conf) {
            mPaintConf = conf;
        }
        return this;
    }

    public PsPaintView setSharedUnRedoQueue(final UnRedoQueue queue) {
        if (null != queue) {
            mSharedUnRedoQueue = queue;
        }
        return this;
    }

    public PsPaintView setGlobalConfiguration(final PsGlobalConfiguration paramGlobalConf) {
        if (null != paramGlobalConf) {
            mGlobalConf = paramGlobalConf;
        }
        return this;
    }
}
