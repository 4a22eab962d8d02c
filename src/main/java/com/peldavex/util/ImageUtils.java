/*
 * Bitmap and file-path helpers for chat images and avatars. toRoundCorner masks an avatar with a
 * frame bitmap. getImagePath and getThumbnailImagePath map a remote address to a file in one cache
 * directory, named by MD5Util's hash; that directory is created on demand by each call.
 */
package com.peldavex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.peldavex.MyApplication;

import java.io.File;

public class ImageUtils {

	/**
	 * 按边框裁剪头像: src 缩放到边框大小, 只保留边框不透明的部分。
	 * src 或 frame 为 null 时原样返回 src。
	 */
	public static Bitmap toRoundCorner(Context context, Bitmap src, Bitmap frame) {
		if (src == null || frame == null) {
			return src;
		}
		int w = frame.getWidth();
		int h = frame.getHeight();
		// The output takes the frame's size, not the source's. ARGB_8888 keeps the alpha channel
		// that the mask depends on.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// 先画边框作为遮罩, 再以 SRC_IN 画头像
		canvas.drawBitmap(frame, 0, 0, paint);
		// With SRC_IN, each avatar pixel keeps only the alpha already drawn at that spot, so
		// transparent parts of the frame stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rectangle draws the whole avatar, stretched to w x h whatever its aspect
		// ratio.
		canvas.drawBitmap(src, null, new Rect(0, 0, w, h), paint);
		return output;
	}

	/**
	 * 聊天大图在本地缓存目录中的路径, 文件名为地址的 MD5。
	 */
	public static String getImagePath(String remoteUrl) {
		// The same address always maps to the same file name, so a later lookup finds the earlier
		// download.
		return new File(getImageDir(), MD5Util.toMd5(String.valueOf(remoteUrl)
				.getBytes())).getAbsolutePath();
	}

	/**
	 * 聊天缩略图在本地缓存目录中的路径, 参数为 null 时也返回一个路径。
	 */
	public static String getThumbnailImagePath(String thumbRemoteUrl) {
		// The th prefix keeps a thumbnail apart from the full image of the same address. A null
		// address hashes the text null, so all null inputs share one path.
		return new File(getImageDir(), "th" + MD5Util.toMd5(String.valueOf(thumbRemoteUrl)
				.getBytes())).getAbsolutePath();
	}

	/**
	 * 应用缓存目录下的 chat/image 目录, 不存在时创建。
	 */
	private static File getImageDir() {
		File dir = new File(MyApplication.getAppliction().getCacheDir(), "chat" + File.separator + "image");
		// Runs on every lookup, so the directory is created again if the cache was cleared.
		dir.mkdirs();
		return dir;
	}
}
