// Stand-in for ShareSDK's PlatformActionListener (outside SDK, not served by any registry).
package cn.sharesdk.framework;

import java.util.HashMap;

/** 平台操作的结果 */
public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
