/*
 * Extends ScrollView to report its vertical scroll offset to one listener, both while the finger
 * is down and through the fling that follows release. Touch events report the current offset
 * directly. On release, a Handler polls getScrollY every 5 ms until two successive readings match.
 */
package com.calsaNo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 
 * @Description: 可监听Y方向滚动位置的ScrollView，用法与ScrollView相同。
 */
public class MyFloatScrollView extends ScrollView {

	// 滑动距离及坐标
	private int lastScrollY;

	private OnScrollListener onScrollListener;

	/**
	 * 手指松开后跟踪惯性滚动，直到滚动停止
	 */
	private Handler handler = new Handler() {

		// Example: released at 100, with later readings of 130, 150 and 150, the listener gets
		// 130, 150 and then 150 again, after which polling stops, so the final offset arrives
		// twice.
		public void handleMessage(android.os.Message msg) {
			int scrollY = MyFloatScrollView.this.getScrollY();

			// 此时的距离和记录下的距离不相等，在隔5毫秒给handler发送消息
			if (lastScrollY != scrollY) {
				lastScrollY = scrollY;
				handler.sendMessageDelayed(handler.obtainMessage(), 5);
			}
			if (onScrollListener != null) {
				onScrollListener.onScroll(scrollY);
			}

		};

	};

	/**
	 * 重写构造函数
	 * 
	 * @param context
	 */
	public MyFloatScrollView(Context context) {
		this(context, null);
	}

	public MyFloatScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyFloatScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置滚动接口
	 * 
	 * @param onScrollListener
	 */
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	/*
	 * 
	 * 重写onTouchEvent，触摸时回调当前滚动位置，手指松开后开始跟踪惯性滚动
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		// lastScrollY is refreshed here only while a listener is set; it is the baseline that the
		// first poll after release compares against.
		if (onScrollListener != null) {
			lastScrollY = this.getScrollY();
			onScrollListener.onScroll(lastScrollY);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// 当手松开时.
			handler.sendMessageDelayed(handler.obtainMessage(), 5);
			break;

		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 
	 * @Description: 滚动的回调接口
	 */
	public interface OnScrollListener {
		/**
		 * 回调方法， 返回MyFloatScrollView滑动的Y方向距离
		 * 
		 * @param scrollY
		 *            滑动的坐标
		 */
		public void onScroll(int scrollY);
	}
}
