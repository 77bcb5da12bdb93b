/*
 * Plays a video full screen, either from a chat video message or from a plain URL. For a message
 * whose file is incomplete, VideoMessagePresenter events arriving through EventBus drive the
 * download display. For a URL, the file is fetched with OkHttp into the temp directory. The two
 * static launchers pack the mode and parameters into intent extras; onCreate reads them, initViews
 * chooses the source and may start playback, and setListeners wires the PlayView, seek bar and
 * buttons. play() toggles between pause and start. Starting schedules mShowProgress on the shared
 * mHandler to refresh the seek bar and time labels about once a second, while
 * mDelayHideControlView hides the controls after three seconds. The more menu offers save, forward
 * and share once the file is on disk, and a forward result asks for confirmation once per picked
 * target.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickChatRoom;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickPublicAccount;
import com.syvitec.sdk.contact.pick.PickVisitorAccount;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.http.progress.builder.ProgressClientBuilder;
import com.syvitec.sdk.http.progress.listener.IProgressListener;
import com.syvitec.sdk.http.progress.listener.impl.UIProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.LogReportUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.FilePathUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.VideoMessagePresenter;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.utils.GzbMessageUtils;
import com.renlelia.gzb.utils.GzbSmileUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.ShareMsgUtils;
import com.renlelia.gzb.view.CircleProgressBar;
import com.renlelia.gzb.view.PlayView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All fields are read and written from lifecycle methods, view listeners, handler runnables,
 * main-thread EventBus events or main-looper posts.
 */
public class PlayVideoActivity extends BaseActivity {
    private PlayView mPlayView;
    private ImageView mPlayBtn;
    /**
     * 暂停/开始播放按钮.
     */
    private ImageView mPauseImg;
    /**
     * mEndTime first shows the length passed in the intent, then setProgress overwrites it with
     * the player's own duration.
     */
    private TextView mStartTime, mEndTime;
    private RelativeLayout mVideoControlLayout;
    private ImageView mThumbnailView;
    private CircleProgressBar mProgressbar;
    private EventBus mEventBus;
    private SeekBar mSeekBar;
    private ImageView mMoreImg;
    private ImageView mCloseImg;
    /**
     * Created lazily on the first showMenu call and reused afterwards; its adapter is rebuilt on
     * every call.
     */
    private GzbRecyclerBottomSheetDialog mCallDialog;

    /**
     * onCreate falls back to message mode when the PLAY_MODE extra is absent.
     */
    private static final int MODE_PLAY_VIDEO_MSG = 77;  //直接播放视频消息，视频未下载完成需要下载
    private static final int MODE_PLAY_VIDEO_URL = 88;  //直接播放视频链接地址
    /**
     * Matched in onActivityResult to pick up the members chosen for forwarding.
     */
    private static final int REQUEST_PICKMEMBER_FORWARD = 666;  //选择转发的人及群
    //播放视频模式
    private int mPlayMode;

    /**
     * 视频链接地址.
     */
    private String videoPath = "";

    /**
     * Set when a download completes in either mode. showMenu reads it to offer save, forward and
     * share, and onEvent reads it to react to FINISH only once.
     */
    private boolean isDownloadFinished = false;

    /**
     * Keys shared by startActivity, startActivity2 and onCreate; each key must match on both
     * sides.
     */
    public final static String VIDEO_PATH = "video_path";
    public final static String ISNEEDDOWNLOAD = "isneeddownload";
    public final static String THUMBNAIL_URL = "thumbnail_url";
    public final static String IS_SILENT_PLAY = "is_silent_play";
    public final static String MESSAGE_ID = "message_id";
    public final static String VIDEO_LENGTH = "video_length";
    public final static String PLAY_MODE = "play_mode";

