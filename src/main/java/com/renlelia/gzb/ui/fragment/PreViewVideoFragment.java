/*
 * Plays back a just-recorded video file in a looping player, saves a JPEG frame from it as a
 * thumbnail, and lets the host activity either discard the recording or accept it. newInstance
 * derives the thumbnail path from the video file name and also stores both paths in the arguments,
 * which onViewCreated reads back when the fields are empty after recreation. onViewCreated binds
 * the views and hands the video path to PlayView, then extracts the frame. The prepared listener
 * sizes the view and starts playback, and the completion listener restarts playback. onPause saves
 * the position and onResume seeks back to it.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.view.PlayView;

import java.io.File;
import java.io.FileOutputStream;

public class PreViewVideoFragment extends BaseFragment {

	private static final String TAG = "PreViewVideoFragment";
	public static final String DATA = "URL";
	private PlayView playView;
	private ImageView mReturnImg;
	private ImageView mOkImg;
	private String uri;
	private IPlayVideoFragmentInteractionListener mListener;
	/**
	 * Both fields start at -1. mPlayPostion is set in onPause and mDuration, in milliseconds, in
	 * onPrepared.
	 */
	private long mPlayPostion = -1;
	private long mDuration = -1;
	private String bitmapUri;
	private int mThumbnailWidth;
	private int mThumbnailHeight;

	public static PreViewVideoFragment newInstance(String url) {
		PreViewVideoFragment fragment = new PreViewVideoFragment();
		fragment.uri = url;
		String filename = new File(url).getName();
		// Swaps the extension, e.g. "a.mp4" becomes "a.jpg", and the file is placed in the
		// thumbnail directory.
		filename = filename.replace("mp4", "jpg");
		fragment.bitmapUri = new File(PATHConstant.THUMBNAIL_IMAGE_PATH, filename).getAbsolutePath();
		Bundle args = new Bundle();
		args.putString(DATA, url);
		args.putString("bitmap_uri", fragment.bitmapUri);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof IPlayVideoFragmentInteractionListener) {
			mListener = (IPlayVideoFragmentInteractionListener) context;
		} else {
			// A host activity that does not implement the listener interface fails at attach time.
			throw new RuntimeException(context.toString() + " must implement ICamera2VideoFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The host is told before the reference is cleared, so later clicks see mListener as null.
		mListener.onDetachFragment(this);
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_play_video, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.d(TAG, "on view created");
		// After recreation the fields are unset, so both paths come from the arguments that
		// newInstance stored.
		if (uri == null && getArguments() != null) {
			uri = getArguments().getString(DATA);
			bitmapUri = getArguments().getString("bitmap_uri");
		}
		initViews();
		setListeners();

		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// When the screen is off, the video is paused instead of left to play.
		if(!pm.isScreenOn()) {
			pauseVideo();
		}

		// Any failure here, such as an unreadable source or a null frame, is only printed, which
		// leaves the thumbnail width and height at 0.
		try {
			MediaMetadataRetriever media = new MediaMetadataRetriever();
			media.setDataSource(uri);
			Bitmap bitmap = media.getFrameAtTime();
			mThumbnailWidth = bitmap.getWidth();
			mThumbnailHeight = bitmap.getHeight();
			FileOutputStream fos = new FileOutputStream(bitmapUri);
			// Writes the frame as a JPEG at quality 90 to the path derived in newInstance.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initViews() {
		playView = (PlayView) getViewById(getView(), R.id.playView);
		mReturnImg = (ImageView) getViewById(getView(), R.id.return_img);
		mOkImg = (ImageView) getViewById(getView(), R.id.ok_img);
		playView.setVideoPath(uri);
	}

	@Override
	protected void setListeners() {
		// On completion, playback seeks to 1 ms and starts again, so the preview loops.
		playView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 播放完后，同时把位置也进行还原
				playView.seekTo(1);
				//UI为播放状态
				startVideo();
			}
		});
		// Gives PlayView the real video size, records the duration, and calls play(), which starts
		// playback because nothing is playing yet.
		playView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 获取视频的宽和高
				int videoWidth = mp.getVideoWidth();
				int videoHeight = mp.getVideoHeight();
				playView.setSizeH(videoHeight);
				playView.setSizeW(videoWidth);
				playView.requestLayout();
				mDuration = mp.getDuration();
				play();
			}
		});
		mReturnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discarding deletes both the video and its thumbnail before the host shows the
				// recorder again.
				FileSizeUtils.deleteFile(uri);
				FileSizeUtils.deleteFile(bitmapUri);
				if (mListener != null) {
					mListener.onShowRecordView();
				}
			}
		});
		mOkImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					//最少为1s
					int duration = (int)(mDuration / 1000) == 0 ? 1 : (int)(mDuration / 1000);
					mListener.onReturnVideo(uri, bitmapUri, duration, mThumbnailWidth, mThumbnailHeight);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A saved position means playback ran before, so the video stays paused on return.
		if (mPlayPostion > 0) {
			pauseVideo();
		}
		int position = 1;
		// Restores the saved position only if it lies inside the video, e.g. 3000 of 10000 ms.
		// Otherwise it seeks to 1 ms, as on the first resume when the value is -1.
		if (mPlayPostion > 0 && mPlayPostion < mDuration) {
			position = (int) mPlayPostion;
		}
		playView.seekTo(position);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		playView.stopPlayback();
	}

	@Override
	public void onPause() {
		super.onPause();
		playView.pause();
		// Saved here for onResume.
		mPlayPostion = playView.getCurrentPosition();
		pauseVideo();
	}

	/**
	 * 暂停播放
	 */
	private void pauseVideo() {
		playView.pause();
	}

	/**
	 * 开始播放
	 */
	private void startVideo() {
		playView.start();
	}


	/**
	 * Toggles playback. When starting from the very end, it first rewinds to 0.
	 */
	private void play() {
		// 是否处于播放状态
		if (playView.isPlaying()) {
			pauseVideo();
		} else {
			// 当前的播放位置在消失的时候进行保存了
			// 但是当播放完成时，应该将位置还原，也就是说下一次播放应该停留在开头
			// 而保存的播放位置应该还在
			if (playView.getCurrentPosition() == playView.getDuration()) {
				// 设置视频文件从开头开始播放
				playView.seekTo(0);
			}
			startVideo();
		}
	}

	/**
	 * The host activity must implement this. onAttach enforces it.
	 */
	public interface IPlayVideoFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
		void onShowRecordView();

		void onReturnVideo(String uri, String bitmapUri, int duration, int thumbnailWidth, int thumbnailHeight);
	}
}
