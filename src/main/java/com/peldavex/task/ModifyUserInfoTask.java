/*
 * Changes the current user's role (type 0) or requirement (type 1) on the server and reports back
 * to PersionInfoEdit. The int value is appended to the chosen prefix, so type 1 with value 4
 * requests "/user/modifyRequirement?token=<token>&requirement=4". A progress dialog is shown while
 * the GET runs. modifyCallBack gets 0 when the server answers 200 with parsable JSON and -1
 * otherwise.
 */
package com.peldavex.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.ui.perion.PersionInfoEdit;
import com.peldavex.util.HttpProxy;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModifyUserInfoTask extends AsyncTask<String, String, Integer> {
	private String[] modifyUrl;
	private int type;
	private PersionInfoEdit personPageEdit;
	private int value;
	private ProgressDialog dialog;
	private User user = UserManager.getInstance().getCurrentUser();

	public ModifyUserInfoTask(PersionInfoEdit personPageEdit, int modifyType,
			int value) {
		modifyUrl = new String[] {
				"/user/modifyRole" + "?token="
						+ user.getToken() + "&role=",
				"/user/modifyRequirement" + "?token="
						+ user.getToken() + "&requirement="};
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
				// Once cancelled, the task skips onPostExecute, so the editor gets no
				// modifyCallBack.
				ModifyUserInfoTask.this.cancel(true);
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
				// The body is parsed only to reject a non-JSON body; none of the response's fields
				// are read.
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
