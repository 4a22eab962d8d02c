// Stand-in for the easemob chat SDK's ImageMessageBody (outside SDK, not served by any registry).
package com.easemob.chat;

/** 图片消息内容: 本地路径, 远程地址, 缩略图地址和下载密钥 */
public class ImageMessageBody extends MessageBody {
	/**
	 * There is no constructor or setter here, so every getter returns null, unlike the SDK's
	 * file-based image body.
	 */
	private String localUrl;
	private String remoteUrl;
	private String thumbnailUrl;
	private String secret;

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getSecret() {
		return secret;
	}
}
