/*
 * Adapts a list of drawable names for a grid. Each row view is inflated once from row_expression
 * and reused through convertView, and on every call the name is resolved to a drawable id and
 * shown in iv_expression.
 */
package com.peldavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.peldavex.R;

import java.util.List;

/**
 * 表情网格的适配器。每一项是表情图的名字，如 "ee_3"，按名字找到 drawable 显示。
 * 构造参数 textViewResourceId 不用来建视图，每一项都用 row_expression。
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its inflated layout; only the image changes for the new position.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_expression, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
		// 按名字查 drawable，找不到时为 0，图片被清空
		String filename = getItem(position);
		// getIdentifier looks the name up among this package's drawables at runtime, so a renamed
		// resource yields 0 rather than a compile error.
		int resId = getContext().getResources().getIdentifier(filename, "drawable", getContext().getPackageName());
		imageView.setImageResource(resId);
		return convertView;
	}
}
