// Stand-in for the easemob chat SDK's VoiceMessageBody (outside SDK, not served by any registry).
package com.easemob.chat;

/** 语音消息内容 */
public class VoiceMessageBody extends MessageBody {
}
