/*
 * Loads chat rooms through WebRequest.loadRooms, passing the first four params and a fixed 0, and
 * delivers the room list to a ChatRoomsCallback.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.ChatRoom;
import com.peldavex.chat.WebRequest;

import java.util.List;
import java.util.Map;

public class CahtRoomsLoadTask extends AsyncTask<String, String, Integer> {
	private List<ChatRoom> data;
	public ChatRoomsCallback page;

	public CahtRoomsLoadTask(ChatRoomsCallback page) {
		this.page = page;
	}

	@Override
	protected Integer doInBackground(String... params) {
		try{
			Map<String, Object> result = WebRequest.getInstance().loadRooms(
					params[0], params[1], params[2], params[3],0);
	
			// Assigned before the cursor is unboxed. An exception on the next line still leaves
			// the list for the callback.
			data = (List<ChatRoom>) result.get("roomList");
	
			int cursor = (Integer) result.get("cursor");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		page.callBack(data);
		super.onPostExecute(result);
	}
}
