/*
 * Handles files in a "wetou" folder at the root of external storage: one method creates that
 * folder, and another saves a bitmap into it as a JPEG.
 */
package com.peldavex.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class FileUtil {

	public static void createAppCacheDir() {
		File file = new File(getRootPath());
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static String getRootPath() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ "wetou" + File.separator;
	}

	public static String saveBitmapToFile(Bitmap bitmap) {
		// The name is the current time in milliseconds, so the folder from createAppCacheDir must
		// already exist or opening the stream fails.
		File file = new File(getRootPath() + new Date().getTime() +".jpg");
		// 0,保存bitmap
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);

			// The path is returned after compress, while flush and close still run in finally;
			// null comes back only when the stream can't be opened.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
