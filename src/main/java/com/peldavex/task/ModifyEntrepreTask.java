/*
 * Sends one numeric change to the current user's background profile and reports the outcome to
 * EntrepreBgEdit. modifyType picks one of six endpoint prefixes and doInBackground appends the
 * value. For example, type 2 with value 3 requests
 * "/user/modifySupport?token=<token>&bgSupport=3". A progress dialog covers the request, and
 * modifyCallBack receives 0 for success or -1 for failure, plus the type and value.
 */
package com.peldavex.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.perion.EntrepreBgEdit;
import com.peldavex.util.HttpProxy;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModifyEntrepreTask extends AsyncTask<String, String, Integer> {
	private String[] modifyUrl;
	private int type;
	private EntrepreBgEdit personPageEdit;
	private int value;
	private ProgressDialog dialog;
	/**
	 * Field initializers run before the constructor body, so the token is already available when
	 * modifyUrl is built.
	 */
	private User user = UserManager.getInstance().getCurrentUser();

	public ModifyEntrepreTask(EntrepreBgEdit personPageEdit, int modifyType,
			int value) {
		// The index order is the contract for modifyType: 0 motive, 1 spend, 2 support, 3 exp, 4
		// invest wish, 5 invest. A type outside 0 to 5 throws before the try block, so no -1 is
		// returned.
		modifyUrl = new String[] {
				"/user/modifyMotive" + "?token="
						+ user.getToken() + "&bgMotive=",
				"/user/modifySpend" + "?token="
						+ user.getToken() + "&bgSpend=",
				"/user/modifySupport" + "?token="
						+ user.getToken() + "&bgSupport=",
				"/user/modifyExp" + "?token="
						+ user.getToken() + "&bgExp=",
				"/user/modifyInvestWish" + "?token="
						+ user.getToken() + "&bgInvestWish=",
				"/user/modifyInvest" + "?token="
						+ user.getToken() + "&bgInvest=" };
		this.personPageEdit = personPageEdit;
		this.type = modifyType;
		this.value = value;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(personPageEdit);
		dialog.setMessage("正在修改..");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				arg0.dismiss();
				// After a Back-press cancel, AsyncTask runs onCancelled instead of onPostExecute,
				// so modifyCallBack is not called.
				ModifyEntrepreTask.this.cancel(true);
			}
		});
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... param) {
		String URL = modifyUrl[type] + value;
		try {
			HttpResponse response = new HttpProxy().get(URL);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity());
				// The body is parsed only to confirm it is JSON; its fields are not checked, so
				// any 200 response with valid JSON counts as success.
				new JSONObject(rev);
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return -1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		personPageEdit.modifyCallBack(result, type, value);
		super.onPostExecute(result);
	}

}
