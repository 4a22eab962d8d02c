/*
 * Receives the loaded chat rooms, which may be null when loading failed.
 */
package com.peldavex.task;

import com.peldavex.bean.ChatRoom;

import java.util.List;

public interface ChatRoomsCallback {
	public void callBack(List<ChatRoom> cr);
}
