package com.renlelia.gzb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.zalrefen.video.ZRender;

import sdk.fenvifen.VideoStreamController;

/**
 * Full-screen live view of one HuaPing camera channel, opened from the device list. The stream is
 * received by the native media engine into a renderer view; leaving the screen closes the
 * receiver.
 */
public class VideoPlayerActivity extends BaseActivity {

    private static final String TAG = "VideoPlayerActivity";

    private static final String EXTRA_NODE_ID = "node_id";
    private static final String EXTRA_PEER_NAT_IP = "peer_nat_ip";
    private static final String EXTRA_PEER_NAT_PORT = "peer_nat_port";
    private static final String EXTRA_PEER_LOCAL_IP = "peer_local_ip";
    private static final String EXTRA_PEER_LOCAL_PORT = "peer_local_port";
    private static final String EXTRA_MCU_ID = "mcu_id";
    private static final String EXTRA_MCU_IP = "mcu_ip";
    private static final String EXTRA_MCU_PORT = "mcu_port";
    private static final String EXTRA_AUDIO_ID = "audio_id";
    private static final String EXTRA_VIDEO_ID = "video_id";

    private FrameLayout mVideoContainer;
    private SurfaceView mRenderer;
    private boolean mReceiverOpened = false;

    /**
     * Opens the live view of a channel.
     *
     * @param nodeId        node id of the device
     * @param peerNatIp     device address seen from outside
     * @param peerNatPort   port for the outside address
     * @param peerLocalIp   device address in its own network
     * @param peerLocalPort port for the local address
     * @param mcuId         id of the media server relaying the device
     * @param mcuIp         address of that server
     * @param mcuPort       port of that server
     * @param audioId       media id of the channel's audio
     * @param videoId       media id of the channel's video
     */
    public static void playVideo(Context context, String nodeId, String peerNatIp, String peerNatPort,
                                 String peerLocalIp, String peerLocalPort, String mcuId, String mcuIp,
                                 String mcuPort, String audioId, String videoId) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_PEER_NAT_IP, peerNatIp);
        intent.putExtra(EXTRA_PEER_NAT_PORT, peerNatPort);
        intent.putExtra(EXTRA_PEER_LOCAL_IP, peerLocalIp);
        intent.putExtra(EXTRA_PEER_LOCAL_PORT, peerLocalPort);
        intent.putExtra(EXTRA_MCU_ID, mcuId);
        intent.putExtra(EXTRA_MCU_IP, mcuIp);
        intent.putExtra(EXTRA_MCU_PORT, mcuPort);
        intent.putExtra(EXTRA_AUDIO_ID, audioId);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player);
        initToolBar();
        initViews();
        openReceiver();
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.video_monitor);
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        mVideoContainer = (FrameLayout) getViewById(R.id.video_container);
        ZRender.initRender(getPackageName());
        mRenderer = ZRender.CreateRenderer(this);
        mVideoContainer.addView(mRenderer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void openReceiver() {
        Intent intent = getIntent();
        try {
            VideoStreamController.init(this);
            VideoStreamController.openMediaReceiver(
                    intent.getStringExtra(EXTRA_NODE_ID),
                    intent.getStringExtra(EXTRA_PEER_NAT_IP),
                    intent.getStringExtra(EXTRA_PEER_NAT_PORT),
                    intent.getStringExtra(EXTRA_PEER_LOCAL_IP),
                    intent.getStringExtra(EXTRA_PEER_LOCAL_PORT),
                    intent.getStringExtra(EXTRA_MCU_ID),
                    intent.getStringExtra(EXTRA_MCU_IP),
                    intent.getStringExtra(EXTRA_MCU_PORT),
                    intent.getStringExtra(EXTRA_AUDIO_ID),
                    intent.getStringExtra(EXTRA_VIDEO_ID));
            mReceiverOpened = true;
        } catch (Throwable e) {
            // The media engine is native; without it the screen stays black instead of crashing.
            Logger.e(TAG, "openMediaReceiver failed " + e);
        }
    }

    @Override
    public void onDestroy() {
        if (mReceiverOpened) {
            try {
                VideoStreamController.closeMediaReceiver();
            } catch (Throwable e) {
                Logger.e(TAG, "closeMediaReceiver failed " + e);
            }
            mReceiverOpened = false;
        }
        if (mVideoContainer != null && mRenderer != null) {
            mVideoContainer.removeView(mRenderer);
        }
        super.onDestroy();
    }
}
