/*
 * Screen for creating a new circle, or for editing and deleting an existing one when a Group
 * arrives in the intent extra "group". Each action checks the name, shows a progress dialog and
 * starts a background thread that sends the request. That request is a multipart upload when an
 * icon image was picked, or a plain GET otherwise. The threads report back only through the
 * handler field with a message code, and the handler shows the toast, sets the activity result and
 * finishes. The group field, set once in onCreate, decides both the UI mode and which endpoint is
 * called.
 */
package com.peldavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavex.MyApplication;
import com.peldavex.R;
import com.peldavex.bean.FormFile;
import com.peldavex.bean.Group;
import com.peldavex.chat.UserManager;
import com.peldavex.task.SocketHttpRequester;
import com.peldavex.ui.view.urlimageview.AsyImageView;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ProgressDialogUtil;
import com.peldavex.util.ToastUtil;
import com.peldavex.util.URIUtil;
import com.zxing.view.ActionSheetDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CreateCirclePage  extends Activity {

	private EditText name;
	private EditText summary;
	private Group group;
	private AsyImageView icon;
	/**
	 * Local path of the icon picked from the gallery. It stays null until a pick succeeds, and
	 * whether it is null decides between upload and plain GET in toCreate and toModify.
	 */
	private String imageFilePath;

	/**
	 * Created while the activity is constructed on the main thread, so it runs there and may touch
	 * views; the worker threads post to it. Codes: 0 means create or modify succeeded, -1 means
	 * they failed, 2 means delete succeeded and -2 means delete failed. Every code first dismisses
	 * the progress dialog.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			ProgressDialogUtil.dismiss();
			if (msg.what == 0) {
				if (group != null) {
					ToastUtil.showToast(getBaseContext(), "修改成功");
				} else {
					// Only a newly created circle sets the shared refresh flag; an edit does not.
					MyApplication.CirclePageNeedRefresh = true;
					ToastUtil.showToast(getBaseContext(), "创建成功");
				}
				// Callers get 100 after a successful create or modify, and 1 with the removed
				// group's id under "group_id" after a delete.
				setResult(100);
				finish();
			} else if (msg.what == -1) {
				if (group != null) {
					ToastUtil.showToast(getBaseContext(), "修改失败");
				} else {
					ToastUtil.showToast(getBaseContext(), "创建失败");
				}

			}else if(msg.what==2){
				ToastUtil.showToast(getBaseContext(), "删除成功");
				MyApplication.CirclePageNeedRefresh = true;
				Intent i= new Intent();
				i.putExtra("group_id",group.id);
				setResult(1,i);
				finish();
				
			}else if(msg.what==-2){
				ToastUtil.showToast(getBaseContext(), "删除失败");
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_circle);
		this.group = (Group) getIntent().getSerializableExtra("group");
		this.name = (EditText) findViewById(R.id.name);
		this.summary = (EditText) findViewById(R.id.summary);
		this.icon = (AsyImageView) findViewById(R.id.icon);
		// Tapping the icon opens any app that can return an image; the answer comes back in
		// onActivityResult under request code 1.
		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		});
		if (this.group != null) {
			((TextView) findViewById(R.id.title_text)).setText("修改圈子");
			((Button) findViewById(R.id.create)).setText("确认修改");
			this.name.setText(group.name);
			this.summary.setText(group.brief);
			this.icon.setDefaultImage(R.drawable.logo_circle_list);
			this.icon.setImageUrl((group.logo));
		}

		// In edit mode the single create button is hidden and the for_modify group is shown
		// instead.
		if (group != null) {
			findViewById(R.id.create).setVisibility(View.GONE);
			findViewById(R.id.for_modify).setVisibility(View.VISIBLE);

		} else {
			findViewById(R.id.create).setVisibility(View.VISIBLE);
			findViewById(R.id.for_modify).setVisibility(View.GONE);
		}
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked because the icon pick is the only request this screen
		// starts. A cancelled pick leaves the earlier path and preview unchanged.
		if (data != null && resultCode == RESULT_OK) {
			imageFilePath = URIUtil
					.uriToPath(CreateCirclePage.this, data.getData());
			icon.setImageURI(data.getData());
		}

	}

	public void create(View v) {
		String nameStr = name.getText().toString().trim();
		// An empty or whitespace-only name stops here with a toast. An empty summary is allowed
		// and is sent as an empty string.
		if (TextUtils.isEmpty(nameStr)) {
			ToastUtil.showToast(this, "圈子名称不能为空");
			return;
		}
		String summaryStr = summary.getText().toString().trim();
		// Reads the current user's token on the main thread; the worker thread captures it as a
		// final parameter.
		String token = UserManager.getInstance().getCurrentUser().getToken();
		ProgressDialogUtil.showProgress(this, "正在创建圈子...");
		toCreate(token, nameStr, summaryStr);
	}

	public void modify(View v) {
		String nameStr = name.getText().toString().trim();
		if (TextUtils.isEmpty(nameStr)) {
			ToastUtil.showToast(this, "圈子名称不能为空");
			return;
		}
		String summaryStr = summary.getText().toString().trim();
		String token = UserManager.getInstance().getCurrentUser().getToken();
		ProgressDialogUtil.showProgress(this, "正在修改圈子...");
		toModify(token, nameStr, summaryStr);
	}

	public void delete(View v) {
		new ActionSheetDialog(this).builder()
		.setCancelable(true)
		.setCanceledOnTouchOutside(true)
		.addSheetItems(new String[] {  "确定删除" }, ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {
							// Deletion starts only after the single sheet item is tapped, so
							// cancelling the sheet sends nothing.
							@Override
							public void onClick(int which) {
								String token = UserManager.getInstance().getCurrentUser().getToken();
								toDelete(token) ;
								ProgressDialogUtil.showProgress(CreateCirclePage.this, "正在修改圈子...");
							}
						}).show();

	

	}

	private void toCreate(final String token, final String name,
			final String brief) {
		new Thread() {
			public void run() {
				String URL = "/group/createGroup";
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", token);
					params.put("name", name);
					params.put("brief", brief);
					// With an image, the fields go as form parameters plus the file part "image"
					// to the image host, and success is just the boolean from SocketHttpRequester.
					// Without one, the fields go in the query string with name and brief encoded,
					// and success needs HTTP 200 plus a JSON body whose "status" is 1.
					if (imageFilePath != null) {
						File f = new File(imageFilePath);
						if (f.exists()) {
							params.put("filename", f.getName());
							FormFile formfile = new FormFile(f.getName(), f,
									"image", "application/octet-stream");
							boolean r = SocketHttpRequester
									.post(com.peldavex.chat.WebRequest.IMG_URL + URL, params,
											formfile);
							if (r) {
								handler.sendEmptyMessage(0);
								return;
							}
						}
					} else {
						HttpProxy proxy = new HttpProxy();
						org.apache.http.HttpResponse response = proxy
								.get(URL + "?token=" + token + "&name=" + HttpProxy.encode(name)
										+ "&brief=" + HttpProxy.encode(brief) + "&image=");

						StatusLine sl = response.getStatusLine();
						int code = sl.getStatusCode();
						if (code == 200) {
							String rev = EntityUtils
									.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							int status = jsonObject.getInt("status");
							if (status == 1) {
								handler.sendEmptyMessage(0);
								return;
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
					return;
				}
				// Every path that did not return on success ends here or in the catch, so each
				// request sends exactly one message and the dialog is always dismissed.
				handler.sendEmptyMessage(-1);
			}
		}.start();
	}

	private void toModify(final String token, final String name,
			final String brief) {
		new Thread() {
			public void run() {
				String URL = "/group/modifyGroup";
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", token);
					// Relies on group being set, which is edit mode; its id tells the server which
					// circle to change.
					params.put("groupId", String.valueOf(group.id));
					params.put("name", name);
					params.put("brief", brief);
					if (imageFilePath != null) {
						File f = new File(imageFilePath);
						if (f.exists()) {
							params.put("filename", f.getName());
							FormFile formfile = new FormFile(f.getName(), f,
									"image", "application/octet-stream");
							boolean r = SocketHttpRequester
									.post(com.peldavex.chat.WebRequest.IMG_URL + URL, params,
											formfile);
							if (r) {
								handler.sendEmptyMessage(0);
								return;
							}
						}
					} else {
						HttpProxy proxy = new HttpProxy();
						org.apache.http.HttpResponse response = proxy.get(URL
								+ "?token=" + token + "&groupId=" + group.id
								+ "&name=" + HttpProxy.encode(name) + "&brief=" + HttpProxy.encode(brief)
								+ "&image=");

						StatusLine sl = response.getStatusLine();
						int code = sl.getStatusCode();
						if (code == 200) {
							String rev = EntityUtils
									.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							int status = jsonObject.getInt("status");
							if (status == 1) {
								handler.sendEmptyMessage(0);
								return;
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
					return;
				}
				handler.sendEmptyMessage(-1);
			}
		}.start();
	}
	
	
	private void toDelete(final String token){
		new Thread() {
			public void run() {
				// Success needs HTTP 200 and JSON status 1, and it is reported as code 2 so the
				// handler can hand the group id back to the caller.
				String URL = "/group/quitGroup?token="+token+"&groupId="+group.id  ;
				try {
						HttpProxy proxy = new HttpProxy();
						org.apache.http.HttpResponse response = proxy.get(URL );
						StatusLine sl = response.getStatusLine();
						int code = sl.getStatusCode();
						if (code == 200) {
							String rev = EntityUtils
									.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(rev);
							int status = jsonObject.getInt("status");
							if (status == 1) {
								handler.sendEmptyMessage(2);
								return;
							}
						}

					 
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
					return;
				}
				handler.sendEmptyMessage(-2);
			}
		}.start() ; 
	}
}
