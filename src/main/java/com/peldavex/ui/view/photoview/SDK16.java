/*
 * Keeps the View.postOnAnimation call, which needs API level 16, in a class marked with @TargetApi
 * for that level.
 */
package com.peldavex.ui.view.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * 
 * 调用 SDK16 的 api 函数。
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {

	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