    /**
     * True when the message file is incomplete, and always true in URL mode.
     */
    private boolean isNeedDownload = false;
    /**
     * When set, onPrepared mutes both channels of the player.
     */
    private boolean isSilentPlay = false;
    private String messageid = "";
    private VideoMessagePresenter mVideoPresenter;
    //总长度
    private int videoLength;
    /**
     * Stays -1 until onPause stores the current position; onResume resumes from it only when it is
     * positive.
     */
    private long playPosition = -1;
    /**
     * Filled in onPrepared from the player and used by onResume to clamp the restore position;
     * setProgress and the seek listener use locals with the same name instead.
     */
    private long duration = -1;
    /**
     * Cleared and refilled on every showMenu call, so items never pile up across opens.
     */
    private List<GzbRecyclerBottomSheetDialog.BaseMenuItem> mMenuList = new ArrayList<GzbRecyclerBottomSheetDialog.BaseMenuItem>();
    private static final String TAG = "PlayVideoActivity";

    private String thumbnailUrl = "";

    /**
     * stringForTime resets this builder on every call, because mFormatter appends to it.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * True while the user drags the seek bar; mShowProgress stops rescheduling itself until
     * onStopTrackingTouch posts it again.
     */
    private boolean mDragging;
    /**
     * Created during construction on the main thread, so both runnables posted here run on the UI
     * thread and can touch views.
     */
    private Handler mHandler = new Handler();

    /**
     * Compares the size on disk with the size recorded in the message. If they are equal, the path
     * is passed and the file plays at once. Otherwise only the download flag and thumbnail URL are
     * passed, so VIDEO_PATH is absent and videoPath is null in onCreate. For example, a recorded
     * size of 5,000,000 bytes against 2,000,000 on disk takes the download branch.
     */
    public static void startActivity(Activity activity, VideoMessage videoMessage, boolean isSilent) {
        Intent intent = new Intent(activity, PlayVideoActivity.class);
        intent.putExtra(PLAY_MODE, MODE_PLAY_VIDEO_MSG);
        long fileSize = FileSizeUtils.getFileSize(videoMessage.getVideoPath());
        long videoSize = videoMessage.getVideoSize();
        if (fileSize == videoSize) {
            //视频已经存在
            intent.putExtra(VIDEO_PATH, videoMessage.getVideoPath());
        } else {
            //视频不存在,需要下载
            intent.putExtra(ISNEEDDOWNLOAD, true);
            intent.putExtra(THUMBNAIL_URL, videoMessage.getThumbnailUrl());
        }

        intent.putExtra(IS_SILENT_PLAY, isSilent);
        intent.putExtra(MESSAGE_ID, videoMessage.getId());
        intent.putExtra(VIDEO_LENGTH, videoMessage.getVideoLength());
        activity.startActivity(intent);
    }

    /**
     * URL mode always downloads. It passes the URL as VIDEO_PATH, an empty thumbnail and message
     * id, and -1 as the length.
     */
    public static void startActivity2(Activity activity, String videoUrl, boolean isSilent) {
        Intent intent = new Intent(activity, PlayVideoActivity.class);
        intent.putExtra(PLAY_MODE, MODE_PLAY_VIDEO_URL);
        //视频不存在,需要下载
        intent.putExtra(VIDEO_PATH, videoUrl);
        intent.putExtra(ISNEEDDOWNLOAD, true);
        intent.putExtra(THUMBNAIL_URL, "");

        intent.putExtra(IS_SILENT_PLAY, isSilent);
        intent.putExtra(MESSAGE_ID, "");
        intent.putExtra(VIDEO_LENGTH, -1);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_video);

        // Registration is needed before the presenter created in initViews can deliver
        // VideoMessageEvent; onDestroy unregisters.
        mEventBus = EventBus.getDefault();
        mEventBus.register(this);

        // All extras are read before initViews, which chooses the playback source from them.
        mPlayMode = getIntent().getIntExtra(PLAY_MODE, MODE_PLAY_VIDEO_MSG);
        videoPath = getIntent().getStringExtra(VIDEO_PATH);

        messageid = getIntent().getStringExtra(MESSAGE_ID);
        isNeedDownload = getIntent().getBooleanExtra(ISNEEDDOWNLOAD, false);

        thumbnailUrl = getIntent().getStringExtra(THUMBNAIL_URL);
        videoLength = getIntent().getIntExtra(VIDEO_LENGTH, 0);
        isSilentPlay = getIntent().getBooleanExtra(IS_SILENT_PLAY, false);

        initViews();
        initToolBar();
        setListeners();

