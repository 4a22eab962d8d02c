// Stand-in for the easemob chat SDK's EMLog (outside SDK, not served by any registry).
package com.easemob.util;

import android.util.Log;

/** 日志, 转给 android.util.Log */
public class EMLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
