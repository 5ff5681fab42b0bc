/*
 * Resolves storage folders under an ipioffice directory, on external storage when it is mounted
 * and otherwise in the app files dir; subfolders are created on demand, the main path only
 * computed.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 本地存储目录：有 SD 卡时在 SD 卡的 ipioffice 目录下，否则在应用私有目录下
 */
public class StorageUtil {

	/**
	 * 主目录，以分隔符结尾
	 */
	public static String getMainDir(Context context) {
		File root = hasSdCard() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
		// Ends with a separator, unlike dir(), which returns its subfolder path without one.
		return new File(root, "ipioffice").getAbsolutePath() + File.separator;
	}

	/** 头像 */
	public static String getAvatarDir(Context context) {
		return dir(context, "avatar");
	}

	/** 图片：拍照、保存的图片、原图 */
	public static String getPicDir(Context context) {
		return dir(context, "picture");
	}

	/** 音频 */
	public static String getAudioDir(Context context) {
		return dir(context, "audio");
	}

	/** 文件：收到的文件、小视频及其预览图 */
	public static String getFileDir(Context context) {
		return dir(context, "file");
	}

	/**
	 * 主目录所在存储的可用字节数
	 */
	public static long getAvailableSize(Context context) {
		StatFs stat = new StatFs(getMainDir(context));
		// Cast before multiplying so large volumes do not overflow int: 1,000,000 blocks of 4096
		// bytes is 4,096,000,000, beyond Integer.MAX_VALUE.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String dir(Context context, String name) {
		File dir = new File(getMainDir(context), name);
		// mkdirs also creates a missing main directory; its result is ignored, so the path comes
		// back either way.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
