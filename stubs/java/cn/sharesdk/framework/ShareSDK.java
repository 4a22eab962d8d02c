// Stand-in for ShareSDK's ShareSDK entry class (outside SDK, not served by any registry).
package cn.sharesdk.framework;

/** 按名称取分享平台 */
public class ShareSDK {
	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
