package com.renlelia.gzb.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.utils.Camera2Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera screen of RecordVideoActivity. Holding the shutter records a video (between the minimum
 * and maximum duration, in seconds); a short tap takes a picture unless only video is allowed. The
 * result is handed to the host for preview: a video through
 * {@link IRecordVideoFragmentInteractionListener#onShowPlayView(String)}, a picture through
 * {@link IRecordVideoFragmentInteractionListener#onShowPlayImage(String, Bitmap)}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordVideoFragment extends BaseFragment {

    private static final String TAG = "RecordVideoFragment";

    private static final String ARG_MAX_DURATION = "arg_max_duration";
    private static final String ARG_MIN_DURATION = "arg_min_duration";
    private static final String ARG_ONLY_VIDEO = "arg_only_video";

    /**
     * A press shorter than this is a tap (picture), a longer one starts recording.
     */
    private static final long LONG_PRESS_MILLIS = 300L;

    private int mMaxDuration = 10;
    private int mMinDuration = 3;
    private boolean mIsOnlySupportVideo = false;

    private IRecordVideoFragmentInteractionListener mListener;

    private TextureView mTextureView;
    private ImageView mRecordButton;
    private ImageView mSwitchCameraButton;
    private ImageView mCloseButton;
    private TextView mTipsView;
    private ProgressBar mProgressBar;

    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private String mCameraId;
    private Size mPreviewSize;
    private Size mVideoSize;
    private int mSensorOrientation;
    private int mLensFacing = CameraCharacteristics.LENS_FACING_BACK;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    private boolean mIsRecording = false;
    private long mRecordStartTime;
    private boolean mUseLastCameraId = true;
    private volatile boolean mOpenCancelled = false;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Runnable mStartRecordRunnable = new Runnable() {
        @Override
        public void run() {
            startRecording();
        }
    };

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsRecording) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - mRecordStartTime;
            mProgressBar.setProgress((int) elapsed);
            if (elapsed >= mMaxDuration * 1000L) {
                stopRecording(true);
            } else {
                mMainHandler.postDelayed(this, 50);
            }
        }
    };

    public static RecordVideoFragment newInstance(int maxDuration, int minDuration, boolean isOnlySupportVideo) {
        RecordVideoFragment fragment = new RecordVideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAX_DURATION, maxDuration);
        args.putInt(ARG_MIN_DURATION, minDuration);
        args.putBoolean(ARG_ONLY_VIDEO, isOnlySupportVideo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IRecordVideoFragmentInteractionListener) {
            mListener = (IRecordVideoFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement IRecordVideoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.onDetachFragment(this);
            mListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMaxDuration = getArguments().getInt(ARG_MAX_DURATION, 10);
            mMinDuration = getArguments().getInt(ARG_MIN_DURATION, 3);
            mIsOnlySupportVideo = getArguments().getBoolean(ARG_ONLY_VIDEO, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        View view = getView();
        mTextureView = getViewById(view, R.id.texture);
        mRecordButton = getViewById(view, R.id.record_btn);
        mSwitchCameraButton = getViewById(view, R.id.switch_camera);
        mCloseButton = getViewById(view, R.id.close_btn);
        mTipsView = getViewById(view, R.id.record_tips);
        mProgressBar = getViewById(view, R.id.record_progress);
        mProgressBar.setMax(mMaxDuration * 1000);
        mProgressBar.setProgress(0);
        mTipsView.setText(getString(mIsOnlySupportVideo ? R.string.record_video_tips_only_video : R.string.record_video_tips));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void setListeners() {
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        mSwitchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsRecording) {
                    return;
                }
                mLensFacing = mLensFacing == CameraCharacteristics.LENS_FACING_BACK
                        ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
                closeCamera();
                mCameraId = null;
                mUseLastCameraId = false;
                openCamera();
            }
        });
        mRecordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only video: recording starts at once; otherwise after a long press.
                        mMainHandler.postDelayed(mStartRecordRunnable, mIsOnlySupportVideo ? 0 : LONG_PRESS_MILLIS);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mMainHandler.removeCallbacks(mStartRecordRunnable);
                        if (mIsRecording) {
                            stopRecording(true);
                        } else if (mIsOnlySupportVideo && mMediaRecorder != null) {
                            releaseMediaRecorder();
                            startPreview();
                        } else if (!mIsOnlySupportVideo && event.getAction() == MotionEvent.ACTION_UP) {
                            takePicture();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        mMainHandler.removeCallbacks(mStartRecordRunnable);
        if (mIsRecording) {
            stopRecording(false);
        }
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * Opens the camera last used (remembered by the host), else the one facing {@link #mLensFacing}.
     */
    @SuppressLint("MissingPermission")
    private void openCamera() {
        if (getActivity() == null || mCameraDevice != null) {
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (mCameraId == null && mUseLastCameraId && mListener != null && mListener.getLastCameraId() != null) {
                mCameraId = mListener.getLastCameraId();
            }
            if (mCameraId == null) {
                for (String id : manager.getCameraIdList()) {
                    Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == mLensFacing) {
                        mCameraId = id;
                        break;
                    }
                }
            }
            if (mCameraId == null) {
                String[] ids = manager.getCameraIdList();
                if (ids.length == 0) {
                    Logger.e(TAG, "no camera on this device");
                    return;
                }
                mCameraId = ids[0];
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            mLensFacing = facing != null ? facing : CameraCharacteristics.LENS_FACING_BACK;
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = orientation != null ? orientation : 90;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                Logger.e(TAG, "camera " + mCameraId + " has no stream configuration");
                return;
            }
            mVideoSize = Camera2Util.chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            mPreviewSize = Camera2Util.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    mTextureView.getWidth(), mTextureView.getHeight(), true);
            if (mListener != null) {
                mListener.setLastCameraId(mCameraId);
            }
            mOpenCancelled = false;
            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Logger.e(TAG, "openCamera failed " + e);
            showToast(R.string.open_camera_failed);
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            synchronized (RecordVideoFragment.this) {
                if (mOpenCancelled) {
                    cameraDevice.close();
                    return;
                }
                mCameraDevice = cameraDevice;
                startPreview();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Logger.e(TAG, "camera error " + error);
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    private synchronized void closeCamera() {
        mOpenCancelled = true;
        closeSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        releaseMediaRecorder();
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    private Surface getPreviewSurface() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture == null || mPreviewSize == null) {
            return null;
        }
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        return new Surface(texture);
    }

    private void startPreview() {
        if (mCameraDevice == null) {
            return;
        }
        closeSession();
        final Surface previewSurface = getPreviewSurface();
        if (previewSurface == null) {
            return;
        }
        try {
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    repeat(builder);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.e(TAG, "preview session configure failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Logger.e(TAG, "startPreview failed " + e);
        }
    }

    private void repeat(CaptureRequest.Builder builder) {
        if (mSession == null) {
            return;
        }
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        try {
            mSession.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Logger.e(TAG, "setRepeatingRequest failed " + e);
        }
    }

    private int getOutputOrientation() {
        int rotation = getActivity() != null ? getActivity().getWindowManager().getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        return Camera2Util.getOrientation(mSensorOrientation, rotation, mLensFacing);
    }

    private void setUpMediaRecorder() throws Exception {
        File folder = new File(PATHConstant.VIDEO_PATH);
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.w(TAG, "can't create " + folder);
        }
        mVideoFile = new File(folder, "VID_" + System.currentTimeMillis() + ".mp4");
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
        mMediaRecorder.setVideoEncodingBitRate(1500 * 1000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOrientationHint(getOutputOrientation());
        mMediaRecorder.setMaxDuration(mMaxDuration * 1000 + 500);
        mMediaRecorder.prepare();
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private void startRecording() {
        if (mCameraDevice == null || mVideoSize == null || mIsRecording) {
            return;
        }
        try {
            closeSession();
            setUpMediaRecorder();
            Surface previewSurface = getPreviewSurface();
            final Surface recorderSurface = mMediaRecorder.getSurface();
            List<Surface> surfaces = new ArrayList<>();
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            if (previewSurface != null) {
                surfaces.add(previewSurface);
                builder.addTarget(previewSurface);
            }
            surfaces.add(recorderSurface);
            builder.addTarget(recorderSurface);
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    repeat(builder);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMediaRecorder == null) {
                                return;
                            }
                            mMediaRecorder.start();
                            mIsRecording = true;
                            mRecordStartTime = SystemClock.elapsedRealtime();
                            mSwitchCameraButton.setVisibility(View.INVISIBLE);
                            mMainHandler.post(mProgressRunnable);
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.e(TAG, "record session configure failed");
                }
            }, mBackgroundHandler);
        } catch (Exception e) {
            Logger.e(TAG, "startRecording failed " + e);
            releaseMediaRecorder();
            showToast(R.string.record_video_failed);
        }
    }

    /**
     * @param deliver true hands a long enough video to the host; false drops it
     */
    private void stopRecording(boolean deliver) {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        mMainHandler.removeCallbacks(mProgressRunnable);
        mProgressBar.setProgress(0);
        mSwitchCameraButton.setVisibility(View.VISIBLE);
        long duration = SystemClock.elapsedRealtime() - mRecordStartTime;
        boolean stopped = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet.
            Logger.w(TAG, "MediaRecorder.stop " + e);
            stopped = false;
        }
        releaseMediaRecorder();
        if (deliver && stopped && duration >= mMinDuration * 1000L && mVideoFile != null && mVideoFile.exists()) {
            closeCamera();
            if (mListener != null) {
                mListener.onShowPlayView(mVideoFile.getAbsolutePath());
            }
            return;
        }
        if (mVideoFile != null && mVideoFile.exists()) {
            mVideoFile.delete();
        }
        if (deliver) {
            showToast(R.string.record_video_too_short);
        }
        startPreview();
    }

    /**
     * Takes the current preview frame as the picture, saved as a JPEG.
     */
    private void takePicture() {
        if (mCameraDevice == null || !mTextureView.isAvailable()) {
            return;
        }
        Bitmap bitmap = mTextureView.getBitmap();
        if (bitmap == null) {
            return;
        }
        File folder = new File(PATHConstant.IMAGE_SAVE);
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.w(TAG, "can't create " + folder);
        }
        File imageFile = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            Logger.e(TAG, "save picture failed " + e);
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                    // nothing more to do
                }
            }
        }
        closeCamera();
        if (mListener != null) {
            mListener.onShowPlayImage(imageFile.getAbsolutePath(), bitmap);
        }
    }

    private void showToast(final int resId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ToastUtils.showToast(getActivity(), resId, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Implemented by the host activity.
     */
    public interface IRecordVideoFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        /**
         * A video was recorded; show it for confirmation.
         */
        void onShowPlayView(String path);

        /**
         * A picture was taken; show it for confirmation.
         */
        void onShowPlayImage(String imagePath, Bitmap bitmap);

        /**
         * Remembers the camera in use, so coming back from a preview reopens the same one.
         */
        void setLastCameraId(String cameraId);

        String getLastCameraId();
    }
}
