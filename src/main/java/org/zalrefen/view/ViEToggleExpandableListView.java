/*
 * A collapsible list with a hidden header row that is pulled down to toggle a show-all/online mode
 * flag and its prompt text. init measures the header and hides it above the top with negative
 * padding. onTouchEvent tracks the drag and drives a state machine whose visuals
 * changeHeaderViewByState applies. Releasing past the header height enters REFRESHING, which flips
 * the mode and calls the registered listener; the owner then calls onRefreshComplete to return to
 * DONE. Dragging does nothing until setonRefreshListener has been called.
 */
package org.zalrefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import org.zalrefen.R;

/**
提供了自定义的ExpandableListView控件，有以下特点：
提供了下拉的箭头及动画，并在滑动过程中让箭头翻转。
方便的接口以及回调机制，只需要实现OnRefreshListener，并监听onRefresh事件即可。
 */
public class ViEToggleExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener{
	private static final String TAG = "ViEDragListView";
	
	private LayoutInflater mInflater;
	private LinearLayout mHeadView; 
		private TextView mTxtTips;
		private TextView mTxtLastUpdated;
		private ProgressBar mProBar;
		private ImageView mImgArrow;
		
	/**
	 * State codes that are only compared for equality, so their numeric values imply no order.
	 */
	private final static int PULL_To_REFRESH = 1;
	private final static int RELEASE_To_REFRESH = 0;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;
	
	//拉动的提示文本
	private String strPull;
	
	//显示所有和在线只显示，
	private boolean isShowAll = true; 

	//当前的状态
	private int state;
	//当前箭头是否翻转方向
	private boolean isBack;
	/**
	 * Cleared when a pull is pushed back to or above its start point. While it is false, onScroll
	 * snaps the list to position 0 whenever the first visible index is 1. It is set true again on
	 * each ACTION_DOWN that starts with the header at the top.
	 */
	private boolean isPush;
	
	//是否已经记录起始点
	private boolean mIsRecored;
	//RotateAnimation，用户箭头的正反转动画
	private RotateAnimation mAniVerse;
	private RotateAnimation mAniReverse;
	
	//第一个View的索引
	private int firstItemIndex;
	/**
	 * Last values reported by onScroll; setSelectionfoot combines them.
	 */
	private int visibleItemCount;
	private int visibleLastIndex;
	//屏幕Y轴上的起始点
	private int startY;
	//头布局View的高度
	private int headContentHeight;
	
	//滑动位移除以这个系数得到头布局的位移
	private static final int RATIO = 3; 
	
	//Refresh监听器，需要实现自己的onRefresh
	private OnRefreshListener mListenerRefresh; 
	
	//是否可刷新
	private boolean isRefreshable; 
	
	
	public ViEToggleExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ViEToggleExpandableListView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * 初始化，主要是图片的动画效果
	 * @param context
	 */
	private void init(Context context) {
		// Initial prompt. strPull is swapped each time REFRESHING is entered.
		strPull = getResources().getString(R.string.str_pull_to_show_online);
		
		mInflater = LayoutInflater.from(context);
		mHeadView = (LinearLayout) mInflater.inflate(R.layout.draglist_headview, null);
		mImgArrow = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTxtTips = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mTxtLastUpdated = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		
		// The header is measured before it is attached so its natural height is known. A negative
		// top padding of that height then slides it fully above the list's top edge, e.g. a height
		// of 60 gives a padding of -60.
		measureView(mHeadView);
		headContentHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -1 * headContentHeight, 0, 0);
		mHeadView.invalidate();
		
		// Added as a non-selectable header, so it is list position 0, and firstItemIndex 0 means
		// the header row is at the top.
		addHeaderView(mHeadView, null, false);
		setOnScrollListener(this);
		
