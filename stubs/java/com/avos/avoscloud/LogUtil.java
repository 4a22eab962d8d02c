// Stand-in for the avoscloud SDK's LogUtil (outside SDK, not served by any registry).
package com.avos.avoscloud;

import android.util.Log;

/** 日志, 用法 LogUtil.log.e(tag, msg), 转给 android.util.Log */
public class LogUtil {
	public static class log {
		public static void e(String tag, String msg) {
			Log.e(tag, msg);
		}
	}
}
