/*
 * Turns a picked-content Uri into a local file path in three steps. A content Uri is first queried
 * for MediaStore's _data column. A file Uri, or one with no scheme, gives its own path. Anything
 * else is streamed into a new file in the cache directory. queryData and copyToCache each catch
 * their own errors and return null, which uriToPath passes on.
 */
package com.peldavex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class URIUtil {

	/**
	 * 把选图返回的 Uri 转成本地文件路径: 先取 MediaStore 的 _data 列, 再取 file: 的路径,
	 * 都没有时把内容复制到缓存目录的文件中。失败时返回 null。
	 */
	public static String uriToPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String data = queryData(context, uri);
			if (data != null) {
				return data;
			}
		}
		// A content Uri with no _data value skips this branch, since its scheme is neither file
		// nor null, and is copied instead.
		if (ContentResolver.SCHEME_FILE.equals(scheme) || scheme == null) {
			return uri.getPath();
		}
		return copyToCache(context, uri);
	}

	private static String queryData(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// Only the first row is read. An empty cursor or a missing column falls through to
			// null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// 提供者没有 _data 列
			e.printStackTrace();
		} finally {
			// Closed in finally, so the cursor is released on every path, including the early
			// return of the value.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			// The timestamp gives each copy its own name. The .jpg suffix is fixed whatever the
			// content is.
			File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes both streams on success and on failure; the stream read from is closed first.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