		// Turns the arrow half a turn when the pull passes the release threshold. fillAfter keeps
		// it turned until mAniReverse runs or the animation is cleared.
		mAniVerse = new RotateAnimation(0, -180,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAniVerse.setInterpolator(new LinearInterpolator());
		mAniVerse.setDuration(250);
		mAniVerse.setFillAfter(true);
		
		mAniReverse = new RotateAnimation(-180, 0,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mAniReverse.setInterpolator(new LinearInterpolator());
		mAniReverse.setDuration(200);
		mAniReverse.setFillAfter(true);
		
		// Pulling stays off until a listener is set, so until then the list behaves as a plain
		// ExpandableListView.
		state = DONE;
		isRefreshable = false; 
		isPush = true;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstItemIndex, int visibleItemCount, int totalItemCount) { 
		this.firstItemIndex  = firstItemIndex; 
		// Index of the last visible position; e.g. first 3 with 5 visible gives 7.
		this.visibleLastIndex = firstItemIndex + visibleItemCount - 1; 
		this.visibleItemCount = visibleItemCount; 
		
		if (this.firstItemIndex == 1 && !this.isPush) {
			this.setSelection(0);
		}
    }
	
	public void setSelectionfoot()
	{
		// Equals the first visible index from the last onScroll, e.g. 7 - 5 + 1 = 3.
		this.setSelection(visibleLastIndex-visibleItemCount+1);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// A drag is tracked only if it starts with the header row at the top. startY
				// anchors every later distance.
				if (firstItemIndex == 0 && !mIsRecored) {
					mIsRecored = true;
					this.isPush = true;
					startY = (int)event.getY();
					Log.v(TAG, "");
				}
				break;
			
			case MotionEvent.ACTION_UP:
	
				// A release that falls short of the threshold just hides the header again. A
				// release past it starts the switch and notifies the listener. During REFRESHING a
				// release changes nothing.
				if (state != REFRESHING && state != LOADING) {
					if (state == DONE) {
						
					}
					if (state == PULL_To_REFRESH) {
						state = DONE;
						changeHeaderViewByState();

						Log.v(TAG, "");
					}
					if (state == RELEASE_To_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
						
						Log.v(TAG, "");
					}
				}
				
				// Reset on every release so the next gesture records a fresh start point.
				mIsRecored = false;
				isBack = false;
				break;
				
			case MotionEvent.ACTION_MOVE:
				int tempY = (int)event.getY();
				
				// Covers drags that began lower in the list: the start point is taken when the
				// header reaches the top partway through the drag.
				if (!mIsRecored && firstItemIndex == 0) {
					Log.v(TAG, "");
					mIsRecored = true;
					startY = tempY;
				}
				
				// The state blocks below run in sequence within one event, so a state set by one
				// block is acted on by the next. For example, DONE turning into PULL_To_REFRESH
				// gets its padding set during the same move.
				if (state != REFRESHING && mIsRecored && state != LOADING) {
					
					//可以松开切换的状态下的操作
					if (state == RELEASE_To_REFRESH) {
						this.setSelection(0);
						
						//在下拉过程中如果移动到的距离没超过本身的高度
						//改变状态并刷新头布局，同时提示下拉刷新
						if (((tempY - startY)/RATIO < headContentHeight) && (tempY - startY) > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
							Log.v(TAG, "");
						}
						//如果向上推，状态切回DONE
						else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
							Log.v(TAG, "");
						}
					}
					
					//下拉过程中的操作
					if (state == PULL_To_REFRESH) {
						this.setSelection(0);
						
						//如果向下拉超过了头布局的高度，调到可以松开切换的状态
						if ((tempY - startY)/RATIO >= headContentHeight) {
							state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
							Log.v(TAG, "");
						} else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
							isPush = false;
							Log.v(TAG, "");
						}
					}
					// 完成状态下向下拉，状态值变成PULL_To_REFRESH
					if (state == DONE) {
						if (tempY - startY > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
					
					// 根据拉动距离设置头布局的上边距
					if (state == PULL_To_REFRESH) {
						// The header reveals one third of the drag: a height of 60 and a drag of
						// 90 give a padding of -60 + 30 = -30, so the header is half shown.
						mHeadView.setPadding(0, -1 * headContentHeight + (tempY - startY)/RATIO, 0, 0);
					}
					if (state == RELEASE_To_REFRESH) {
						// Past the threshold the padding turns positive, e.g. a drag of 240 gives
						// 80 - 60 = 20 pixels of space above the header.
						mHeadView.setPadding(0, (tempY - startY)/RATIO - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		
		// Framework scrolling still runs for every event, whether or not the pull logic acted.
		return super.onTouchEvent(event);
	}
	
	/* 
	    	 DONE :  无动作，
	    	 PULL_To_REFRESH：下拉切换
	    	 RELEASE_To_REFRESH：下拉超过本身的高度
	    	 REFRESHING：切换模式
	    	 LOADING
	    	 */
	private void changeHeaderViewByState() {
		// Only updates the header's views and text; the caller sets state before calling.
		switch(state) {
		case RELEASE_To_REFRESH:
			mImgArrow.setVisibility(View.VISIBLE);
			mProBar.setVisibility(View.GONE);
			mTxtTips.setVisibility(View.VISIBLE);
			mTxtLastUpdated.setVisibility(View.VISIBLE);
			
			mImgArrow.clearAnimation();
			mImgArrow.startAnimation(mAniVerse);
			
			mTxtTips.setText(getResources().getString(R.string.str_release_to_switch));
			
			Log.v(TAG, "");
			break;	
		case PULL_To_REFRESH:
			mProBar.setVisibility(View.GONE);
			mTxtTips.setVisibility(View.VISIBLE);
			mTxtLastUpdated.setVisibility(View.VISIBLE);
			mImgArrow.clearAnimation();
			mImgArrow.setVisibility(View.VISIBLE);
			
			//如果是从释放状态切换过来的，同样调用动画进行反转
			if (isBack) {
				isBack = false;
				mImgArrow.clearAnimation();
				mImgArrow.startAnimation(mAniReverse);
				mTxtTips.setText(strPull);
			} else {
				mTxtTips.setText(strPull);
			}
			
			Log.v(TAG, "");
			break;
			
		case REFRESHING:
			// Each entry into REFRESHING flips the mode, so strPull then holds the prompt for the
			// opposite switch, which is shown once the header returns to DONE.
			if (isShowAll) {
				isShowAll = false;
				strPull = getResources().getString(R.string.str_pull_to_show_all);
			}else {
				isShowAll = true;
				strPull = getResources().getString(R.string.str_pull_to_show_online);
			}
			
			// Zero padding shows the whole header while switching.
			mHeadView.setPadding(0, 0, 0, 0);
			mProBar.setVisibility(View.VISIBLE);
			mImgArrow.clearAnimation();
			mImgArrow.setVisibility(View.GONE);
			mTxtTips.setText(getResources().getString(R.string.str_switching));
			mTxtLastUpdated.setVisibility(View.VISIBLE);
			
			Log.v(TAG, "\ufffd\ufffd\u01f0\u05f4\u032c,\ufffd\ufffd\ufffd\ufffd\u02e2\ufffd\ufffd...");
			break;
			
		case DONE:
			// Hides the header again in the same way init did.
			mHeadView.setPadding(0, -1 * headContentHeight, 0, 0);
			mProBar.setVisibility(View.GONE);
			mImgArrow.clearAnimation();
			mImgArrow.setImageResource(R.drawable.pulltorefresh);
			mTxtTips.setText(strPull);
			mTxtLastUpdated.setVisibility(View.VISIBLE);
			
			Log.v(TAG, "");
			break;
		}
	}
	
	/**
	 * Registering a listener is what enables pulling.
	 */
	public void setonRefreshListener(OnRefreshListener listener) {
		mListenerRefresh = listener;
		isRefreshable = true;
	}
	
	//OnRefresh回调接口，需要实现此接口的类需要实现onRefresh方法
	public interface OnRefreshListener {
		public void onRefresh();
	}
	
	/**
	 * Called after the listener's work is done. It restores DONE, hides the header, stamps the
	 * current time into the last-updated text and scrolls back to position 0.
	 */
	public void onRefreshComplete() {
		state = DONE;
		mTxtLastUpdated.setText(getResources().getString(R.string.str_updating) + new Date().toLocaleString());
		changeHeaderViewByState();
		invalidateViews();
		setSelection(0);
	}
	
	private void onRefresh() {
		if (mListenerRefresh != null) {
			mListenerRefresh.onRefresh();
		}
	}
	
	/**
	 * Shows the switching state and flips the mode without a drag and without calling the
	 * listener. onRefreshComplete is still needed to hide the header afterwards.
	 */
	public void clickToRefresh()
	{
		state = REFRESHING;
		changeHeaderViewByState();
	}
	
	/**
	 * Width comes from getChildMeasureSpec with a zero parent spec. Height is exact if the layout
	 * params give a positive height; otherwise it is unspecified, so the header takes its content
	 * height. Default params are used when the view has none, as happens after inflating with a
	 * null root.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		int lpHeight = p.height;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, 
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, 
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	/**
	 * Stamps the last-updated text with the time the adapter is set.
	 */
	public void setAdapter(BaseExpandableListAdapter adapter) {
		mTxtLastUpdated.setText(getResources().getString(R.string.str_updating) + new Date().toLocaleString());
		super.setAdapter(adapter);
	}
}
