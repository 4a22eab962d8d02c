/*
 * Downloads one image through HttpProxy.downloadImage on a background thread and applies it to the
 * view in onPostExecute on the main thread.
 */
package com.peldavex.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.peldavex.util.HttpProxy;

/**
 * 在后台下载一张图片，下载完在主线程上设给 ImageView。地址为空时不下载，视图保持原样。
 */
public class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
	private ImageView imageView;

	public ImageLoadTask(ImageView imageView) {
		this.imageView = imageView;
	}

	public void load(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// An AsyncTask runs only once, so each image needs a new ImageLoadTask; calling load twice
		// on the same instance throws.
		execute(url);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			byte[] data = HttpProxy.downloadImage(params[0]);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// 下载或解码失败时保持原来的图片
		if (result != null) {
			imageView.setImageBitmap(result);
		}
		super.onPostExecute(result);
	}
}
