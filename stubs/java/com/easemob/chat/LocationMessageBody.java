// Stand-in for the easemob chat SDK's LocationMessageBody (outside SDK, not served by any registry).
package com.easemob.chat;

/** 位置消息内容 */
public class LocationMessageBody extends MessageBody {
}
