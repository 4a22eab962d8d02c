// Stand-in for the easemob chat SDK's MessageBody (outside SDK, not served by any registry).
package com.easemob.chat;

/** 消息内容的基类 */
public abstract class MessageBody {
}
