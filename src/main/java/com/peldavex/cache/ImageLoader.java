/*
 * Downloads images on a shared pool of three threads and hands each decoded bitmap to the main
 * thread through one static Handler. The view's tag records its latest requested address, so only
 * the newest request for a reused view is applied.
 */
package com.peldavex.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.peldavex.util.HttpProxy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片: 先显示默认图, 后台下载完成后, 若控件仍要显示该地址才设置图片。
 */
public class ImageLoader {
	/**
	 * 加载期间和失败时显示的图片资源, 0 表示不显示。
	 */
	public int default_icon_res;
	private Context context;
	/**
	 * Bound to the main looper, so setImageBitmap always runs on the UI thread, whichever worker
	 * finishes.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * 最多同时下载三张图片。
	 */
	private static final ExecutorService es = Executors.newFixedThreadPool(3);

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// 控件记下当前要显示的地址, 复用的控件换了地址后旧结果不再设置
		imageView.setTag(url);
		if (default_icon_res != 0) {
			imageView.setImageResource(default_icon_res);
		}
		es.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] data = HttpProxy.downloadImage(url);
					// decodeByteArray returns null for data it cannot decode; the view then keeps
					// the default image.
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Example: a recycled row asks for a and then b. When a finishes later,
						// the tag is b, so a's bitmap is dropped.
						if (result != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}
}
