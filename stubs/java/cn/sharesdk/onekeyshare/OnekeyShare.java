// Stand-in for ShareSDK's onekeyshare OnekeyShare (outside SDK, not served by any registry; sharing goes to outside services).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/** 一键分享: show 时先让回调修改内容, 再分享到 setPlatform 给的平台并提示 "分享成功"; 没有界面 */
public class OnekeyShare {
	private String title;
	private String text;
	private String url;
	private String platform;
	private ShareContentCustomizeCallback customizeCallback;

	// 通知, 静默, QQ 授权, 对话框模式, 安装与启动地址: 没有界面与外部客户端, 不起作用
	public void setNotification(int icon, String title) {
	}

	public void setSilent(boolean silent) {
	}

	public void setShareFromQQAuthSupport(boolean support) {
	}

	public void setDialogMode() {
	}

	public void setInstallUrl(String installUrl) {
	}

	public void setExecuteUrl(String executeUrl) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void show(Context context) {
		// With no platform set, this stub returns without sharing, whereas OnekeyShare opens its
		// panel for choosing a platform.
		if (platform == null) {
			return;
		}
		Platform plat = ShareSDK.getPlatform(platform);
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle(title);
		params.setText(text);
		params.setUrl(url);
		if (customizeCallback != null) {
			customizeCallback.onShare(plat, params);
		}
		plat.share(params);
		// 一键分享用自己的回调提示结果; 这里的分享总是完成
		Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
	}
}
