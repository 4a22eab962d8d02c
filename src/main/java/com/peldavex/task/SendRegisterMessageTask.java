/*
 * Asks the server in the background to send a registration message for the current user, passing
 * the username as the "id" query value, and only logs the reply entity when the status is 200.
 */
package com.peldavex.task;

import android.os.AsyncTask;
import android.util.Log;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.util.HttpProxy;

import org.apache.http.HttpResponse;

public class SendRegisterMessageTask extends AsyncTask<String, String, Integer> {

	@Override
	protected Integer doInBackground(String... params) {
		User loginUser = UserManager.getInstance().getCurrentUser();
		String URL = "/system/sendRegisterMessage?id="
				+ loginUser.getUsername();
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				Log.d("LOG", response.getEntity().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null on every path, so callers learn nothing about the outcome.
		return null;
	}
}
