/*
 * Fetches the chat-room list by posting an empty parameter list, and turns each element of the
 * response's "rows" array into a ChatRoom through ChatRoom.jsonToModel. The rooms are kept only in
 * the task's private field, and onPostExecute only calls the superclass.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.ChatRoom;
import com.peldavex.ui.ActivityPage;
import com.peldavex.util.HttpProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取聊天室列表
 * */
public class RoomsLoadTask extends AsyncTask<String, String, Integer> {
	public ActivityPage page;
	/**
	 * Stays null when the request fails, the reply is not 200 or "rows" is empty; otherwise it is
	 * a new list with one ChatRoom per row, in response order.
	 */
	private ArrayList<ChatRoom> data;

	public RoomsLoadTask(ActivityPage page) {
		this.page = page;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String URL = "/event/getChatroomList";
		try {
			// The request carries no form parameters.
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			HttpResponse response = new HttpProxy().post(URL, param);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject r_json = new JSONObject(rev);
				JSONArray array = r_json.getJSONArray("rows");
				int len = array.length();
				if (len > 0) {
					data = new ArrayList<ChatRoom>();
					for (int i = 0; i < len; i++) {
						JSONObject rj = array.getJSONObject(i);
						data.add(ChatRoom.jsonToModel(rj));
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 0 on every normal exit, whether or not rooms were parsed, so the result says nothing
		// about success.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}
}
