/*
 * Shows a video call as a full-screen remote video with a small draggable local preview, or with
 * the two swapped, and also shows the local preview alone as a floating window. The whole view
 * switches between three sizes built from fullLayoutParams, createCornerLayoutParams and
 * createFloatingLayoutParams, and dragLayer is told which small window it may drag. Releasing a
 * touch on the large video shows the call bar and schedules a HideControlsTask for five seconds
 * later, which hides the bar and puts the small window back at its old bottom margin. The switched
 * flag, the pending delayTask and the orientation state are shared by the touch handlers, onClick,
 * the show and close methods and the orientation listener. Much of the layout work is posted to
 * the static handler so that it runs after the current event finishes.
 */
package com.renlelia.gzb.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.listener.IVideoCallback;
import com.syvitec.uisdk.R;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.ToastUtils;

import org.jmav.SurfaceViewRenderer;

public class GzbVideoPlayerView extends DragRelativeLayout implements View.OnClickListener, IVideoCallback {

    private static final String TAG = GzbVideoPlayerView.class.getSimpleName();
    /**
     * This handler is shared by every instance and bound to the looper of the thread that loads
     * the class. It runs the posted layout steps and the five-second HideControlsTask.
     */
    private static Handler handler = new Handler(Looper.myLooper());

    private Context context;

    private DragRelativeLayout dragLayer;
    private FrameLayout remoteLayout;
    private SurfaceViewRenderer remoteRenderer;
    private FrameLayout localLayout;
    private SurfaceViewRenderer localRenderer;
    private ImageView switchCameraMinImg;
    private ImageView switchCameraMaxImg;
    private ImageView noCameraImg;
    private ImageView closeImg;
    private DialerCallBarNew callBar;

    private IVideoPlayerListener listener = null;

    /**
     * Screen size in pixels. The height has 50 px taken off and is recomputed by
     * updateScreenMetrics after a rotation or a close.
     */
    private int screenWidth;
    private int screenHeight;
    private int margin;
    /**
     * Small-window size, derived from 90 and 120 through DensityUtils.dip2px. A layout whose width
     * is at most smallWidth is treated throughout as the small window.
     */
    private int smallWidth;
    private int smallHeight;

    /**
     * MATCH_PARENT in both directions with zero margins. updateScreenMetrics replaces it with a
     * new object rather than changing this one.
     */
    private RelativeLayout.LayoutParams fullLayoutParams;

    private OrientationEventListener orientationListener;
    /**
     * Last Surface.ROTATION_* value reported by the orientation listener. It is reset to
     * ROTATION_0 whenever the listener is disabled here.
     */
    private int orientation;

    /**
     * Non-null while the call bar is shown and its hide is pending. A tap while it is set runs the
     * task at once instead of showing the bar again.
     */
    private HideControlsTask delayTask = null;
    /**
     * True while the local video is full size and the remote video sits in the corner.
     * switchVideoViews toggles it and closeLargeWindow clears it.
     */
    private boolean switched = false;
    /**
     * Tracks whether orientationListener is enabled, so that disabling and the portrait reset
     * happen once per full-screen session.
     */
    private boolean orientationEnabled = false;
    /**
     * Stored by showRemoteVideo and passed back unchanged in every remote-video listener callback.
     */
    private int remoteSsrc = 0;

    /**
     * Stays -1 until setConfMemberId or showRemoteVideoForMember sets it.
     */
    private int confMemberId = -1;

    /**
     * Set by showRemoteVideo and handed back to the listener on show, and on hide through
     * captureDeferredViews.
     */
    private int videoType = 0;

    public GzbVideoPlayerView(Context context) {
        this(context, null);
    }

