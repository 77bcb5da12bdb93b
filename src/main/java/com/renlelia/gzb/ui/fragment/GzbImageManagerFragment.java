/*
 * Shows a three-column grid of the image messages in one chat and keeps it in sync with the
 * message database. A presenter watches two content URIs. An add or delete reloads the whole list,
 * and an update fetches one message by id. Both kinds of work run on a serial executor whose tasks
 * post their results on EventBus. The fragment's main-thread subscribers put those results into
 * the adapter, show or hide the empty view, and report the list to the host. Loading starts only
 * when the fragment is first visible to the user, and the presenter is torn down in onDetach.
 */
package com.renlelia.gzb.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.dba.chatmessage.BaseMessageTable;
import com.syvitec.sdk.dba.chatmessage.ImageMessageHelper;
import com.syvitec.sdk.dba.chatmessage.ImageMessageTable;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.ImageMessageAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IFileManagerInteractionListener;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbImageManagerFragment extends BaseFragment implements IFileManagerInteractionListener {
	public static final String TAG = "GzbImageManagerFragment";

	private String mChatWithId = "";
	private GzbConversationType mGzbConversationType;

	private RelativeLayout mEmptyLayout;
	private TextView mEmptyTextView;
	private RecyclerView mRecyclerView;

	private ImageMessageAdapter mImageGridAdapter;
	private IFileManagerListener mListener;

	private FileListPresenter mPresenter;

	/**
	 * The bundle keys written here are the ones onCreate reads back to build the presenter.
	 */
	public static GzbImageManagerFragment newInstance(String participant, GzbConversationType gzbConversationType) {
		GzbImageManagerFragment fragment = new GzbImageManagerFragment();
		Bundle args = new Bundle();
		args.putString("chat_with_id", participant);
		args.putSerializable("gzb_conversation_type", gzbConversationType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement IFileManagerListener, since both the adapter and the
		// result subscribers call back into it; any other host fails fast here.
		if (context instanceof IFileManagerListener) {
			mListener = (IFileManagerListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mChatWithId = getArguments().getString("chat_with_id");
			mGzbConversationType = (GzbConversationType) getArguments().getSerializable("gzb_conversation_type");
		}
		// The presenter only builds its executor and observer here; it registers and loads nothing
		// until onCreate() is called from onFirstUserVisible.
		mPresenter = new FileListPresenter(getActivity(), this, mChatWithId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gzb_fragment_filem_anager, container, false);

		mEmptyLayout = getViewById(view, R.id.empty_layout);
		mEmptyTextView = getViewById(view, R.id.empty_textView);
		mEmptyTextView.setText(R.string.empty_file);

		final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
		mRecyclerView = getViewById(view, R.id.list_file_manager);
		mRecyclerView.setLayoutManager(gridLayoutManager);

		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemAnimator(null);

		mImageGridAdapter = new ImageMessageAdapter(mListener);
		// Gives the adapter an empty list so it has something to bind before the first load result
		// arrives.
		mImageGridAdapter.setMessages(new LinkedList<ImageMessage>());
		mRecyclerView.setAdapter(mImageGridAdapter);

		ViewTreeObserver viewTreeObserver = mRecyclerView.getViewTreeObserver();
		final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				// The width is only known after layout, so it is read in the first global-layout
				// pass. The adapter receives the width divided by the 3 spans, e.g. 1080 px / 3 =
				// 360 px per column.
				int width = mRecyclerView.getWidth();
				int colCount = width / gridLayoutManager.getSpanCount();
				mImageGridAdapter.setSpanCount(colCount);
				// Removing the listener after the first pass makes this run once; the removal
				// method was renamed at API 16, hence the version branch.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		};
		viewTreeObserver.addOnGlobalLayoutListener(listener);
		return view;
	}

	@Override
	protected void initViews() {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The subscribers check mListener for null, so results that arrive after detach are still
		// applied to the adapter but not reported to the host.
		mListener = null;
		if (mPresenter != null) {
			mPresenter.onDestroy();
		}
	}

	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();
		mPresenter.onCreate();
	}

    @Override
    public void onChooseChanged() {
        // RecyclerView throws if the adapter is notified while it is computing layout, so the
        // refresh is skipped in that window.
        if (!mRecyclerView.isComputingLayout()) {
            mImageGridAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (mImageGridAdapter != null) {
            mImageGridAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * Gives every item left and bottom spacing.
	 */
	public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
		private int space;

		public SpaceItemDecoration(int space) {
			this.space = space;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.left = space;
			outRect.bottom = space;
			// Positions 0, 3, 6 and so on start a row in the 3-span grid, so they get no left
			// inset; position 4, for example, keeps the left space.
			if (parent.getChildLayoutPosition(view) % 3 == 0) {
				outRect.left = 0;
			}
		}

	}

	/**
	 * Bridges content-change notifications to background loads. It owns the serial executor, the
	 * content observer and the current list task, and its lifecycle is onCreate then onDestroy.
	 */
	private class FileListPresenter implements ForceLoadContentObserver.IObserver {
		private static final String TAG = "FileListPresenter";
		private Context mAppContext;
		private Fragment mFragment;
		private String mChatWithId;

		private SerialExecutor mExecutor;

		private ForceLoadContentObserver mImageMessageObserver;

		public FileListPresenter(Context context, Fragment fragment, String participant) {
			// Holds the application context rather than the activity, because the observer and
			// executor can outlive a single callback.
			mAppContext = context.getApplicationContext();
			mFragment = fragment;
			mChatWithId = participant;

			// A serial executor runs queued loads one at a time, in submission order, so results
			// are posted in the order their loads were requested.
			mExecutor = SerialExecutor.newInstance("For ImageListPresenter");

			List<Uri> uris = new ArrayList<>(7);
			// Watches image-type rows of the base message table and the image message table;
			// changes to either reach onChange.
			uris.add(BaseMessageTable.CONTENT_URI.buildUpon().appendPath(BaseMessage.MessageType.IMAGE.getName()).build());
			uris.add(ImageMessageTable.CONTENT_URI);
			mImageMessageObserver = new ForceLoadContentObserver(mAppContext, this, uris);
		}

		protected void onCreate() {
			// The fragment is registered rather than the presenter, because the @Subscribe methods
			// live on the fragment.
			EventBus.getDefault().register(mFragment);
			mImageMessageObserver.registerObserver();
			getImageMessagesByParticipant();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			String methodStr = uri.getQueryParameter("method");
			QueryParamConstant.MethodType methodType = QueryParamConstant.MethodType.fromName(methodStr);

			String msg_id = uri.getQueryParameter("message_id");
			// Adds and deletes reload the whole list. An update reloads only the message named by
			// the message_id query parameter. Other method types are ignored.
			switch (methodType) {
				case ADD:
				case DELETE:
					getImageMessagesByParticipant();
					break;
				case UPDATE:
					LoadMessageFinishEvent event = new LoadMessageFinishEvent();
					event.method = methodType;
					event.msg_id = msg_id;
					getMessageByMsgId(event);
					break;
			}
		}

		protected void onDestroy() {
			EventBus.getDefault().unregister(mFragment);
			mImageMessageObserver.unregisterObserver();
			// Stops queued and running loads so that no more results are posted once the fragment
			// is detached.
			mExecutor.shutdownNow();
		}

		private LoadMessageListTask mLoadMessageListTask;

		@MainThread
		@UiThread
		@WorkerThread
		void getImageMessagesByParticipant() {
			// Asks any earlier list task to cancel before queuing a new one, so a burst of changes
			// converges on the latest reload.
			stopGetAllMessages();
			mLoadMessageListTask = new LoadMessageListTask(mChatWithId);
			mExecutor.execute(mLoadMessageListTask);
		}

		void stopGetAllMessages() {
			if (mLoadMessageListTask != null) {
				mLoadMessageListTask.cancel();
			}
		}

		private void getMessageByMsgId(LoadMessageFinishEvent event) {
			mExecutor.execute(new LoadMessageTask(event));
		}

	}

	private class LoadMessageTask extends TaskRunnable {
		private LoadMessageFinishEvent mEvent;

		public LoadMessageTask(LoadMessageFinishEvent event) {
			mEvent = event;
		}

		@Override
		protected void doRun() {
			// The event carries the method and id captured in onChange, and its message is filled
			// in here on the executor thread.
			mEvent.message = ImageMessageHelper.getImageMessage(mEvent.msg_id);
			EventBus.getDefault().post(mEvent);
		}
	}

	private class LoadMessageFinishEvent {
		@NonNull QueryParamConstant.MethodType method;
		@NonNull String msg_id;
		@NonNull ImageMessage message;
	}

	private class LoadMessageListTask extends TaskRunnable {
		private static final String TAG = "LoadMessageListTask";

		private String mParticipant;

		public LoadMessageListTask(String participant) {
			mParticipant = participant;
		}

		@Override
		protected void doRun() {
			LoadMessageListFinishEvent event = new LoadMessageListFinishEvent();
			event.participant = mParticipant;
			event.result = ImageMessageHelper.getImagesByChatWith(mParticipant, mGzbConversationType, "asc");
			// A null query result becomes an empty list, so the subscriber can always set it on
			// the adapter and show the empty view.
			if (event.result == null) {
				event.result = Collections.emptyList();
			}
			EventBus.getDefault().post(event);
		}
	}

	private class LoadMessageListFinishEvent {
		@NonNull String participant;
		@NonNull List<ImageMessage> result;
	}

	/**
	 * ThreadMode.MAIN moves delivery to the main thread even though the event was posted from the
	 * executor thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
	public void onLoadMessageListFinish(LoadMessageListFinishEvent event) {

		// Replaces the adapter's whole list with the fresh query result, in the ascending order
		// requested by the task.
		mImageGridAdapter.setMessages(event.result);
		mImageGridAdapter.notifyDataSetChanged();

		refreshFileEmptyLayout(CollectionUtils.isEmpty(mImageGridAdapter.getMessages()));

        if (mListener != null) {
            mListener.onFileMessageListChanged(mImageGridAdapter.getMessages());
        }
	}

	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
	public void onLoadMessageFinish(LoadMessageFinishEvent event) {
		// A message that was not found is logged and dropped, leaving the grid unchanged.
		if (event.message == null) {
			Logger.e(TAG, "event.message is NULL");
			return;
		}

		// Replaces an existing entry for UPDATE and appends for ADD; any other method leaves the
		// list as it was but still refreshes the empty view and notifies the host.
		if (event.method == QueryParamConstant.MethodType.UPDATE) {
			mImageGridAdapter.updateMessage(event.message);
		} else if (event.method == QueryParamConstant.MethodType.ADD) {
			mImageGridAdapter.addMessage(event.message);
		}

		refreshFileEmptyLayout(CollectionUtils.isEmpty(mImageGridAdapter.getMessages()));

        if (mListener != null) {
            mListener.onFileMessageListChanged(mImageGridAdapter.getMessages());
        }
	}

	private void refreshFileEmptyLayout(boolean isEmpty) {
		// mEmptyLayout stays null until onCreateView has run, so a result that arrives before the
		// view exists only updates the adapter.
		if (mEmptyLayout != null) {
			mEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		}
	}
}
