/*
 * Builds a Dialog anchored to the bottom of the screen, in a fixed order. builder inflates the
 * layout, finds the title, scroll area, item list and cancel views, and creates the dialog, so
 * every other method needs it to have run first. setTitle and addSheetItems only record state.
 * show applies that state: it rebuilds one TextView per recorded item, with a background chosen by
 * position and its own click handler, then shows the dialog.
 */
package com.zxing.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 从屏幕底部弹出的选项菜单：可选的标题、一组选项和“取消”。
 * 用法：new ActionSheetDialog(context).builder().setTitle(..).addSheetItems(..).show()，
 * builder() 必须最先调用。点中第 N 项时回调 onClick(N)，N 从 1 开始，随后关闭。
 */
public class ActionSheetDialog {
	/** 选项多于这个数时，选项区限高为屏幕的一半，可以滚动 */
	private static final int MAX_ITEMS_UNSCROLLED = 7;

	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_cancel;
	private View sLayout_content;
	private LinearLayout lLayout_content;
	/**
	 * Set by setTitle. show reads it to hide or show the title, and setSheetItems reads it to pick
	 * item backgrounds.
	 */
	private boolean showTitle = false;
	/**
	 * Items build up across addSheetItems calls and are never removed, so showing again rebuilds
	 * the same list.
	 */
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		sLayout_content = view.findViewById(R.id.sLayout_content);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the sheet without calling any item listener.
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		// 贴着屏幕底部，占满宽度
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		showTitle = true;
		// txt_title exists only after builder has run; before that this throws
		// NullPointerException.
		txt_title.setText(title);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * 每个名字加一项，都用同一颜色和同一监听；可以多次调用，选项按加入的顺序编号。
	 */
	public ActionSheetDialog addSheetItems(String[] strItems, SheetItemColor color, OnSheetItemClickListener listener) {
		// A null array throws here; an empty one adds nothing.
		for (String strItem : strItems) {
			sheetItemList.add(new SheetItem(strItem, color, listener));
		}
		return this;
	}

	public void show() {
		txt_title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		setSheetItems();
		dialog.show();
	}

	/** 把选项做成 TextView 放进 lLayout_content */
	private void setSheetItems() {
		// Clearing first makes a second show rebuild the items instead of adding duplicates.
		lLayout_content.removeAllViews();
		int size = sheetItemList.size();
		if (size == 0) {
			// With no items, show still displays the dialog with only the title and cancel.
			return;
		}
		float density = context.getResources().getDisplayMetrics().density;
		if (size > MAX_ITEMS_UNSCROLLED) {
			// Limits the scroll area to half the screen height; with 7 items or fewer, the
			// layout's own height is kept. 8 items on a 1920-pixel-high screen get a 960-pixel
			// area.
			sLayout_content.getLayoutParams().height = context.getResources().getDisplayMetrics().heightPixels / 2;
		}

		for (int i = 1; i <= size; i++) {
			// Copied to final locals so that each click listener keeps its own position and item.
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i - 1);

			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setGravity(Gravity.CENTER);

			// 背景按位置取：有标题时标题在最上面，选项不用上圆角
			if (size == 1) {
				// With a title and three items, items 1 and 2 get the middle background and item 3
				// the bottom one. Without a title, item 1 gets the top background. A lone item
				// gets bottom under a title and single otherwise.
				textView.setBackgroundResource(showTitle ? R.drawable.actionsheet_bottom_selector
						: R.drawable.actionsheet_single_selector);
			} else if (i == 1) {
				textView.setBackgroundResource(showTitle ? R.drawable.actionsheet_middle_selector
						: R.drawable.actionsheet_top_selector);
			} else if (i < size) {
				textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
			} else {
				textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
			}

			// Any color other than Red, null included, is drawn in the blue color.
			textView.setTextColor(context.getResources().getColor(
					sheetItem.color == SheetItemColor.Red ? R.color.actionsheet_red : R.color.actionsheet_blue));

			// Each row is 45dp high, rounded to pixels. At density 3 that is 135 plus 0.5, stored
			// as 135.
			textView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * density + 0.5f)));

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 编号从 1 开始
					if (sheetItem.itemClickListener != null) {
						sheetItem.itemClickListener.onClick(index);
					}
					// Dismisses after the listener, and also when there is none, so every item
					// closes the sheet.
					dialog.dismiss();
				}
			});

			lLayout_content.addView(textView);
		}
	}

	/**
	 * Receives the 1-based position of the tapped item, counted across all addSheetItems calls.
	 */
	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		OnSheetItemClickListener itemClickListener;
		SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	public enum SheetItemColor {
		Blue, Red
	}
}