    public GzbVideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GzbVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be stored before initViews, because initViews uses this.context for the
        // dip2px sizes and for the orientation listener.
        this.context = context;
        initViews(context);
    }

    public GzbVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews(context);
    }

    /**
     * 刷新屏幕尺寸
     */
    private void updateScreenMetrics() {
        // Run after rotations and closes so that margins and the fullLayoutParams object match the
        // current screen orientation.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // 不包括标题栏的高度
        screenHeight = metrics.heightPixels - 50;
        Logger.e(TAG, "mScreenWidth: " + screenWidth + ", mScreenHeight: " + screenHeight);
        fullLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        fullLayoutParams.setMargins(0, 0, 0, 0);
    }

    /**
     * 初始化视图
     */
    private void initViews(final Context context) {
        // Inflated with attachToRoot true, so every findViewById below looks inside this view.
        LayoutInflater.from(context).inflate(R.layout.gzb_layout_video_player, this, true);

        dragLayer = (DragRelativeLayout) findViewById(R.id.drag_player_layer);

        localLayout = (FrameLayout) findViewById(R.id.local_video_layout);
        localRenderer = (SurfaceViewRenderer) findViewById(R.id.local_video_renderer);
        switchCameraMinImg = (ImageView) findViewById(R.id.iv_camera_switch_min);
        switchCameraMaxImg = (ImageView) findViewById(R.id.iv_camera_switch_max);
        noCameraImg = (ImageView) findViewById(R.id.no_camera_img);
        // 正在通话顶悬浮框模块
        callBar = (DialerCallBarNew) findViewById(R.id.dialer_video_call_bar);

        // All clicks go to onClick, which tells them apart by view id.
        localRenderer.setOnClickListener(this);
        switchCameraMinImg.setOnClickListener(this);
        switchCameraMaxImg.setOnClickListener(this);

        remoteLayout = (FrameLayout) findViewById(R.id.remote_video_layout);
        remoteRenderer = (SurfaceViewRenderer) findViewById(R.id.remote_video_renderer);
        closeImg = (ImageView) findViewById(R.id.iv_close);

        remoteRenderer.setOnClickListener(this);
        closeImg.setOnClickListener(this);

        // Same computation as updateScreenMetrics, plus the fixed margin and the small-window
        // size, which do not change after a rotation.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels - 50;
        margin = DensityUtils.dip2px(this.context, 10.0F);
        smallWidth = DensityUtils.dip2px(this.context, 90.0F);
        smallHeight = DensityUtils.dip2px(this.context, 120.0F);
        fullLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        fullLayoutParams.setMargins(0, 0, 0, 0);

        // A drag disables the pending task's margin restore, so the user's new position is kept.
        // The task still hides the call bar when it runs.
        dragLayer.setOnViewPositionChangedListener(new DragRelativeLayout.OnViewPositionChanged() {
            @Override
            public void onPositionChanged(View changedView, int top, int left, int dx, int dy) {
                if (delayTask != null) {
                    delayTask.setEnabled(false);
                }
            }
        });

        // Only ACTION_UP is acted on, and every event is consumed by returning true. If the remote
        // layout is the small window (after a swap), the release is forwarded as a click, which
        // swaps the videos back. Otherwise it toggles the call bar: hide now if a task is pending,
        // or show it and schedule the hide.
        remoteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (remoteLayout.getWidth() <= smallWidth) {
                        remoteRenderer.performClick();
                        return true;
                    }

                    if (delayTask != null) {
                        executeDelayTaskImmediately();
                    } else {
                        // Gap below the local window, clamped at 0. Example: screenHeight 1870,
                        // local bottom 1700, margin 20 gives 150. The task keeps this value so it
                        // can restore it later.
                        int bottomMargin = screenHeight - localLayout.getBottom() - margin;
                        bottomMargin = bottomMargin > 0 ? bottomMargin : 0;
                        // Every call bar show or hide in this class locks on the class object,
                        // including the locks in HideControlsTask and the orientation listener.
                        synchronized (GzbVideoPlayerView.class) {
                            updateCallBarState();
                            callBar.setVisibility(VISIBLE);
                            callBar.bringToFront();
                        }
                        int rightMargin = screenWidth - localLayout.getRight();
                        if (localLayout.getVisibility() == VISIBLE) {
                            // When the gap is smaller than smallHeight, the local window's bottom
                            // margin is raised to smallHeight and its current right offset is
                            // kept. The drag layer then re-captures it with the new params.
                            if(bottomMargin < smallHeight) {
                                RelativeLayout.LayoutParams localLayoutParams = (LayoutParams) localLayout.getLayoutParams();
                                localLayoutParams.bottomMargin = smallHeight;
                                localLayoutParams.rightMargin = rightMargin;
                                dragLayer.captureChildViewById(R.id.local_video_layout);
                            }

                            localLayout.bringToFront();
                        }
                        // Five seconds later the task hides the bar and, unless a drag disabled
                        // it, sets the small window's bottom margin back to this value.
                        delayTask = new HideControlsTask(bottomMargin);
                        handler.postDelayed(delayTask, 5 * 1000);
                    }
                }
                return true;
            }
        });

        // Mirror of the remote handler, with the two layouts swapped. A small local window
        // forwards the release as a click, which zooms in or swaps. onOpenCameraFailed removes
        // this listener.
        localLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (localLayout.getWidth() <= smallWidth) {
                        // 双击时若播放预览不能被截取，通过会调用performClick()方法自动调用setOnClickListener()
                        localRenderer.performClick();
                    } else {
                        if (delayTask != null) {
                            executeDelayTaskImmediately();
                        } else {
                            int bottomMargin = screenHeight - remoteLayout.getBottom() - margin;
                            bottomMargin = bottomMargin > 0 ? bottomMargin : 0;
                            int rightMargin = screenWidth - remoteLayout.getRight();
                            if (remoteLayout.getVisibility() == VISIBLE) {
                                if(bottomMargin < smallHeight) {
                                    RelativeLayout.LayoutParams remoteLayoutParams = (LayoutParams) remoteLayout.getLayoutParams();
                                    remoteLayoutParams.bottomMargin = smallHeight;
                                    remoteLayoutParams.rightMargin = rightMargin;
                                    dragLayer.captureChildViewById(R.id.remote_video_layout);
                                }

                                remoteLayout.bringToFront();
                            }

                            synchronized (GzbVideoPlayerView.class) {
                                updateCallBarState();
                                callBar.setVisibility(VISIBLE);
                                callBar.bringToFront();
                            }

                            delayTask = new HideControlsTask(bottomMargin);
                            handler.postDelayed(delayTask, 5 * 1000);
                        }
                    }

                }
                return true;
            }
        });

        initOrientationListener();
    }

    /**
     * 正在通话顶部悬浮框模块监听
     */
    public void setOnDialActionListener(DialerCallBarNew.OnDialActionListener listener) {
        if (callBar != null) {
            callBar.setOnDialActionListener(listener);
        }
    }

    /**
     * Small window anchored to the bottom-right corner of its parent with zero margins. Used for
     * whichever video is not full size.
     */
    private RelativeLayout.LayoutParams createCornerLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(smallWidth, smallHeight);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        return layoutParams;
    }

    /**
     * Shrinks the whole view to a small window placed by absolute top-left margins. Example: width
     * 1080, smallWidth 270 and margin 30 give left 780. Height 1870 and smallHeight 360 give top
     * 1870 − 720 = 1150.
     */
    private RelativeLayout.LayoutParams createFloatingLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(smallWidth, smallHeight);
        layoutParams.setMargins(screenWidth - smallWidth - margin, screenHeight - smallHeight - smallHeight, 0, 0);
        return layoutParams;
    }

    public void setConfMemberId(int confMemberId) {
        this.confMemberId = confMemberId;
    }

    public int getConfMemberId() {
        return confMemberId;
    }

    public int getVideoType(){
        return this.videoType;
    }

    public void showRemoteVideoForMember(int remoteSsrc, int confMemberId, int remoteVideoType) {
        // The member id is set before the show, so listeners reached from showRemoteVideo see the
        // new value.
        this.confMemberId = confMemberId;
        this.showRemoteVideo(remoteSsrc, remoteVideoType);
    }

    /**
     * Makes this view and the remote video full screen and moves any visible local preview into
     * the corner. It then hands the remote renderer to the listener and turns on orientation
     * tracking.
     */
    public void showRemoteVideo(int remoteSsrc, int videoType) {
        Logger.i(TAG, "showRemoteVideo, ssrc: " + remoteSsrc);
        this.remoteSsrc = remoteSsrc;
        this.videoType = videoType;
        setVisibility(VISIBLE);
        setLayoutParams(fullLayoutParams);
        bringToFront();

        remoteLayout.setVisibility(VISIBLE);
        remoteRenderer.setVisibility(VISIBLE);
        remoteLayout.setLayoutParams(fullLayoutParams);
        closeImg.setVisibility(VISIBLE);
        closeImg.bringToFront();
        remoteRenderer.setKeepScreenOn(true);
        // The remote renderer does not take clicks while it is the large video. onClick ignores
        // remote clicks unless switched.
        remoteRenderer.setClickable(false);

        if (localLayout.getVisibility() == VISIBLE) {
            localLayout.setLayoutParams(createCornerLayoutParams());

            // 重新挂载两个渲染视图，让本地视频画在远程视频之上
            remoteLayout.removeView(remoteRenderer);
            localLayout.removeView(localRenderer);

            // Z-order flags are set while both renderers are detached. The local surface is drawn
            // on top as a media overlay over the remote one.
            remoteRenderer.setZOrderOnTop(false);
            localRenderer.setZOrderOnTop(true);
            localRenderer.setZOrderMediaOverlay(true);

            Logger.i(TAG, "Brand: " + Build.BRAND + ", MODEL: " + Build.MODEL + ", API Level: " + Build.VERSION.SDK_INT);
            // The order in which the renderers are re-added depends on the API level: remote first
            // on O and later, local first before O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                remoteLayout.addView(remoteRenderer);
                localLayout.addView(localRenderer);
            } else {
                localLayout.addView(localRenderer);
                remoteLayout.addView(remoteRenderer);
            }

            localLayout.bringToFront();
            switchCameraMinImg.bringToFront();
        }
        // The local layout is captured even when the preview is hidden, so it can be dragged once
        // it appears.
        dragLayer.captureChildViewById(R.id.local_video_layout);

        if (listener != null) {
            listener.onRemoteVideoShow(this.remoteSsrc, true, remoteRenderer, videoType);
        }

        // Posted so that the listener is enabled after this show finishes. It is only enabled if
        // the device can detect orientation, and orientationEnabled records that.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                    orientationEnabled = true;
                }
            }
        });
    }

    /**
     * Handles the close icon. It forces portrait, notifies the listener, and then on the handler
     * does one of three things. With no swap and the remote showing, it hides the remote. With no
     * swap and no remote, the local preview is full screen and shrinks back to floating. With a
     * swap, it hides the remote, shrinks the local preview and clears switched.
     */
    private void closeLargeWindow() {
        Logger.i(TAG, "closeLargeWindow");
        if (orientationEnabled) {
            orientationListener.disable();

            if (listener != null) {
                listener.onRatationChanged(Configuration.ORIENTATION_PORTRAIT);
            }

            orientationEnabled = false;
            orientation = Surface.ROTATION_0;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateScreenMetrics();

                if (!switched) {
                    if (remoteLayout.getVisibility() == VISIBLE) {
                        captureDeferredViews();
                    } else {
                        // zoomOutLocalVideoView():摄像头离开全屏进入悬浮球
                        zoomOutLocalVideoView();
                    }
                } else {
                    // captureDeferredViews posts its own runnable, which runs after switched is
                    // set to false below. That runnable therefore takes the not-switched branch:
                    // close icon hidden, floating size, local in the corner.
                    captureDeferredViews();
                    zoomOutLocalVideoView();
                    /* Reset switched flag */
                    switched = false;
                }
            }
        });
    }

    /**
     * Hides the remote video using the videoType stored by the last showRemoteVideo.
     */
    public void captureDeferredViews() {
        addCapturedViewId(this.videoType);
    }

    /**
     * Does nothing unless the remote layout is visible. While switched, the orientation reset is
     * skipped and left to the caller. The hiding itself is posted to the handler.
     */
    private void addCapturedViewId(final int videoType) {
        Logger.i(TAG, "closeRemoteVideo, videoType: " + videoType);

        if (remoteLayout.getVisibility() == VISIBLE) {
            if (orientationEnabled && !switched) {
                orientationListener.disable();

                if (listener != null) {
                    listener.onRatationChanged(Configuration.ORIENTATION_PORTRAIT);
                }

                orientationEnabled = false;
                orientation = Surface.ROTATION_0;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateScreenMetrics();
                    remoteLayout.setVisibility(GONE);
                    remoteRenderer.setVisibility(GONE);
                    remoteRenderer.setKeepScreenOn(false);
                    // Any pending call bar task runs now, so the bar hides and a small window gets
                    // its margin back before the layout changes.
                    executeDelayTaskImmediately();

                    if (listener != null) {
                        listener.onRemoteVideoShow(remoteSsrc, false, remoteRenderer, videoType);
                        // The call bar is hidden only inside the listener check, so without a
                        // listener it keeps its current visibility.
                        callBar.setVisibility(GONE);
                    }

                    // With no local preview left, the whole view is hidden. Otherwise it shrinks
                    // to the floating window unless the local video is the full-size one
                    // (switched).
                    if (localLayout.getVisibility() == GONE) {
                        setVisibility(GONE);
                    } else {
                        localLayout.bringToFront();

                        if (!switched) {
                            closeImg.setVisibility(GONE);
                            setLayoutParams(createFloatingLayoutParams());
                            localLayout.setLayoutParams(createCornerLayoutParams());
                            dragLayer.captureChildViewById(R.id.local_video_layout);
                        } else {
                            closeImg.setVisibility(VISIBLE);
                            closeImg.bringToFront();
                        }
                    }
                }
            });
        }
    }

    public boolean isRemoteVideoShowing() {
        // True only for VISIBLE; INVISIBLE counts as not showing.
        return (remoteLayout.getVisibility() == VISIBLE);
    }

    /**
     * Returns false and changes nothing when checkCameraPermission fails. On success it shows the
     * local preview in the corner, sizes the whole view by adjustLayoutForVisibility and hands the
     * renderer to the listener.
     */
    public boolean showLocalVideoPreview() {
        boolean result = false;

        Logger.i(TAG, "showLocalVideoPreView");
        if (checkCameraPermission()) {
            setVisibility(VISIBLE);
            localLayout.setVisibility(VISIBLE);
            localRenderer.setVisibility(VISIBLE);
            noCameraImg.setVisibility(GONE);

            if (remoteLayout.getVisibility() == VISIBLE) {//remoteRenderer 双人视频会议时则显示
                closeImg.setVisibility(VISIBLE);
                closeImg.bringToFront();
            } else {
                // Alone, the preview gets the small switch-camera icon and no close icon.
                closeImg.setVisibility(GONE);
                switchCameraMaxImg.setVisibility(GONE);
                switchCameraMinImg.setVisibility(VISIBLE);
                localLayout.bringChildToFront(switchCameraMinImg);
            }

            localLayout.setLayoutParams(createCornerLayoutParams());

            // Floating size when there is no remote video, full screen when there is one.
            adjustLayoutForVisibility();

            if (listener != null) {
                listener.onLocalVideoPreView(true, localRenderer);
            }
            bringChildToFront(localLayout);
            // A clickable renderer lets a tap zoom the preview in or swap it with the remote video
            // in onClick.
            localRenderer.setClickable(true);
            dragLayer.captureChildViewById(R.id.local_video_layout);

            result = true;
        }
        return result;
    }

    /**
     * 检查相机权限
     */
    private boolean checkCameraPermission() {
        // From Android M on, the runtime CAMERA permission is checked. Before M, the camera is
        // opened and its parameters written back, and any exception counts as no permission. Both
        // failure paths show the same toast and return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showToast(context, R.string.permission_camera_dialog_content, Toast.LENGTH_LONG);
                Logger.e(TAG, "have no Camera permission");
                return false;
            }
        } else {
            Camera camera = null;
            try {
                // Camera.open returns null on devices without a back camera. The getParameters
                // call then throws, and the catch below treats that as a failure.
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                camera.setParameters(parameters);
            } catch (Exception e) {
                ToastUtils.showToast(context, R.string.permission_camera_dialog_content, Toast.LENGTH_LONG);
                Logger.e(TAG, "have no Camera permission");
                return false;
            } finally {
                // The finally block releases a camera that was opened, on success and on failure,
                // so the preview can open it later. Errors from release are only printed.
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Like showLocalVideoPreview, but it skips the permission check, always hides the close icon
     * and calls onReplayLocalVideo instead of onLocalVideoPreView.
     */
    public void replayLocalVideoPreview() {
        Logger.i(TAG, "replayLocalVideoPreView");
        setVisibility(VISIBLE);
        localLayout.setVisibility(VISIBLE);
        localRenderer.setVisibility(VISIBLE);
        closeImg.setVisibility(GONE);
        localLayout.setLayoutParams(createCornerLayoutParams());
        adjustLayoutForVisibility();
        localLayout.bringChildToFront(switchCameraMinImg);

        if (listener != null) {
            listener.onReplayLocalVideo(localRenderer);
        }

        bringChildToFront(localLayout);
    }

    /**
     * Does nothing when the preview is already GONE. If the local video is full size, the views
     * are swapped back first so the remote video is restored full screen before the local one is
     * hidden.
     */
    public void closeLocalVideoPreview() {
        Logger.i(TAG, "closeLocalVideoPreView");
        if (localLayout.getVisibility() != GONE) {
            if (switched) {
                switchVideoViews();
            }
            localLayout.setVisibility(GONE);
            localRenderer.setVisibility(GONE);
            // Runs any pending call bar task now, before the visibility checks below.
            executeDelayTaskImmediately();

            if (remoteLayout.getVisibility() == GONE) {
                setVisibility(GONE);
                callBar.setVisibility(GONE);
                // Orientation tracking stops here without the portrait callback that
                // closeLargeWindow sends.
                if (orientationEnabled) {
                    orientationListener.disable();
                    orientationEnabled = false;
                    orientation = Surface.ROTATION_0;
                }
            }
            if (listener != null) {
                listener.onLocalVideoPreView(false, localRenderer);
            }
        }
    }

    public boolean isLocalVideoShowing() {
        return (localLayout.getVisibility() == VISIBLE);
    }

    /**
     * With remote gone and local visible, the whole view becomes the floating window. With remote
     * visible, both this view and the remote layout fill the parent. With both gone, nothing
     * changes.
     */
    private void adjustLayoutForVisibility() {
        if (remoteLayout.getVisibility() == GONE) {
            if (localLayout.getVisibility() != GONE) {
                setLayoutParams(createFloatingLayoutParams());
            }
        } else {
            remoteLayout.setLayoutParams(fullLayoutParams);
            setLayoutParams(fullLayoutParams);
        }
    }

    /**
     * Toggles which video is full size: it swaps layout params and drag capture, detaches both
     * renderers, flips their z-order flags and re-attaches them. Switch-camera icons and
     * clickability follow, so only the small window's renderer takes clicks.
     */
    private void switchVideoViews() {
        Logger.d(TAG, "isSwitched: " + switched);
        if (!switched) {
            switched = true;

            dragLayer.releaseChildViewById(R.id.local_video_layout);
            dragLayer.captureChildViewById(R.id.remote_video_layout);

            localLayout.setLayoutParams(fullLayoutParams);
            remoteLayout.setLayoutParams(createCornerLayoutParams());
            remoteLayout.bringToFront();

            localLayout.removeView(localRenderer);
            remoteLayout.removeView(remoteRenderer);

            localRenderer.setZOrderOnTop(false);
            remoteRenderer.setZOrderOnTop(true);
            remoteRenderer.setZOrderMediaOverlay(true);

            // Here the local renderer is always re-added first, with no API-level branch as in
            // showRemoteVideo.
            localLayout.addView(localRenderer);
            remoteLayout.addView(remoteRenderer);

            //切换摄像头的时候，悬浮球按钮也需要切换成对应的
            switchCameraMaxImg.setVisibility(VISIBLE);
            switchCameraMinImg.setVisibility(GONE);
            localLayout.bringChildToFront(switchCameraMaxImg);

            // hasFullSizeVideo decides whether the close icon shows after the swap.
            if (hasFullSizeVideo()) {
                closeImg.setVisibility(VISIBLE);
                closeImg.bringToFront();
            } else {
                closeImg.setVisibility(GONE);
            }

            localRenderer.setClickable(false);
            remoteRenderer.setClickable(true);
        } else {
            switched = false;

            dragLayer.releaseChildViewById(R.id.remote_video_layout);
            dragLayer.captureChildViewById(R.id.local_video_layout);

            localLayout.setLayoutParams(createCornerLayoutParams());
            remoteLayout.setLayoutParams(fullLayoutParams);
            localLayout.bringToFront();

            remoteLayout.removeView(remoteRenderer);
            localLayout.removeView(localRenderer);

            remoteRenderer.setZOrderOnTop(false);
            localRenderer.setZOrderOnTop(true);
            localRenderer.setZOrderMediaOverlay(true);

            remoteLayout.addView(remoteRenderer);
            localLayout.addView(localRenderer);

            switchCameraMinImg.setVisibility(VISIBLE);
            switchCameraMaxImg.setVisibility(GONE);
            localLayout.bringChildToFront(switchCameraMinImg);

            if (hasFullSizeVideo()) {
                closeImg.setVisibility(VISIBLE);
                closeImg.bringToFront();
            } else {
                closeImg.setVisibility(GONE);
            }

            localRenderer.setClickable(true);
            remoteRenderer.setClickable(false);
        }
    }

    private void zoomInLocalVideoView() {
        Logger.i(TAG, "zoomInLocalVideoView");
        // One params object, sized to the measured screen rather than MATCH_PARENT, is applied to
        // both this view and the local layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        layoutParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutParams);
        bringToFront();
        localLayout.setLayoutParams(layoutParams);
        localLayout.bringToFront();
        switchCameraMinImg.setVisibility(GONE);
        switchCameraMaxImg.setVisibility(VISIBLE);
        localLayout.bringChildToFront(switchCameraMaxImg);
        closeImg.setVisibility(VISIBLE);
        closeImg.bringToFront();
        localRenderer.setClickable(false);

        if (listener != null) {
            listener.onZoomInLocalPreview();
        }
        // As in showRemoteVideo, orientation tracking starts on the next handler turn and only if
        // the sensor can detect orientation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                    orientationEnabled = true;
                }
            }
        });
    }

    /**
     * 摄像头离开全屏进入悬浮球
     */
    private void zoomOutLocalVideoView() {
        Logger.i(TAG, "zoomOutLocalVideoView");
        // A pending call bar task runs first, then the whole view returns to the floating size
        // with the local preview in the corner and draggable again.
        executeDelayTaskImmediately();
        setLayoutParams(createFloatingLayoutParams());
        localLayout.setLayoutParams(createCornerLayoutParams());
        callBar.setVisibility(GONE);
        closeImg.setVisibility(GONE);
        switchCameraMaxImg.setVisibility(GONE);
        switchCameraMinImg.setVisibility(VISIBLE);
        localLayout.bringChildToFront(switchCameraMinImg);
        localLayout.bringToFront();
        localRenderer.setClickable(true);
        dragLayer.captureChildViewById(R.id.local_video_layout);
    }

    /**
     * 设置视频播放和渲染监听
     */
    public void setVideoPlayerListener(IVideoPlayerListener listener) {
        // Replaces any previous listener. Null is allowed, and every callback site checks for it.
        this.listener = listener;
    }

    /**
     * 监听
     */
    public interface IVideoPlayerListener {
        // 绑定视频和渲染
        void onRemoteVideoShow(int ssrc, boolean isVisible, SurfaceViewRenderer renderer, final int videoType);
        void onRemoteVideoStatus(int ssrc, boolean isStarted, SurfaceViewRenderer renderer);
        void onRemoteSlidesStatus(boolean isStarted, SurfaceViewRenderer renderer);
        void onLocalVideoPreView(boolean isOpen, SurfaceViewRenderer renderer);
        void onReplayLocalVideo(SurfaceViewRenderer renderer);
        boolean isMuteState();
        // 切换摄像头
        void onSwitchCamera();
        // 本地预览进入全屏
        void onZoomInLocalPreview();
        // 视频流旋转度
        void onRatationChanged(int orientation);
        // 视频发送失败
        void onVideoSendFailed(int msgID, int reason);
    }

    @Override
    public String getClassName() {
        // Returns the runtime class's simple name, so a subclass reports its own name.
        return this.getClass().getSimpleName();
    }

    /**
     * Mute state comes from the listener only when one is set. The loudspeaker state is always
     * read from the system AudioManager.
     */
    private void updateCallBarState() {
        // 菜单重新显示时刷新麦克风及扬声器状态
        if (listener != null) {
            boolean isMute = listener.isMuteState();
            callBar.setMute(isMute);
            callBar.updateMuteIcon(isMute);
        }
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        boolean isOpenSpeaker = audioManager.isSpeakerphoneOn();
        callBar.updateLoudspeakerIcon(isOpenSpeaker);
    }

    /**
     * A local renderer tap zooms the preview in when there is no remote video, or swaps it in when
     * not yet switched. A remote renderer tap only swaps back when switched. The close icon goes
     * through closeLargeWindow.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_camera_switch_min || id == R.id.iv_camera_switch_max) {
            if (listener != null) {
                listener.onSwitchCamera();
            }
        } else if (id == R.id.local_video_renderer) {
            if (remoteLayout.getVisibility() == GONE) {
                zoomInLocalVideoView();
            } else {
                if (!switched) {
                    switchVideoViews();
                }
            }
        } else if (id == R.id.remote_video_renderer) {
            if (switched) {
                switchVideoViews();
            } else {
                Logger.e(TAG, "click on remote video, but is not switched");
            }
        } else if (id == R.id.iv_close) {
            closeLargeWindow();
        }
    }

    @Override
    public void onRemoteVideoStart() {
        Logger.i(TAG, "onRemoteVideoStart");
        if (listener != null) {
            listener.onRemoteVideoStatus(remoteSsrc, true, remoteRenderer);
        }
    }

    @Override
    public void onRemoteVideoStop() {
        Logger.i(TAG, "onRemoteVideoStop");
        if (listener != null) {
            listener.onRemoteVideoStatus(remoteSsrc, false, remoteRenderer);
        }
    }

    @Override
    public void onRemoteSlidesStart() {
        Logger.i(TAG, "onRemoteSlidesStart");
        if (listener != null) {
            listener.onRemoteSlidesStatus(true, remoteRenderer);
        }
    }

    @Override
    public void onRemoteSlidesStop() {
        Logger.i(TAG, "onRemoteSlidesStop");
        if (listener != null) {
            listener.onRemoteSlidesStatus(false, remoteRenderer);
        }
    }

    @Override
    public void onVideoSendFailed(final int id, final int code) {
        if(listener!=null) {
            listener.onVideoSendFailed(id,code);
        }
    }

    @Override
    public void onVideoSizeChanged(int height, int width) {

    }

    @Override
    public void onOpenCameraFailed(String errorMsg) {
        // The no-camera image replaces the preview, and the preview can no longer be tapped or
        // touched to zoom or swap.
        ToastUtils.showToast(context, R.string.permission_camera_dialog_content, Toast.LENGTH_SHORT);
        localRenderer.setVisibility(GONE);
        switchCameraMinImg.setVisibility(GONE);
        noCameraImg.setVisibility(VISIBLE);
        // 禁止双击开启摄像头，避免无限触发关闭摄像头失败
        localLayout.setOnTouchListener(null);
        localRenderer.setClickable(false);
    }

    /**
     * 判断是否有全屏视图
     */
    private boolean hasFullSizeVideo() {
        return (remoteLayout.getVisibility() == VISIBLE && remoteLayout.getWidth() >= fullLayoutParams.width) ||
                (localLayout.getVisibility() == VISIBLE && localLayout.getWidth() >= fullLayoutParams.width);
    }

    protected void initOrientationListener() {
        // The listener is created once and starts disabled. The show and zoom methods enable it,
        // and the close methods disable it.
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(context.getApplicationContext(),
                    SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int degrees) {
                    // Readings with no known orientation are dropped, so the stored orientation
                    // stays as it is.
                    if (degrees == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    int devicesOrientation = orientation;
                    // Each rotation has a 30° window around its angle. Readings in the gaps keep
                    // the previous orientation. Example: 80° gives ROTATION_90, while 50° leaves
                    // the orientation unchanged.
                    if (degrees >= 345 || degrees < 15) {
                        devicesOrientation = Surface.ROTATION_0;
                    } else if (degrees < 105 && degrees >= 75) {
                        devicesOrientation = Surface.ROTATION_90;
                    } else if (degrees < 195 && degrees >= 165) {
                        devicesOrientation = Surface.ROTATION_180;
                    } else if (degrees < 285 && degrees >= 255) {
                        devicesOrientation = Surface.ROTATION_270;
                    }
                    // Only a real change acts. The pending hide is cancelled without running, so
                    // its margin restore is dropped. The call bar hides, the small window
                    // re-anchors to the corner, and delayTask is cleared so the next tap shows the
                    // bar again.
                    if (devicesOrientation != orientation) {
                        orientation = devicesOrientation;
                        if (delayTask != null) {
                            handler.removeCallbacks(delayTask);
                        }
                        synchronized (GzbVideoPlayerView.class) {
                            callBar.setVisibility(GONE);
                        }
                        if (localLayout.getVisibility() != GONE && localLayout.getWidth() <= smallWidth) {
                            localLayout.setLayoutParams(createCornerLayoutParams());
                            dragLayer.captureChildViewById(R.id.local_video_layout);
                        } else if (remoteLayout.getVisibility() != GONE && remoteLayout.getWidth() <= smallWidth) {
                            remoteLayout.setLayoutParams(createCornerLayoutParams());
                            dragLayer.captureChildViewById(R.id.remote_video_layout);
                        }
                        delayTask = null; /* reset delay task */
                        Logger.e(TAG, "onOrientationChanged --- devicesOrientation: " + devicesOrientation);
                        // The listener receives Configuration.ORIENTATION_PORTRAIT for ROTATION_0
                        // and ActivityInfo screen-orientation constants for the other rotations.
                        // ROTATION_90 maps to reverse landscape and ROTATION_270 to landscape.
                        if (listener != null) {
                            if (devicesOrientation == Surface.ROTATION_0) {
                                listener.onRatationChanged(Configuration.ORIENTATION_PORTRAIT);
                            } else if (devicesOrientation == Surface.ROTATION_90) {
                                listener.onRatationChanged(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            } else if (devicesOrientation == Surface.ROTATION_180) {
                                listener.onRatationChanged(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            } else if (devicesOrientation == Surface.ROTATION_270) {
                                listener.onRatationChanged(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                        /* Wait local video to complete the rotation animation */
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A layout at least as wide as the old screen was full screen, so
                                // it gets the new fullLayoutParams. Example: going from 1080 to
                                // 1920 wide, a 1080-wide remote layout is refitted.
                                int oldScreenWidth = screenWidth;
                                updateScreenMetrics();
                                Logger.e(TAG, "oldScreenWidth: " + oldScreenWidth);
                                Logger.e(TAG, "mRemoteLayout.width: " + remoteLayout.getWidth());
                                Logger.e(TAG, "mLocalVideoLayout.width: " + localLayout.getWidth());
                                if (remoteLayout.getVisibility() == VISIBLE && remoteLayout.getWidth() >= oldScreenWidth) {
                                    setLayoutParams(fullLayoutParams);
                                    remoteLayout.setLayoutParams(fullLayoutParams);
                                } else if (localLayout.getVisibility() == VISIBLE && localLayout.getWidth() >= oldScreenWidth) {
                                    setLayoutParams(fullLayoutParams);
                                    localLayout.setLayoutParams(fullLayoutParams);
                                }
                            }
                        });
                    }
                }
            };
        }
    }

    /**
     * 延迟隐藏通话栏并恢复小窗口位置
     */
    class HideControlsTask implements Runnable {

        /**
         * bottomMargin is the small window's gap saved when the bar was shown. enabled is cleared
         * by a drag so the margin is left alone.
         */
        private int bottomMargin;
        private boolean enabled;

        public HideControlsTask(int bottomMargin) {
            this(bottomMargin, true);
        }

        public HideControlsTask(int bottomMargin, boolean enabled) {
            this.bottomMargin = bottomMargin;
            this.enabled = enabled;
        }

        /**
         * Called by the drag listener. It may be called after the task is scheduled, because run
         * reads the flag at execution time.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void run() {
            // Always hides the call bar and brings the drag layer to the front. If still enabled,
            // it restores the saved bottom margin on the small window, checking local before
            // remote.
            Logger.i(TAG, "to execute DelayTask");
            synchronized (GzbVideoPlayerView.class) {
                callBar.setVisibility(GONE);
            }

            dragLayer.bringToFront();
            if (enabled) {
                if (localLayout.getVisibility() != GONE && bottomMargin <= smallHeight
                        && localLayout.getWidth() <= smallWidth) {
                    RelativeLayout.LayoutParams localLayoutParam = (LayoutParams) localLayout.getLayoutParams();
                    localLayoutParam.bottomMargin = bottomMargin;
                    dragLayer.captureChildViewById(R.id.local_video_layout);
                } else if (remoteLayout.getVisibility() != GONE && bottomMargin <= smallHeight
                        && remoteLayout.getWidth() <= smallWidth) {
                    RelativeLayout.LayoutParams remoteLayoutParam = (LayoutParams) remoteLayout.getLayoutParams();
                    remoteLayoutParam.bottomMargin = bottomMargin;
                    dragLayer.captureChildViewById(R.id.remote_video_layout);
                }
            }

            // Clearing the field lets the next tap on the large video show the bar again.
            // executeDelayTaskImmediately depends on this too.
            delayTask = null;
        }
    }

    /**
     * Cancels the scheduled run and runs the task at once on the caller's thread. It does nothing
     * when no task is pending.
     */
    private void executeDelayTaskImmediately() {
        if (delayTask != null) {
            Logger.i(TAG, "executeTaskImmediately");
            handler.removeCallbacks(delayTask);
            delayTask.run();
        }
    }

}
