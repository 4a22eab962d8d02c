/*
 * A grid with no behavior of its own: it adds only the XML inflation constructor and otherwise
 * acts as ExpandGridView.
 */
package com.peldavex.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.peldavex.view.ExpandGridView;

/**
 * 放在列表里的图片网格：不自己滚动，按全部行的高度测量。
 * TopicAdapter 先算好高度写进 LayoutParams，这时按给定高度测量。
 */
public class MyGridView extends ExpandGridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
