/*
 * Classifies file names by extension into numeric type codes, maps those codes to system icons and
 * MIME types, and helps with files on disk: unique names in a folder, folder creation and Base64
 * encoding of content.
 */
package com.melbevex.ipioffice.util;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.melbevex.ipioffice.constant.DefaultResources.FileExtensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件类型、图标、文件名与目录
 */
public class FileTypeUtil {

	public static final int TYPE_OTHER = 0;
	public static final int TYPE_DOCUMENT = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_ARCHIVE = 4;
	public static final int TYPE_IMAGE = 9;

	public static void createDir(String path) {
		new File(path).mkdirs();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 按扩展名判断文件类型，9 为图片
	 */
	public static int getFileType(String name) {
		// A null name is treated as empty; image extensions are tested first, so a name matching
		// two lists gets the earlier type.
		String lower = name == null ? "" : name.toLowerCase();
		if (endsWith(lower, FileExtensions.imageExtensions)) {
			return TYPE_IMAGE;
		}
		if (endsWith(lower, FileExtensions.audioExtensions)) {
			return TYPE_AUDIO;
		}
		if (endsWith(lower, FileExtensions.videoExtensions)) {
			return TYPE_VIDEO;
		}
		if (endsWith(lower, FileExtensions.documentExtensions)) {
			return TYPE_DOCUMENT;
		}
		return endsWith(lower, FileExtensions.archiveExtensions) ? TYPE_ARCHIVE : TYPE_OTHER;
	}

	/**
	 * 文件类型图标（系统图标）的资源 id
	 */
	public static int getFileIcon(String name) {
		switch (getFileType(name)) {
		case TYPE_IMAGE:
			return android.R.drawable.ic_menu_gallery;
		case TYPE_AUDIO:
			return android.R.drawable.ic_lock_silent_mode_off;
		case TYPE_VIDEO:
			return android.R.drawable.ic_media_play;
		case TYPE_DOCUMENT:
			return android.R.drawable.ic_menu_edit;
		case TYPE_ARCHIVE:
			return android.R.drawable.ic_menu_save;
		default:
			return android.R.drawable.ic_menu_agenda;
		}
	}

	public static String getMimeType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type == null ? "*/*" : type;
	}

	/**
	 * dir 中不重名的文件名：name 不存在时直接用，否则依次试 "原名(start).扩展名"、"原名(start+1).扩展名"…
	 */
	public static String generateFileName(String dir, String name, int start, String orig) {
		if (!new File(dir, name).exists()) {
			return name;
		}
		int dot = orig.lastIndexOf('.');
		// Example: with a.txt and a(1).txt in dir and start 1, the calls try a.txt, then a(1).txt,
		// and return a(2).txt; a leading dot as in .bashrc counts as no extension.
		String next = dot > 0 ? orig.substring(0, dot) + "(" + start + ")" + orig.substring(dot) : orig + "(" + start + ")";
		return generateFileName(dir, next, start + 1, orig);
	}

	/**
	 * 路径中的文件名部分
	 */
	public static String getBaseName(String path) {
		return path == null ? null : new File(path).getName();
	}

	public static String encodeFileBase64(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			// Reads until the buffer is full or read returns -1, and encodes only the bytes
			// actually read, without line breaks.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return Base64.encodeToString(data, 0, read, Base64.NO_WRAP);
		} finally {
			in.close();
		}
	}

	/**
	 * This is a plain suffix test on the lowercased name, so extensions must be listed in lower
	 * case to match.
	 */
	private static boolean endsWith(String name, String[] extensions) {
		for (String ext : extensions) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
}
