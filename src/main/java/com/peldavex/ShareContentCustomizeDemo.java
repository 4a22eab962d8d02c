/*
 * Implements the OnekeyShare customize callback with an empty onShare, so share parameters reach
 * each platform unchanged.
 */
package com.peldavex;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/** 演示自定义回调Demo **/
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}
}
