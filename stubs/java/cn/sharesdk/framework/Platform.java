// Stand-in for ShareSDK's Platform (outside SDK, not served by any registry; sharing goes to outside services).
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

/** 一个分享平台; 分享不发往外部服务, 只向监听者报告完成 */
public class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_FOLLOWING_USER = 3;
	public static final int ACTION_SENDING_DIRECT_MESSAGE = 4;
	public static final int ACTION_TIMELINE = 5;
	public static final int ACTION_USER_INFOR = 6;
	public static final int ACTION_SHARE = 7;

	private String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** 报告一次结果: onComplete(this, ACTION_SHARE, 空结果) */
	public void share(ShareParams params) {
		// params is ignored and only onComplete is ever called, at once on the calling thread,
		// whereas ShareSDK's share sends the content out and may report onError or onCancel.
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	/** 分享的内容 */
	public static class ShareParams {
		private String title;
		private String text;
		private int shareType;
		private String url;
		private Bitmap imageData;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}
	}
}
