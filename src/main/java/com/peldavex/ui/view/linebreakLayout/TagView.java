package com.peldavex.ui.view.linebreakLayout;

import android.content.Context;
import android.widget.TextView;

/**
 * TagListView 里显示一个标签名的文本视图。
 */
public class TagView extends TextView {

	public TagView(Context context) {
		super(context);
	}
}
