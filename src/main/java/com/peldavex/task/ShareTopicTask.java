/*
 * Sends a share notice for a topic in the background and shows a failure toast on the page when it
 * does not succeed. The GET path carries the current user's token and the topic id from the first
 * parameter. The JSON "status" is returned, and onPostExecute counts only 1 as success.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.chat.UserManager;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ShareTopicTask extends AsyncTask<String, String, Integer> {

	public TopicDetialPage page;
	int errorcode;

	public ShareTopicTask(TopicDetialPage page) {
		this.page = page;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// The path is built before the try block, so a missing params[0] or current user throws
		// here and is not caught.
		String URL = "/topic/shareTopic?token="
				+ UserManager.getInstance().getCurrentUser().getToken()
				+ "&topicId=" + params[0];
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				int status = obj.getInt("status");
				errorcode = obj.getInt("errorcode");
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 for a non-200 reply and for any exception while reading or parsing.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result != 1) {
			ToastUtil.showToast(page, "评论失败");
		}
		super.onPostExecute(result);
	}
}
