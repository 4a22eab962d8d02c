/*
 * Formats the current moment in the default time zone. A new SimpleDateFormat is built for each
 * call because that class cannot be shared across threads.
 */
package com.peldavex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * 当前本地时间, 格式 "yyyy-MM-dd HH:mm:ss"。
	 */
	public static String currentLocalTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
