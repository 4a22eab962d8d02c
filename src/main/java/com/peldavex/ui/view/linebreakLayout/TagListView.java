/*
 * Shows a list of tags as text views in a flow layout and reuses the child views across calls.
 * setTags swaps in a new list, and refreshTags adds child views when there are too few, hides the
 * surplus, and writes each tag's name.
 */
package com.peldavex.ui.view.linebreakLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.peldavex.bean.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Tags 列表，是一个自定义控件
 * 
 */
public class TagListView extends FlowLayout {

	/**
	 * This keeps the caller's list itself, not a copy, and a null list is replaced by an empty
	 * one.
	 */
	private List<Tag> mTags = new ArrayList<Tag>();
	private List<TagView> childs = new ArrayList<TagView>();

	public TagListView(Context context) {
		super(context);
		init();
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TagListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		refreshTags();
	}

	public void setTags(List<Tag> tags){
		mTags = tags;
		if (mTags == null) {
			mTags = new ArrayList<Tag>();
		}
		this.refreshTags();
	}

	private void refreshTags() {
		if (mTags == null) {
			mTags = new ArrayList<Tag>();
		}
		int visibleCount = mTags.size();
		// 子视图不足时补齐，多余的隐藏
		for (int i = 0, delta = visibleCount - childs.size(); i < delta; i++) {
			TagView tv = new TagView(getContext());
			tv.setGravity(Gravity.CENTER);
			addView(tv);
			childs.add(tv);
		}
		// Surplus views are hidden rather than removed, so a later, longer list reuses them. For
		// example, with 3 children and 1 tag, children 1 and 2 are hidden.
		for (int i = visibleCount; i < childs.size(); i++) {
			childs.get(i).setVisibility(View.GONE);
		}

		for (int i = 0; i < visibleCount; i++) {
			TagView view = childs.get(i);
			view.setVisibility(View.VISIBLE);
			Tag tag = mTags.get(i);
			view.setText(tag.tagname);
		}
	}
}
