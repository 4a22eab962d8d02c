/*
 * Shows a short toast and turns null text into an empty message, so makeText never gets null.
 */
package com.peldavex.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * 显示短提示; text 为 null 时显示空文字。
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text == null ? "" : text, Toast.LENGTH_SHORT).show();
	}
}
