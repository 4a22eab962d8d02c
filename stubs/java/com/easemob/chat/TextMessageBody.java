// Stand-in for the easemob chat SDK's TextMessageBody (outside SDK, not served by any registry).
package com.easemob.chat;

/** 文字消息内容 */
public class TextMessageBody extends MessageBody {
	private String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
