/*
 * Gives every tag label 8dp of horizontal and 4dp of vertical padding, converted to pixels with
 * the screen density when the view is built.
 */
package com.peldavex.ui.view.linebreakLayout;

import android.content.Context;
import android.widget.TextView;

/**
 * TagListView 里显示一个标签名的文本视图。
 */
public class TagView extends TextView {

	public TagView(Context context) {
		super(context);
		// 左右留 8dp、上下留 4dp，相邻的标签不会连在一起
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.33, 8dp is
		// 10.64, plus 0.5 is 11.14, stored as 11.
		int h = (int) (8 * density + 0.5f);
		int v = (int) (4 * density + 0.5f);
		setPadding(h, v, h, v);
	}
}