        //屏幕已关闭时暂停视频，避免视频在后台继续播放。
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // If the activity is created while the screen is off, playback that initViews may already
        // have started is paused right away.
        if (!pm.isScreenOn()) {
            pauseVideo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoMessagePresenter.VideoMessageEvent event) {
        final VideoMessage message = (VideoMessage) event.message;
        Logger.d(TAG, "------onEvent: " + message);
        if (message.getVideoTransferStatus() == TransferStatus.PROGRESS) {
            int progress = (int) (message.getProgress() * 100.0);
            mProgressbar.setProgress(progress);
            mProgressbar.setVisibility(View.VISIBLE);
            mPlayBtn.setVisibility(View.GONE);
            findViewById(R.id.play_text).setVisibility(View.GONE);
        } else if (message.getVideoTransferStatus() == TransferStatus.FINISH && !isDownloadFinished) {
            // Each later change of the finished row reports FINISH again; only the first starts playback
            //显示视频
            Logger.d(TAG, "on video download success,path:" + message.getVideoPath());
            // The downloaded path replaces the null from the launcher, so save and share work on
            // the real file.
            videoPath = message.getVideoPath();
            mProgressbar.setVisibility(View.GONE);
            mThumbnailView.setVisibility(View.GONE);
            mPlayView.setVideoURI(Uri.parse(message.getVideoPath()));
            isDownloadFinished = true;
            play();
        }
    }

