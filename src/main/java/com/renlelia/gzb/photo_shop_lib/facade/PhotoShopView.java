/*
 * Builds a photo editor in which an ImageView shows the picture and a board of layers sits on top
 * of it, sized and placed to cover the area where the picture is drawn. Construction wires one
 * shared undo/redo queue and shared paint, text and global configurations into the paint view, the
 * text view and the tool bar. Touches are only watched, so the tool bar can be told when a gesture
 * that began on the board ends. The board can be exported as a bitmap at the picture's own
 * resolution and saved to a file, which is then announced to the media scanner.
 */
package com.renlelia.gzb.photo_shop_lib.facade;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renlelia.gzb.photo_shop_lib.PsBoardView;
import com.renlelia.gzb.photo_shop_lib.PsLayerView;
import com.renlelia.gzb.photo_shop_lib.R;
import com.renlelia.gzb.photo_shop_lib.conf.PsPaintConfiguration;
import com.renlelia.gzb.photo_shop_lib.editor.UnRedoQueue;
import com.renlelia.gzb.photo_shop_lib.paint.PsPaintMode;
import com.renlelia.gzb.photo_shop_lib.paint.PsPaintView;
import com.renlelia.gzb.photo_shop_lib.text.PsTextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 描述 : 看图和图片编辑器
 */
public class PhotoShopView extends FrameLayout {

    /**
     * Layer container laid over mPhotoView. Its layout params are rewritten each time a background
     * is applied.
     */
    private PsBoardView mBoard;
    private ImageView mPhotoView;
    private PsToolBar mToolBar;
    /**
     * Whether the current gesture began inside mBoard's bounds. It is set on down and cleared on
     * up or cancel.
     */
    private boolean mIsTouchDownInSideBoard;

    public PhotoShopView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PhotoShopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PhotoShopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PhotoShopView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Order matters here: the queue and configurations must exist before the views that take them,
     * and the layout must be inflated before mBoard, mToolBar and mPhotoView are looked up.
     */
    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        mIsTouchDownInSideBoard = false;
        // 创建共享的撤销重做对象
        UnRedoQueue sharedUnRedoQueue = new UnRedoQueue();

        // 创建绘笔配置
        PsPaintConfiguration paintConf = new PaintConfiguration(getContext());
        // Starting the paint configuration in NONE means the global configuration built from it
        // below also starts in NONE.
        paintConf.changePaintMode(PsPaintMode.NONE);
        // 创建文字配置
        TextConfiguration textConf = new TextConfiguration();
        // 创建总配置
        GlobalConfiguration psConf = new GlobalConfiguration(paintConf);

        // 填充布局
        inflate(getContext(), R.layout.ps_facade_view, this);

        mBoard = (PsBoardView) findViewById(R.id.ps_board);

        // 新建默认图层
        PsLayerView defaultLayerView = new PsLayerView(getContext());

        // 给画板添加默认图层
        mBoard.addLayer(defaultLayerView);


        // 画笔UnRedoAble
        PsPaintView paintView = new PsPaintView(getContext());
        paintView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The paint and text views share one global configuration and one undo queue, so a single
        // undo history covers both kinds of edit in the order they were added.
        paintView.setPaintConfiguration(paintConf)
                .setGlobalConfiguration(psConf)
                .setSharedUnRedoQueue(sharedUnRedoQueue);
        // 文字UnRedoAble
        PsTextView textView = new PsTextView(getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        textView.setTextConfiguration(textConf)
                .setGlobalConfiguration(psConf)
                .setSharedUnRedoQueue(sharedUnRedoQueue);

        defaultLayerView.addPrimitiveView(paintView);
        defaultLayerView.addPrimitiveView(textView);


        mToolBar = (PsToolBar) findViewById(R.id.ps_tool_bar);
        // The tool bar gets the same three objects, so it works on the same modes, pen settings
        // and history as the views on the board.
        mToolBar.setPaintConfiguration(paintConf)
                .setGlobalConfiguration(psConf)
                .setSharedUnRedoQueue(sharedUnRedoQueue);
        mToolBar.selectPenTool();
        mToolBar.setCheckedColor(R.id.stroke_color_red);
        mToolBar.touchUpInsideBoard();

        mPhotoView = (ImageView) findViewById(R.id.photoView);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The parent's result is returned unchanged, so touches still reach the children and this
        // method only observes the gesture.
        boolean superResult = super.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The event coordinates are relative to this view, the same space as mBoard's
                // left, top, right and bottom, so the bounds test compares like with like.
                mIsTouchDownInSideBoard = isTouchDownInsideBoard(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that started on the board notifies the tool bar, and only once
                // per gesture.
                if (mIsTouchDownInSideBoard){
                    mIsTouchDownInSideBoard = false;
                    mToolBar.touchUpInsideBoard();
                }
                break;
        }

        return superResult;
    }

    /**
     * 判断此次按下的点是否落在画板组件上
     */
    private boolean isTouchDownInsideBoard(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // All four edges count as inside.
        return mBoard.getLeft() <= x && x <= mBoard.getRight()
                && mBoard.getTop() <= y && y <= mBoard.getBottom();
    }

