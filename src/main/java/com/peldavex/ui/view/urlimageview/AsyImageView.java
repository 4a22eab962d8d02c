/*
 * Shows the image at a URL by checking a shared in-memory cache keyed by the URL's MD5, then a
 * file with that MD5 name in the app cache directory, and only then starting a network download.
 * ImageDownloader merges requests for the same URL: the first one submits a task to a five-thread
 * pool, and later ones just join that URL's waiting list. The task writes the bytes to the cache
 * file and posts a callback to its Handler, which calls onImageDownloaded on every waiting view. A
 * view still showing that URL calls setImageUrl again, and that call now finds the file on disk.
 */
package com.peldavex.ui.view.urlimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.peldavex.MyApplication;
import com.peldavex.util.HttpProxy;
import com.peldavex.util.ImageCache;
import com.peldavex.util.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 带缓存图片下载ImageView 给imageView喂图
 */
public class AsyImageView extends ImageView {
	/**
	 * Static, so every view shares one downloader and one cache, and a bitmap loaded by one view
	 * is reused by the others.
	 */
	private static final ImageDownloader imageDownloader = new ImageDownloader();
	private static final ImageCache imageCache = new ImageCache();
	/**
	 * The URL this view last asked for; onImageDownloaded compares against it so a view that has
	 * moved to another URL ignores the older result.
	 */
	private String imageUrl;
	private String imageUrlMD5;
	private ImageFilter filter = new ImageFilter() {

		@Override
		public void onLoadSuccess() {
			
		}

		@Override
		public Bitmap filter(Bitmap bitmap) {
			return bitmap;
		}
	};
	/**
	 * -1 means no placeholder, and every setImageResource call here is guarded by this check.
	 */
	private int defaultImage = -1;

	public AsyImageView(Context context) {
		super(context);
	}

	public AsyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getMd5Path() {
		return imageUrlMD5;
	}

	/**
	 * On success this re-runs setImageUrl, which decodes the freshly written cache file and puts
	 * it in the memory cache; on failure it only shows the placeholder.
	 */
	final void onImageDownloaded(String imageUrl, boolean success) {
		if (this.imageUrl != null && this.imageUrl.equals(imageUrl)) {
			if (success) {
				setImageUrl(imageUrl);
			} else {
				if(defaultImage != -1){
					setImageResource(defaultImage);
				}
			}
		}
	}

	public void setImageUrl(String imageUrl) {
		Bitmap bitmap;
		// An empty URL returns before this.imageUrl is updated, so a pending download for the
		// previous URL can still land in this view.
		if(TextUtils.isEmpty(imageUrl)){
			if(defaultImage != -1){
				setImageResource(defaultImage);
			}
			return;
		}
		this.imageUrl = imageUrl;
		// The same MD5 string is the memory-cache key and the disk file name, matching the name
		// the downloader writes to.
		imageUrlMD5 = MD5Util.toMd5(imageUrl.getBytes());
		if ((bitmap = imageCache.getImage(imageUrlMD5)) != null) {
			setImageBitmap(bitmap);
			return;
		}

		/** 如果图片缓存中不存在，则直接在文件磁盘中找寻 **/
		File cacheFile = MyApplication.getAppliction().getCacheDir();
		File imageFile = new File(cacheFile, imageUrlMD5);
		// decodeFile returns null when the file is missing or can't be decoded, and that case
		// falls through to the download.
		bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

		if (bitmap != null) {
			imageCache.putImage(imageUrlMD5, bitmap);
			setImageBitmap(bitmap);
			return;
		}
		// The placeholder stays visible until the download callback replaces it.
		if(defaultImage != -1){
			setImageResource(defaultImage);
		}
		/** 图片缓存中不存在，且文件磁盘中不存在，则直接通过网络下载获取图片 **/
		imageDownloader.downloadImage(imageUrl, this);
	}

	public void setFilter(ImageFilter filter) {
		this.filter = filter;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Every bitmap passes through the filter, cache hits included; after setFilter(null) the
		// bitmap is shown unchanged.
		super.setImageBitmap(filter != null ? filter.filter(bm) : bm);
		
		if(filter != null){
			filter.onLoadSuccess();
		}
	}

	static class ImageDownloader {
		static final Handler handler = new Handler();
		/**
		 * URLs with a download in flight; this list is also the lock that guards imageViewMap.
		 */
		static final List<String> requestList = new ArrayList<String>();
		static final HashMap<String, List<AsyImageView>> imageViewMap = new HashMap<String, List<AsyImageView>>();
		private static final ExecutorService es = Executors.newFixedThreadPool(5);

		public void downloadImage(final String imageUrl, AsyImageView imageView) {
			synchronized (requestList) {
				// A repeated URL only adds the view to the waiting list, so one download serves
				// all of its views.
				if (requestList.contains(imageUrl)) {
					List<AsyImageView> imageViewList;
					imageViewList = imageViewMap.get(imageUrl);
					imageViewList.add(imageView);
					return;
				}

				requestList.add(imageUrl);
				List<AsyImageView> imageViewList = new ArrayList<AsyImageView>();
				imageViewList.add(imageView);
				imageViewMap.put(imageUrl, imageViewList);
			}

			es.submit(new Runnable() {
				@Override
				public void run() {
					boolean isSuccess = false;
					FileOutputStream fos = null;
					try {
						Log.d("", "start img downloaded == " + imageUrl);

						/** 创建文件缓存 **/
						File cacheFile = MyApplication.getAppliction()
								.getCacheDir();
						File imageFile = new File(cacheFile,
								MD5Util.toMd5(imageUrl.getBytes()));
						// Any exception from file creation, the download or the write is caught
						// and leaves isSuccess false.
						imageFile.createNewFile();
						/** 去网络下载图片 **/
						byte[] data = HttpProxy.downloadImage(imageUrl);
						fos = new FileOutputStream(imageFile);
						fos.write(data, 0, data.length);
						fos.flush();

						isSuccess = true;
						Log.d("", "img downloaded == " + data.length + " "
								+ imageUrl);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// Copied to a final local so the posted Runnable can read it; the callbacks
					// then run on the Handler's looper thread, which created it when the class was
					// loaded.
					final boolean success = isSuccess;
					/**
					 * 通知绘制UI
					 */
					handler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (requestList) {
								// iterate over a copy: onImageDownloaded may add views to this list
								List<AsyImageView> imageViewList;
								imageViewList = new ArrayList<AsyImageView>(imageViewMap.get(imageUrl));
								for (AsyImageView imageView : imageViewList) {
									imageView.onImageDownloaded(imageUrl,
											success);
								}
								// The download is over: a later request for this URL starts a new one.
								requestList.remove(imageUrl);
								imageViewMap.remove(imageUrl);
							}
						}
					});
				}
			});
		}
	}

	public int getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(int defaultImage) {
		this.defaultImage = defaultImage;
	}

	public interface ImageFilter {
		public Bitmap filter(Bitmap bitmap);
		public void onLoadSuccess();
	}

}
