/*
 * Cycles a list of strings through one TextView on a timer. setData stores the list and shows
 * entry 0. startScroll queues a delayed message, and the handler advances index, shows that entry
 * and queues itself again every 5 seconds until stopScroll removes the pending message. data and
 * index are shared by setData and the handler, which runs on the thread that created the view.
 */
package com.peldavex.ui.view.marqueetextview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * 首页的滚动公告。setData 给出一组文字，startScroll 之后每隔 SCROLL_INTERVAL 换下一条，
 * 到最后一条再从头开始；stopScroll 停止轮换。只有一条（或没有）文字时不轮换，
 * 所以外面直接 setText 的文字不会被覆盖。
 */
@SuppressLint("HandlerLeak")
public class MarqueeTextView extends TextView {
	private static final int SCROLL_NEXT = 1;
	private static final long SCROLL_INTERVAL = 5000;

	private List<String> data;
	private int index = 0;

	/**
	 * 在创建视图的线程（主线程）上换文字，并安排下一次。
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SCROLL_NEXT) {
				if (data != null && data.size() > 1) {
					// The modulo wraps past the last entry: with 3 entries, index goes 0, 1, 2, 0.
					index = (index + 1) % data.size();
					showCurrent();
				}
				// Requeued even when nothing was shown. The loop keeps running while the list has
				// one entry and starts rotating again once a longer list is set.
				sendEmptyMessageDelayed(SCROLL_NEXT, SCROLL_INTERVAL);
			}
		};
	};

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 换一组文字，并立刻显示第一条。列表按引用保存。
	 */
	public void setData(List<String> data) {
		this.data = data;
		// Resetting index keeps it in range for the new list. An empty or null list shows nothing
		// and leaves the current text in place.
		index = 0;
		if (data != null && data.size() > 0) {
			showCurrent();
		}
	}

	/**
	 * 开始轮换；重复调用不会叠加定时。
	 */
	public void startScroll() {
		handler.removeMessages(SCROLL_NEXT);
		// The first switch comes a full interval after starting, so entry 0 stays up for 5
		// seconds.
		handler.sendEmptyMessageDelayed(SCROLL_NEXT, SCROLL_INTERVAL);
	}

	public void stopScroll() {
		handler.removeMessages(SCROLL_NEXT);
	}

	private void showCurrent() {
		setText(data.get(index));
		// TextView 的跑马灯只在选中或获得焦点时滚动
		setSelected(true);
	}
}