    /**
     * 设置画板的背景图片
     *
     * @param bg Drawable
     */
    public void setBoardBg(final Drawable bg) {

        // The image matrix read by doSetBoardBg only makes sense once mPhotoView has a size, so
        // the work waits for a layout pass with nonzero width and height. The listener then
        // removes itself, so it runs only once.
        mPhotoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (mPhotoView.getWidth() > 0 && mPhotoView.getHeight() > 0) {
                    // removeOnGlobalLayoutListener exists from API 16. Older versions use the
                    // earlier name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mPhotoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mPhotoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    doSetBoardBg(bg);
                }
            }
        });

    }

    /**
     * 实际设置背景,并让画板与图片的显示区域对齐
     *
     * @param bg 背景图片
     */
    private void doSetBoardBg(Drawable bg) {
        mPhotoView.setImageDrawable(bg);
        float[] mImageMatrixData = new float[9];
        // MSCALE_X and MSCALE_Y give how much the picture is scaled on screen. MTRANS_X and
        // MTRANS_Y give where its top-left corner lands inside mPhotoView.
        mPhotoView.getImageMatrix().getValues(mImageMatrixData);

        Log.i("PHOTO_SHOP", "PhotoShopView # doSetBoardBg 图片的真实尺寸 : " + bg.getIntrinsicWidth() + " x " + bg.getIntrinsicHeight());

        // Example: a 1000 x 500 picture scaled by 0.5 and moved by (0, 100) gives a 500 x 250
        // board with a left margin of 0 and a top margin of 100. The int casts drop any fraction.
        int degreeWidth = (int) (bg.getIntrinsicWidth() * mImageMatrixData[Matrix.MSCALE_X]);
        int degreeHeight = (int) (bg.getIntrinsicHeight() * mImageMatrixData[Matrix.MSCALE_Y]);
        int degreeX = (int) mImageMatrixData[Matrix.MTRANS_X];
        int degreeY = (int) mImageMatrixData[Matrix.MTRANS_Y];

        Log.i("PHOTO_SHOP", "PhotoShopView # doSetBoardBg 图片的显示尺寸: " + degreeWidth + " x " + degreeHeight);

        LayoutParams lp = (LayoutParams) mBoard.getLayoutParams();
        lp.width = degreeWidth;
        lp.height = degreeHeight;
        lp.leftMargin = degreeX;
        lp.topMargin = degreeY;
        mBoard.invalidate();
    }

    /**
     * 设置画板的背景图片
     *
     * @param bg Bitmap
     */
    public void setBoardBg(Bitmap bg) {
        setBoardBg(new BitmapDrawable(getResources(), bg));
    }

    /**
     * 将画板导出成bitmap对象,实现所见即所得
     *
     * @return bitmap对象
     */
    public Bitmap boardToBmp() {
        Drawable photoDrawable = mPhotoView.getDrawable();
        // The bitmap uses the picture's intrinsic size, so the export keeps the original
        // resolution rather than the on-screen size. A background must already have been set, and
        // a drawable with no intrinsic size reports -1, which createBitmap rejects.
        Bitmap bmpCache = Bitmap.createBitmap(photoDrawable.getIntrinsicWidth(),
                photoDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpCache);

        // 画图片
        photoDrawable.draw(canvas);

        float[] mImageMatrixData = new float[9];
        mPhotoView.getImageMatrix().getValues(mImageMatrixData);

        // The board is laid out in screen pixels, so scaling by the inverse of the display scale
        // maps it back onto picture pixels. At a display scale of 0.5 the canvas is scaled by 2,
        // and a 500 x 250 board covers the whole 1000 x 500 bitmap. No translation is added,
        // because View.draw paints the board from its own top-left, which matches the picture's
        // top-left.
        Matrix matrix = new Matrix();

        // 图片原尺寸宽 / 图片显示的宽
        matrix.setScale(1 / mImageMatrixData[Matrix.MSCALE_X], 1 / mImageMatrixData[Matrix.MSCALE_Y]);
        // 将matrix追加到canvas中
        canvas.concat(matrix);

        // 画板
        mBoard.draw(canvas);


        return bmpCache;
    }

    /**
     * Writes the bitmap to dir/fileName, creating the directory and file if needed, then asks the
     * media scanner to index it. It does blocking file I/O and returns nothing: errors are only
     * logged, never thrown.
     */
    @WorkerThread
    public static void saveBoard(Context context, Bitmap bitmap, String dir, String fileName,
                                 Bitmap.CompressFormat format, int quality) {
        // A null bitmap, or an empty directory or file name, returns quietly with nothing written.
        if (bitmap == null || TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)) {
            return;
        }
        FileOutputStream fop = null;
        try {
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            File savedFile = new File(dirFile, fileName);
            // An existing file is reused, and FileOutputStream truncates it before the new data is
            // written.
            if (!savedFile.exists()) {
                savedFile.createNewFile();
            }

            savedFile.setReadable(true);
            savedFile.setWritable(true);

            fop = new FileOutputStream(savedFile);
            // When compress fails the broadcast is skipped, but the finally block still flushes
            // and closes the stream.
            if (!bitmap.compress(format, quality, fop)) {
                Log.e("PHOTO_SHOP", "PhotoShopView # saveBoard : compress failed");
                return;
            }
            // 发送广播
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(savedFile));
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            Log.e("PHOTO_SHOP", "PhotoShopView # saveBoard : ", e);
        } finally {
            // Close sits in its own nested finally, so it still runs when flush throws.
            if (fop != null) {
                try {
                    fop.flush();
                } catch (Throwable ignore) {

                } finally {
                    try {
                        fop.close();
                    } catch (Throwable ignore) {

                    }

                }

            }
        }
    }
}
