/*
 * The arguments come in untyped and are kept in fields so that onPostExecute and the click
 * listener can use them later. doInBackground tries three sources in order. It saves the
 * thumbnail, and for a download also the original, so a later run for the same message stops at an
 * earlier step. onPostExecute caches and shows the bitmap, then sets a click that opens
 * ShowBigImage and may send a read receipt.
 */
package com.peldavex.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.peldavex.ui.ShowBigImage;
import com.peldavex.ui.view.photoview.ImageCache;
import com.peldavex.util.HttpProxy;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 聊天图片消息的缩略图。execute(缩略图路径, 原图本地路径, 原图远程地址或 null, 聊天类型,
 * ImageView, Activity, 消息)。依次：读缩略图文件；没有时由本地原图生成；再没有时下载原图
 * （远程地址是 http 地址时），存到原图本地路径后生成。得到的缩略图放进 ImageCache、设给视图，
 * 点击打开 ShowBigImage。什么都没得到时视图保持占位图。
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
	/** 缩略图的最大边长 */
	private static final int THUMB_SIZE = 120;

	private String thumbnailPath;
	private String localFullSizePath;
	private String remotePath;
	private EMMessage.ChatType chatType;
	private ImageView iv;
	private Activity activity;
	private EMMessage message;

	@Override
	protected Bitmap doInBackground(Object... args) {
		// Each cast assumes the argument order given in the class comment.
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		remotePath = (String) args[2];
		chatType = (EMMessage.ChatType) args[3];
		iv = (ImageView) args[4];
		activity = (Activity) args[5];
		message = (EMMessage) args[6];

		try {
			// 1,缩略图文件已有
			if (thumbnailPath != null && new File(thumbnailPath).exists()) {
				// A stored thumbnail is decoded with the same sampling; one already near
				// THUMB_SIZE decodes at 1/1.
				return decodeScaled(thumbnailPath);
			}
			// 2,由本地原图生成缩略图
			if (localFullSizePath != null && new File(localFullSizePath).exists()) {
				Bitmap bitmap = decodeScaled(localFullSizePath);
				saveThumbnail(bitmap);
				return bitmap;
			}
			// 3,下载原图，存到本地后生成缩略图
			if (remotePath != null && remotePath.startsWith("http")) {
				byte[] data = HttpProxy.downloadImage(remotePath);
				// The original is written only when a local path was given; otherwise only the
				// thumbnail is kept.
				if (localFullSizePath != null) {
					File file = new File(localFullSizePath);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(data, 0, data.length);
						fos.flush();
					} finally {
						fos.close();
					}
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so the sample size is known before any
				// pixels are allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = sampleSize(options);
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				// Saving the thumbnail makes the next run for this message stop at step 1.
				saveThumbnail(bitmap);
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// On null no listener is set, so the placeholder stays and is not clickable.
		if (bitmap == null) {
			return;
		}
		if (thumbnailPath != null) {
			// The cache is keyed by the thumbnail path; nothing is cached when that path is null.
			ImageCache.getInstance().put(thumbnailPath, bitmap);
		}
		iv.setImageBitmap(bitmap);
		iv.setClickable(true);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ShowBigImage.class);
				// The check runs at click time, so an original saved by step 3 is opened from the
				// local file.
				if (localFullSizePath != null && new File(localFullSizePath).exists()) {
					Uri uri = Uri.fromFile(new File(localFullSizePath));
					intent.putExtra("uri", uri);
				} else {
					// 本地还没有原图，ShowBigImage 先从服务器下载
					intent.putExtra("secret", ((ImageMessageBody) message.getBody()).getSecret());
					intent.putExtra("remotepath", remotePath);
				}
				// A read receipt is sent once, and only for received, unacked, non-group
				// messages. If the ack throws, isAcked stays false and the next click retries.
				if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked
						&& chatType != EMMessage.ChatType.GroupChat) {
					try {
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						// 不重复发已读回执
						message.isAcked = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * 按 THUMB_SIZE 缩小解码，例如 960x640 的图以 1/4 解码为 240x160。
	 */
	private static Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int sampleSize(BitmapFactory.Options options) {
		int sampleSize = 1;
		// The sample size doubles while both halved sides stay at least THUMB_SIZE, so the shorter
		// side decides. Example: 300x200 halves to 150x100, and 100 is below 120, so the size
		// stays 1.
		while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE
				&& options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/** 把生成的缩略图存到缩略图路径，下次直接读 */
	private void saveThumbnail(Bitmap bitmap) {
		if (bitmap == null || thumbnailPath == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			File file = new File(thumbnailPath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(file);
			// The thumbnail is always written as JPEG at quality 100, whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
