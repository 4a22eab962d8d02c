// Stand-in for the easemob chat SDK's EMMessage (outside SDK, not served by any registry).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** 一条聊天消息: 类型, 内容, 收发双方, 时间和扩展属性 */
public class EMMessage {
	/**
	 * 此桩只有这四种消息类型; 环信 SDK 的 Type 还有 VIDEO, FILE 和 CMD.
	 */
	public enum Type {
		TXT, IMAGE, LOCATION, VOICE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public Direct direct;
	public Status status;
	public boolean isAcked;
	Type type;
	MessageBody body;
	long msgTime;
	String from;
	String to;
	String msgId;
	ChatType chatType = ChatType.Chat;
	Map<String, Object> attributes = new HashMap<String, Object>();

	private EMMessage() {
	}

	/** 新建一条待发送的消息 */
	public static EMMessage createSendMessage(Type type) {
		EMMessage msg = new EMMessage();
		msg.type = type;
		msg.direct = Direct.SEND;
		msg.status = Status.CREATE;
		msg.msgId = UUID.randomUUID().toString();
		msg.msgTime = System.currentTimeMillis();
		return msg;
	}

	/** 接收方收到的副本: 同一 id, 方向为 RECEIVE */
	EMMessage receivedCopy() {
		EMMessage copy = new EMMessage();
		copy.type = type;
		copy.body = body;
		copy.direct = Direct.RECEIVE;
		copy.status = Status.SUCCESS;
		copy.msgTime = msgTime;
		copy.from = from;
		copy.to = to;
		copy.msgId = msgId;
		copy.chatType = chatType;
		copy.attributes = new HashMap<String, Object>(attributes);
		return copy;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	// 接收方: 单聊是对方用户名, 群聊是群组id
	public void setReceipt(String to) {
		this.to = to;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	/**
	 * 此桩只有字符串和整数两种 setAttribute; 环信 SDK 还能设 boolean 属性.
	 */
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void setAttribute(String key, int value) {
		attributes.put(key, value);
	}

	public Type getType() {
		return type;
	}

	public MessageBody getBody() {
		return body;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMsgId() {
		return msgId;
	}

	public ChatType getChatType() {
		return chatType;
	}

	/** 没有这个字符串属性时抛出 EaseMobException */
	public String getStringAttribute(String key) throws EaseMobException {
		Object value = attributes.get(key);
		if (!(value instanceof String)) {
			throw new EaseMobException("没有字符串属性: " + key);
		}
		return (String) value;
	}

	/** 没有这个整数属性时返回默认值 */
	public int getIntAttribute(String key, int defaultValue) {
		Object value = attributes.get(key);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}
}