    @Override
    protected void initViews() {
        mPlayView = (PlayView) getViewById(R.id.playView);
        mPlayBtn = getViewById(R.id.playBtn);
        mPauseImg = getViewById(R.id.pause);
        mStartTime = getViewById(R.id.start_time);
        mEndTime = getViewById(R.id.end_time);
        mMoreImg = getViewById(R.id.more_img);
        mCloseImg = getViewById(R.id.close_img);
        mVideoControlLayout = (RelativeLayout) getViewById(R.id.video_control_layout);
        mThumbnailView = getViewById(R.id.thumbnail_view);
        mProgressbar = getViewById(R.id.video_progressbar);
        // The circular bar shows a percent, matching the 0..100 values computed in onEvent and
        // onProgress.
        mProgressbar.setMax(100);
        mSeekBar = getViewById(R.id.seekbar);
        super.setStatusBarColor(0x01000000);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // Seconds become milliseconds here, for example 75 becomes 75000 and then "01:15".
        mEndTime.setText(stringForTime(videoLength * 1000));
        // The seek bar uses a 0..1000 scale. setProgress and onProgressChanged convert between it
        // and milliseconds.
        mSeekBar.setMax(1000);

        //播放本地视频
        if (!TextUtils.isEmpty(videoPath) && mPlayMode == MODE_PLAY_VIDEO_MSG) {
            mPlayView.setVideoURI(Uri.parse(videoPath));
            play();
        }

        //自动下载视频文件并播放
        if (isNeedDownload && mPlayMode == MODE_PLAY_VIDEO_MSG) {
            mVideoPresenter = new VideoMessagePresenter(this, messageid);
            mVideoPresenter.onActivityAttached(this);
            mThumbnailView.setVisibility(View.VISIBLE);
            // The default image shows at once and also serves as the placeholder, error and
            // fallback image. The thumbnail URL's domain is rewritten by replaceUrlDomain before
            // Glide loads it.
            if(!TextUtils.isEmpty(thumbnailUrl)) {
                Drawable error = ResourcesCompat.getDrawable(getResources(), R.drawable.gzb_default_image, getTheme());
                mThumbnailView.setImageDrawable(error);

                String url = GzbIMClient.mServerAddr.replaceUrlDomain(thumbnailUrl);

                Glide.with(this)
                        .load(url)
                        .asBitmap()
                        .placeholder(error)
                        .error(error)
                        .fallback(error)
                        .into(mThumbnailView);
            }
        }

        //自动下载视频文件并播放
        if (isNeedDownload && mPlayMode == MODE_PLAY_VIDEO_URL) {
            // The centre play button is hidden while downloading, since nothing can be played
            // until the file is written.
            mPlayBtn.setVisibility(View.GONE);
            findViewById(R.id.play_text).setVisibility(View.GONE);
            downloadFile(videoPath, new UIProgressListener() {
                @Override
                public void onStart(long percent, long size, boolean done) {
                    mProgressbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(long progress, long total, boolean done) {
                    // Byte counts become a percent, for example 3,000,000 of 12,000,000 gives 25.
                    int currentProgress = (int) (progress * 100.0 / total);
                    mProgressbar.setProgress(currentProgress);
                }

                @Override
                public void onFinish(long progress, long total, boolean done) {
                    mProgressbar.setVisibility(View.GONE);
                    isDownloadFinished = true;
                }

            }, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG,"", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The file is written in this callback, and only the view updates are posted
                    // to the main looper below.
                    final File dir = new File(PATHConstant.TEMP_FILES_PATH);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // Only the last path segment of the decoded header name is kept; empty, "."
                    // and ".." fall back to this default. For example, "a/b/clip.mp4" becomes
                    // "clip.mp4".
                    String fileName = "shortVideo.mp4";
                    String contentDis = response.header("Content-Disposition");
                    String decodedName = FilePathUtils.getDecodedFileName(contentDis, fileName);
                    if (decodedName != null) {
                        String baseName = new File(decodedName).getName();
                        if (!TextUtils.isEmpty(baseName) && !".".equals(baseName) && !"..".equals(baseName)) {
                            fileName = baseName;
                        }
                    }
                    final File file = new File(dir, fileName);
                    // Rejects a header-supplied name whose canonical path lands outside the temp
                    // directory (a sibling such as "temp_filesX" does not pass either).
                    if (!FilePathUtils.isInsideDirectory(dir, file)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    // An existing file with the same name is reused, and the sink below rewrites
                    // its contents.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // Try-with-resources closes both the response source and the sink, and closing
                    // the sink flushes any buffered bytes to disk.
                    try (Source source = response.body().source(); BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(source);
                    }

                    // View changes must run on the main thread. This also records the local path
                    // so save and share use the downloaded file.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            videoPath = file.getAbsolutePath();
                            mThumbnailView.setVisibility(View.GONE);
                            mPlayView.setVideoURI(Uri.fromFile(file));
                            play();
                        }
                    });

                }
            });
        }
    }

    /**
     * Builds a client that reports response-body progress to progressListener, with a 1-minute
     * connect timeout and 3-minute read and write timeouts, then enqueues the request. Results
     * arrive through httpCallback; an exception thrown while enqueueing is only logged.
     */
    private void downloadFile(final String url, IProgressListener progressListener, Callback httpCallback) {
        final Request request = new Request.Builder()
                .url(url)
                .build();


        // The HTTPS flag of the request is handed to the builder before the timeouts and listener
        // are set.
        OkHttpClient client = new ProgressClientBuilder().begin(request.isHttps())
                .setConnectTimeout(1, TimeUnit.MINUTES)
                .setReadTimeout(3, TimeUnit.MINUTES)
                .setWriteTimeout(3, TimeUnit.MINUTES)
                .addProgressResponseListener(progressListener)
                .end();
        try {
            OkHttpHelper.enqueue(client,request,httpCallback, 60,TimeUnit.MINUTES);
        } catch (final Exception e) {
            Logger.e(TAG, "", e);
        }
    }



    @Override
    protected void setListeners() {
        /**
         * 当前视频播放完成的监听
         */
        mPlayView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                //完成后调转到开头时刻
                mPlayView.seekTo(1);
            }
        });
        /**
         * 当前视频加载完毕的监听
         */
        mPlayView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The PlayView is given the video's real size and re-measured. The duration is
                // stored for the clamp in onResume.
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                mPlayView.setSizeH(videoHeight);
                mPlayView.setSizeW(videoWidth);
                mPlayView.requestLayout();
                duration = mediaPlayer.getDuration();

                // Silent mode mutes only this player instance; nothing here restores the volume.
                if (isSilentPlay) {
                    mediaPlayer.setVolume(0, 0);
                }
            }
        });
        /**
         * 错误监听
         */
        mPlayView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Logger.d(TAG, "mediaPlayer onError!");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mPlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch down toggles the control bar. Returning false leaves the event
                // unconsumed for the view itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(mVideoControlLayout.getVisibility() == View.VISIBLE) {
                            setVideoControlViewsVisibility(View.GONE);
                        } else {
                            setVideoControlViewsVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        /**
         * 中间的播放按钮
         */
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles playback and shows the controls, which restarts their three-second hide
                // timer.
                play();
                setVideoControlViewsVisibility(View.VISIBLE);
            }
        });
        /**
         * 暂停/开始播放按钮.
         */
        mPauseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
                setVideoControlViewsVisibility(View.VISIBLE);
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                if (!fromuser) {
                    // We're not interested in programmatically generated changes to
                    // the progress bar's position.
                    return;
                }

                // Converts the 0..1000 value back to milliseconds; for example, a 120000 ms video
                // at 250 seeks to 30000.
                long duration = mPlayView.getDuration();
                long newposition = (duration * progress) / 1000L;
                mPlayView.seekTo((int) newposition);
                if (mStartTime != null) {
                    mStartTime.setText(stringForTime((int) newposition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The tick stopped rescheduling during the drag, so it is posted again here. The
                // controls are then shown afresh.
                mDragging = false;
                mHandler.post(mShowProgress);
                setVideoControlViewsVisibility(View.VISIBLE);
            }
        });

        mCloseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mMoreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
    }

    /**
     * Each tick refreshes the seek bar and labels. When playback has stopped, it switches the
     * icons to paused and ends the loop. Otherwise it reschedules on the next whole second of
     * position: at 2300 ms the next run comes 700 ms later.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int pos = setProgress();
            if (!mPlayView.isPlaying()) {
                switchToPauseState();
            } else if (!mDragging) {
                mHandler.postDelayed(mShowProgress, 1000 - (pos % 1000));
            }
        }
    };

    private final Runnable mDelayHideControlView = new Runnable() {
        @Override
        public void run() {
            setVideoControlViewsVisibility(View.GONE);
        }
    };

    /**
     * Any pending hide is cancelled first, so each call restarts the timer instead of stacking
     * posts. Only the visible state schedules the hide three seconds later.
     */
    public void setVideoControlViewsVisibility(int visibility) {
        mCloseImg.setVisibility(visibility);
        mMoreImg.setVisibility(visibility);
        findViewById(R.id.close_text).setVisibility(visibility);
        findViewById(R.id.more_text).setVisibility(visibility);
        mVideoControlLayout.setVisibility(visibility);
        mHandler.removeCallbacks(mDelayHideControlView);
        if(visibility == View.VISIBLE) {
            //三秒钟后自动隐藏控制栏
            mHandler.postDelayed(mDelayHideControlView, 3000);
        }
    }

    @Override
    protected void initToolBar() {
        // Paints the status bar black after initViews has set its own colour.
        setStatusBarColor(getResources().getColor(R.color.black_ff000000));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playPosition > 0) {
            pauseVideo();

        }
        mPlayView.seekTo((int) (playPosition > 0 && (playPosition < duration) ? playPosition : 1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player and detaches the presenter before unregistering, so no event reaches
        // views being torn down.
        mPlayView.stopPlayback();


        if (mVideoPresenter != null) {
            mVideoPresenter.onActivityDetached(this);
            mVideoPresenter = null;
        }

        mEventBus.unregister(this);

    }

    @Override
    public void onPause() {
        // The position is read right after pausing so onResume can restore it. pauseVideo then
        // updates the icons and centre button.
        super.onPause();
        mPlayView.pause();
        playPosition = mPlayView.getCurrentPosition();

        //暂停视频的播放
        pauseVideo();

    }

    private void switchToPlayingState() {
        // Playing state: the small button shows the pause icon and the centre play button and its
        // label are hidden.
        mPauseImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause));
        mPlayBtn.setVisibility(View.GONE);
        findViewById(R.id.play_text).setVisibility(View.GONE);
    }

    private void switchToPauseState() {
        // Paused state: the small button shows the start icon and the centre play button
        // reappears.
        mPauseImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_start));
        mPlayBtn.setVisibility(View.VISIBLE);
        findViewById(R.id.play_text).setVisibility(View.VISIBLE);
    }

    /**
     * Formats milliseconds as mm:ss, adding hours only when there is at least one. For example,
     * 3725000 becomes "1:02:05" and 75000 becomes "01:15".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Formatter appends to the shared builder, so it is emptied first or earlier results would
        // be kept.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Maps the position onto the 0..1000 scale and returns the position in milliseconds. For
     * example, 45000 of 180000 sets 250. The seek bar is left unchanged while the duration is not
     * yet positive.
     */
    private int setProgress() {
        int position = mPlayView.getCurrentPosition();
        int duration = mPlayView.getDuration();
        if (mSeekBar != null) {
            long pos = 0;
            if (duration > 0) {
                pos = 1000L * position / duration;
                mSeekBar.setProgress((int) pos);
            }

            Logger.d(TAG, "set progress pos:" + pos);
        }

        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }

        if (mStartTime != null) {
            mStartTime.setText(stringForTime(position));
        }

        return position;
    }

    private void pauseVideo() {
        // Pausing does not stop mShowProgress directly; its next run sees the paused player and
        // ends the loop.
        mPlayView.pause();
        switchToPauseState();
    }

    private void startVideo() {
        mPlayView.start();
        switchToPlayingState();
        // The first tick comes one second after start, and later ticks align themselves to whole
        // seconds.
        mHandler.postDelayed(mShowProgress, 1000);
    }

    /**
     * Used by both play buttons, so one tap either pauses or starts. When the position equals the
     * duration, playback rewinds to 0 before starting.
     */
    private void play() {
        if (mPlayView.isPlaying()) {
            pauseVideo();
        } else {
            if (mPlayView.getCurrentPosition() == mPlayView.getDuration()) {
                mPlayView.seekTo(0);
                mPlayBtn.setVisibility(View.VISIBLE);
                findViewById(R.id.play_text).setVisibility(View.VISIBLE);
            }
            startVideo();
        }
    }


    /**
     * Save, forward and share are offered only when the file is already on disk, meaning no
     * download was needed or it has finished. Forward is limited to message mode because it needs
     * a message id. Cancel is always added, so the dialog always has at least one item.
     */
    public void showMenu() {
        if (mCallDialog == null) {
            mCallDialog = new GzbRecyclerBottomSheetDialog(this);
        }
        mMenuList.clear();

        if (!isNeedDownload || isDownloadFinished) {
            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.
                    createTextMenuItem(R.string.save_to_album, R.color.black_ff000000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    if (mCallDialog.isShowing()) {
                        mCallDialog.dismiss();
                    }
                    saveToLocal();
                }
            }));

            if (mPlayMode == MODE_PLAY_VIDEO_MSG) {
                mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.
                        createTextMenuItem(R.string.forward, R.color.black_ff000000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        if (mCallDialog.isShowing()) {
                            mCallDialog.dismiss();
                        }
                        onForward(messageid);
                    }
                }));
            }
            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.
                    createTextMenuItem(R.string.share_video, R.color.black_ff000000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    if (mCallDialog.isShowing()) {
                        mCallDialog.dismiss();
                    }
                    onShare();
                }
            }));
            mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.
                    createWideSeparateMenuItem());
        }


        mMenuList.add(GzbRecyclerBottomSheetDialog.MenuFactory.
                createTextMenuItem(R.string.cancel, R.color.black_ff000000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                if (mCallDialog.isShowing()) {
                    mCallDialog.dismiss();
                }
            }
        }));

        GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(this, mMenuList);
        mCallDialog.setAdapter(adapter);
        if (mMenuList.size() != 0) {
            mCallDialog.show();
        }
    }

    /**
     * Copies the current video into PATHConstant.IMAGE_SAVE under the same file name and, on
     * success, asks the media scanner to index the copy. A null videoPath makes the File
     * constructor throw, and any exception here ends in the failure toast.
     */
    public void saveToLocal() {
        try {
            File videoFile = new File(videoPath);
            File newFile = new File(PATHConstant.IMAGE_SAVE, videoFile.getName());
            boolean photoSaveSucc = LogReportUtils.copyFile(videoFile, newFile);
            if (photoSaveSucc) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(newFile));
                sendBroadcast(intent);
                ToastUtils.showToastText(this, getResources().getString(R.string.save_photo_suc) + newFile.getAbsolutePath(), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            ToastUtils.showToastText(this, getResources().getString(R.string.save_failed), Toast.LENGTH_LONG);
        }
    }

    /**
     * The shared pick list is cleared first so earlier selections do not carry into this forward.
     */
    public void onForward(String messageid) {

        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();

        Intent intent = PickMemberUtils.openPickMemberForwardMsg(PlayVideoActivity.this, getString(R.string.forward_pick_title), messageid);
        startActivityForResult(intent, REQUEST_PICKMEMBER_FORWARD);
    }

    public void onShare() {
        ShareMsgUtils.shareVideo(this, videoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The check inside the case repeats this one.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICKMEMBER_FORWARD:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Bundle bundle = data.getBundleExtra("extra_data");
                        if (bundle != null) {
                            String mid = bundle.getString(MESSAGE_ID);
                            List<BasePickEntity> memberList = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
                            //逐个确认转发给选中的成员、群、公众号或访客
                            for (BasePickEntity bpe : memberList) {
                                if (bpe instanceof PickContact) {
                                    String to = ((PickContact)bpe).getUserId();
                                    if (!TextUtils.isEmpty(to)) {
                                        String toName = GzbIMClient.getInstance().contactModule().getUserName(to);
                                        BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(mid);
                                        buildForwardConfirmDialog(baseMessage, to, GzbConversationType.PRIVATE, toName);
                                    }
                                } else if (bpe instanceof PickChatRoom) {
                                    String to = ((PickChatRoom)bpe).getChatRoomId();
                                    if (!TextUtils.isEmpty(to)) {
                                        BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(mid);
                                        buildForwardConfirmDialog(baseMessage, to, GzbConversationType.CHATROOM, ((PickChatRoom)bpe).getName());
                                    }
                                } else if(bpe instanceof PickPublicAccount){
                                    String to = ((PickPublicAccount)bpe).getAccountId();
                                    if (!TextUtils.isEmpty(to)) {
                                        BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(mid);
                                        buildForwardConfirmDialog(baseMessage, to, GzbConversationType.PUBLIC, ((PickPublicAccount)bpe).getName());
                                    }
                                } else if(bpe instanceof PickVisitorAccount) {
                                    String to = ((PickVisitorAccount)bpe).getAccountId();
                                    if (!TextUtils.isEmpty(to)) {
                                        BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(mid);
                                        buildForwardConfirmDialog(baseMessage, to, GzbConversationType.VISITOR, ((PickVisitorAccount) bpe).getName());
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwarding is refused with a toast when the target id contains "jepublic", is not the custom
     * service account and is not an interactive public account. Otherwise a confirmation dialog
     * shows the message's content description, and the message is forwarded only on OK.
     */
    public void buildForwardConfirmDialog(final BaseMessage baseMessage, final String chatWith, final GzbConversationType type, String chatName) {
        if (!chatWith.contains(GzbIMClient.getInstance().publicAccountModule().getCustomServiceId().getId())
                && chatWith.contains("jepublic")
                && !GzbIMClient.getInstance().publicAccountModule().isPublicAccountInteractive(chatWith)) {
            ToastUtils.showToast(PlayVideoActivity.this, R.string.not_support_forward_public, Toast.LENGTH_SHORT);
            return;
        }
        String message = getResources().getString(R.string.forward_content, GzbMessageUtils.getContentDescription(PlayVideoActivity.this, baseMessage));
        // Emoticons in the description are drawn at 18 dp, converted to pixels for this screen.
        int smileSize = DensityUtils.dp2px(this, 18.0F);
        CharSequence msg = GzbSmileUtils.getSmiledText(PlayVideoActivity.this, message, smileSize, smileSize);
        new MaterialDialog.Builder(PlayVideoActivity.this)
                .theme(Theme.LIGHT)
                .title(String.format(getString(R.string.forward_title), chatName))
                .content(msg)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // The forward goes by message id to the chosen target and conversation
                        // type; the success toast follows the call without waiting for a result.
                        GzbIMClient.getInstance().chatMessageModule().forwardMessage(baseMessage.getId(), chatWith, type, null);
                        ToastUtils.showToast(PlayVideoActivity.this, R.string.forward_success, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
