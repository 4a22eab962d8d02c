/*
 * Keeps one static ProgressDialog. showProgress always dismisses and drops the previous dialog
 * before it creates and shows a new one for the given context.
 */
package com.peldavex.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局只有一个进度框: 再次显示时先关闭前一个。
 */
public class ProgressDialogUtil {
	private static ProgressDialog dialog;

	public static void showProgress(Context context, String message) {
		dismiss();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 关闭进度框; 没有进度框在显示时什么也不做。
	 */
	public static void dismiss() {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				// 所在的 Activity 已经销毁
				e.printStackTrace();
			}
			// Cleared even when dismissing threw, so the old dialog is never touched again and the
			// next call starts fresh.
			dialog = null;
		}
	}
}
