/*
 * Runs three steps in the background. It uploads the image as multipart to WebRequest.IMG_URL,
 * then reads the user by id to get the new avatar path, then decodes the local file at reduced
 * size. The user and avatar fields carry the results to onPostExecute on the main thread. There
 * the avatar is saved and the page that created the task is called back.
 */
package com.peldavex.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.peldavex.SetDetialUserInfoPage;
import com.peldavex.bean.FormFile;
import com.peldavex.bean.User;
import com.peldavex.chat.UserManager;
import com.peldavex.chat.WebRequest;
import com.peldavex.ui.PersonPage;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ToastUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传新头像。execute(本地图片路径)；路径为 null 时什么也不做。
 * 上传成功后重新读取用户，取得新的 avatar 路径并保存，再把图片交给页面的 modifyIconSuccess。
 * Exactly one of page or personPage is set, depending on the constructor.
 */
public class UploadIconTask extends AsyncTask<String, String, Bitmap> {
	/** 头像图片解码后的最大边长 */
	private static final int ICON_SIZE = 240;

	private SetDetialUserInfoPage page;
	private PersonPage personPage;
	/** 有路径时才上传，也才在失败时提示 */
	private boolean upload = false;
	private User user;
	private String avatar;

	public UploadIconTask(SetDetialUserInfoPage page) {
		this.page = page;
	}

	public UploadIconTask(PersonPage personPage) {
		this.personPage = personPage;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		String path = params.length > 0 ? params[0] : null;
		if (path == null) {
			return null;
		}
		// Set before the user and file checks, so a missing user or file still ends in the failure
		// toast.
		upload = true;
		user = UserManager.getInstance().getCurrentUser();
		File file = new File(path);
		if (user == null || !file.exists()) {
			return null;
		}
		try {
			// 1,上传图片
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", user.getToken());
			map.put("filename", file.getName());
			FormFile formfile = new FormFile(file.getName(), file, "image", "application/octet-stream");
			// The image travels in form field "image", next to the token and file name fields.
			boolean r = SocketHttpRequester.post(WebRequest.IMG_URL + "/user/uploadAvatar", map, formfile);
			if (!r) {
				return null;
			}
			// 2,重新读取用户，取得新的头像路径
			HttpResponse response = new HttpProxy().get("/user/user?id=" + user.userid);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			String rev = EntityUtils.toString(response.getEntity());
			JSONObject jsonObject = new JSONObject(rev);
			// getString throws when avatar is absent; the catch below then turns that into a
			// failed upload.
			avatar = jsonObject.getString("avatar");
			// 3,页面显示的图片
			return decodeIcon(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (!upload) {
			return;
		}
		if (result == null) {
			// page is itself used as the Context; for personPage the activity may already be gone,
			// and then no toast is shown.
			Context context = personPage == null ? page : personPage.getActivity();
			if (context != null) {
				ToastUtil.showToast(context, "头像上传失败");
			}
			return;
		}
		// 保存新头像路径，在主线程上发出登录广播
		user.avatar = avatar;
		UserManager.getInstance().saveUserToDisk(user);
		// Calls back only the caller that was set.
		if (personPage != null)
			personPage.modifyIconSuccess(result);
		else
			page.modifyIconSuccess(result);
		super.onPostExecute(result);
	}

	/**
	 * 按 ICON_SIZE 缩小解码，例如 1920x1080 的照片以 1/4 解码为 480x270。
	 */
	private static Bitmap decodeIcon(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Example: a 1000x800 image halves to 500x400, which passes; the next halving gives
		// 250x200, and 200 is below 240, so the sample size is 2 and the image decodes at 500x400.
		while (options.outWidth / (sampleSize * 2) >= ICON_SIZE
				&& options.outHeight / (sampleSize * 2) >= ICON_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
