/*
 * A GridView that changes only measurement: it grows to hold every row instead of scrolling inside
 * a limited height.
 */
package com.peldavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不自己滚动、按全部行的高度测量的网格：表情网格放在弹出窗口和翻页里。
 */
public class ExpandGridView extends GridView {

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度没有定死时，给足空间，让网格量出全部行的高度
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// The top two bits of a MeasureSpec hold the mode, so the size must fit in 30 bits.
			// MAX_VALUE >> 2 is the largest such size, and AT_MOST lets GridView add up the
			// heights of all its rows.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
