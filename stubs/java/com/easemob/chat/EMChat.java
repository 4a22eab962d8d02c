// Stand-in for the easemob chat SDK's EMChat (outside SDK, not served by any registry).
package com.easemob.chat;

import android.content.Context;

/** 聊天的全局设置; 本地聊天只用 init 给的 Context 发广播 */
public class EMChat {
	private static EMChat instance = new EMChat();
	// 发新消息广播用的应用 Context
	Context context;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	// 以下设置在进程内聊天里没有作用: 没有服务器连接要保持
	public void setAppInited() {
	}

	public void setInitSingleProcess(boolean singleProcess) {
	}

	public void setAutoLogin(boolean autoLogin) {
	}
}
