/*
 * Toggles whether the user has saved a topic. The GET carries the token and the model's id, and
 * the server's "type" tells which way the toggle went. On success onPostExecute updates the shared
 * TopicModel's saved flag and count, shows a toast and calls page.storeSuccess. On failure the
 * toast is chosen from the model's current saved flag.
 */
package com.peldavex.task;

import android.os.AsyncTask;

import com.peldavex.bean.TopicModel;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.TopicDetialPage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 收藏话题通知
 * */
public class StoreTopicTask extends AsyncTask<String, String, Integer> {

	public TopicDetialPage page;
	/**
	 * Shared with the page and changed on the main thread in onPostExecute.
	 */
	TopicModel model;
	int errorcode;
	int type;

	public StoreTopicTask(TopicDetialPage page, TopicModel model) {
		this.page = page;
		this.model = model;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String URL = "/topic/saveTopic?token="
				+ UserManager.getInstance().getCurrentUser().getToken()
				+ "&topicId=" + model.id;
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(rev);
				int status = obj.getInt("status");
				errorcode = obj.getInt("errorcode");
				// optInt gives 0 when "type" is absent, and onPostExecute treats 0 as an unsave.
				type = obj.optInt("type");
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 1) {
			// type 1 means the topic is now saved, so saveNumber 4 becomes 5; any other type sets
			// saved to false and 4 becomes 3.
			if (type == 1) {
				model.saved = true;
				ToastUtil.showToast(page, "收藏成功");
				model.saveNumber++;
			} else {
				model.saved = false;
				model.saveNumber--;
				ToastUtil.showToast(page, "取消收藏成功");
			}
			page.storeSuccess();
		} else {
			// saved is untouched on failure, so it still shows the state the user tried to change.
			if (model.saved) {
				ToastUtil.showToast(page, "取消收藏失败");
			} else {
				ToastUtil.showToast(page, "收藏失败");
			}
		}
		super.onPostExecute(result);
	}
}
