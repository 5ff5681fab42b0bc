/*
 * Singleton that lays out per-conversation cache folders under the app's main directory, removes
 * them recursively, and reads or writes whole files, logging and swallowing I/O errors.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 会话缓存目录（语音、图片）、网页缓存目录和文件读写
 */
public class CacheDirUtil {

	private static final CacheDirUtil instance = new CacheDirUtil();

	public static CacheDirUtil getInstance() {
		return instance;
	}

	/**
	 * 会话的缓存子目录（sub 为 "sound" 或 "picture"），不存在时创建
	 */
	public String getDir(Context context, String conversationId, String sub) {
		File dir = new File(conversationRoot(context, conversationId), sub);
		// mkdirs also creates the conversation root; an existing folder is left as it is.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 网页（WebView）数据库和应用缓存的目录
	 */
	public String getCachePath(Context context) {
		return new File(context.getCacheDir(), "web").getAbsolutePath();
	}

	/**
	 * 删除一个会话的全部缓存
	 */
	public void deleteConversationCache(Context context, String conversationId) {
		delete(conversationRoot(context, conversationId));
	}

	/**
	 * 删除文件或整个目录
	 */
	public void delete(File file) {
		// Children are removed first because File.delete fails on a non-empty directory; listFiles
		// returns null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * 读出整个文件，失败返回 null
	 */
	public byte[] readBytes(String path) {
		try {
			File file = new File(path);
			InputStream in = new FileInputStream(file);
			try {
				// The buffer is sized from the file length; the loop stops when it is full or read
				// returns -1 at end of file.
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				int n;
				while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
					read += n;
				}
				return data;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtil.e("CacheDirUtil", "读取文件失败: " + path + " " + e);
			return null;
		}
	}

	/**
	 * 写入文件（覆盖），所在目录不存在时创建
	 */
	public void saveFile(byte[] data, String path) {
		try {
			File file = new File(path);
			// Parent folders are created first so the FileOutputStream can open; an existing file
			// is overwritten.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LogUtil.e("CacheDirUtil", "写入文件失败: " + path + " " + e);
		}
	}

	private File conversationRoot(Context context, String conversationId) {
		// The main dir string and "chat" are joined with no separator added, and the conversation
		// id is the folder name.
		return new File(StorageUtil.getMainDir(context) + "chat", conversationId);
	}
}
