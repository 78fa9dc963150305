/*
 * Vertical layout that lets the user pull up past the end of its list to load more.
 * onFinishInflate takes the first child as the list and appends a footer that a negative bottom
 * margin equal to its height keeps out of view. onInterceptTouchEvent claims a gesture only when
 * the list is fully at its end, a listener is set and no load is running. onTouchEvent then shows
 * the footer by half the drag distance, and a release past the full footer height calls the
 * listener. The caller must call onFooterRefreshComplete afterwards to hide the footer and allow
 * the next pull.
 */
package com.calsaNo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellerix.xiteng.R;

/**
 * 
 * @Description: 包含一个列表的布局，列表已到底部时上拉，松开后通过OnFooterRefreshListener加载更多。
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Footer states: pulled too little, pulled far enough that release loads, and loading until
	 * onFooterRefreshComplete.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private AdapterView<?> mAdapterView;
	private View mFooterView;
	private ImageView mFooterImageView;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterTextView;
	/**
	 * Measured once at inflate time; the negative of this value is the hidden margin.
	 */
	private int mFooterViewHeight;
	private int mFooterState = PULL_TO_REFRESH;
	/**
	 * A finger must move this system distance before a move counts as a drag, so taps and small
	 * jitter still reach the list.
	 */
	private int mTouchSlop;
	/**
	 * Raw screen Y of the last ACTION_DOWN; every drag distance is measured from it.
	 */
	private float mDownY;
	/**
	 * True once a gesture has been claimed for pulling; cleared on each ACTION_DOWN and on
	 * release.
	 */
	private boolean mPulling = false;

	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 布局中的第一个子View是列表；尾部加载视图加在其后，平时以负的底边距藏在下方。
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAdapterView = (AdapterView<?>) getChildAt(0);
		// Height 0 with weight 1 gives the list all the space left over, and the footer's negative
		// margin takes up none of it, so the footer sits below the visible area.
		mAdapterView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		mFooterView = View.inflate(getContext(), R.layout.refresh_footer, null);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		// The footer is not attached yet, so unspecified specs make it report its natural height.
		mFooterView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mFooterViewHeight = mFooterView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight);
		params.bottomMargin = -mFooterViewHeight;
		addView(mFooterView, params);
	}

	/**
	 * 列表最后一项完整显示时为到底部
	 */
	private boolean isAdapterViewAtBottom() {
		int count = mAdapterView.getCount();
		// An empty list, or one whose last item is not on screen, is not at the bottom.
		if (count == 0 || mAdapterView.getLastVisiblePosition() < count - 1) {
			return false;
		}
		View lastChild = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// The last row must also end inside the list; for example, with a list 800 high and the
		// last child's bottom at 820, the list is not at the bottom.
		return lastChild != null && lastChild.getBottom() <= mAdapterView.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates stay steady while the footer margin changes this view's
			// layout during the drag.
			mDownY = e.getRawY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 未设置监听（没有更多数据）或正在加载时不拦截
			if (mOnFooterRefreshListener != null && mFooterState != REFRESHING
					&& mDownY - e.getRawY() > mTouchSlop && isAdapterViewAtBottom()) {
				mPulling = true;
			}
			break;
		}
		// Returning true takes the rest of the gesture away from the list and sends it to
		// onTouchEvent; until then events pass through to the list.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no claimed pull, such as a touch on this layout itself, the default handling
		// applies.
		if (!mPulling) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 上拉距离的一半作为尾部露出的高度
			int margin = (int) ((mDownY - event.getRawY()) / 2) - mFooterViewHeight;
			// Clamped so that dragging back below the start point never pushes the footer further
			// than its hidden position.
			setFooterMargin(Math.max(margin, -mFooterViewHeight));
			// Margin 0 means the footer is fully visible, which is the release threshold; the text
			// changes only when the state flips, not on every move.
			if (margin >= 0 && mFooterState != RELEASE_TO_REFRESH) {
				mFooterTextView.setText(R.string.pull_to_refresh_footer_release_label);
				mFooterState = RELEASE_TO_REFRESH;
			} else if (margin < 0 && mFooterState != PULL_TO_REFRESH) {
				mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
				mFooterState = PULL_TO_REFRESH;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cleared so the next gesture starts undecided; a CANCEL that arrives in release state
			// starts a load just as UP does.
			mPulling = false;
			if (mFooterState == RELEASE_TO_REFRESH && mOnFooterRefreshListener != null) {
				footerRefreshing();
			} else {
				// Not pulled far enough: the footer goes back out of view and nothing loads.
				setFooterMargin(-mFooterViewHeight);
			}
			break;
		}
		// All events of a claimed pull are consumed here, so the list does not see them.
		return true;
	}

	private void setFooterMargin(int margin) {
		LayoutParams params = (LayoutParams) mFooterView.getLayoutParams();
		params.bottomMargin = margin;
		// Setting the params again requests a new layout; changing the field alone would not move
		// the footer.
		mFooterView.setLayoutParams(params);
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Margin 0 holds the footer exactly in view while loading and drops any extra gap from the
		// drag.
		setFooterMargin(0);
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		// Called last, after the UI already shows loading, so a listener that calls
		// onFooterRefreshComplete at once still leaves a consistent state.
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	/**
	 * 加载完成，尾部恢复隐藏
	 */
	public void onFooterRefreshComplete() {
		setFooterMargin(-mFooterViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
		// A new pull can start only after this, because interception is refused while the state is
		// REFRESHING.
		mFooterState = PULL_TO_REFRESH;
	}

	/**
	 * 设为null时不再响应上拉
	 */
	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	/**
	 * Called on the UI thread once for each release past the threshold; the implementer must call
	 * onFooterRefreshComplete on the given view, or no further pull is accepted.
	 */
	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
