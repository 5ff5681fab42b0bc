/*
 * A selectable list entry for a file or directory, sortable with directories first and then by
 * name.
 */
package com.melbevex.ipioffice.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 待发送文件（文件、图片选择列表项）；排序时目录在前，再按文件名
 */
public class FileInfoForSend implements Serializable, Comparable<FileInfoForSend> {
	private static final long serialVersionUID = 1L;
	public String fileName;
	public String filePath;
	public long fileSize;
	public String fileDate;
	/**
	 * Marked transient, so the icon is not serialized and is null after deserialization.
	 */
	public transient Drawable fileLogo;
	public int fileType;
	public boolean isDir;
	public boolean isSelected;
	public int position;

	@Override
	public int compareTo(FileInfoForSend another) {
		if (isDir != another.isDir) {
			return isDir ? -1 : 1;
		}
		// fileName must be non-null on both sides; the comparison ignores case, so "a.txt" sorts
		// before "B.txt".
		return fileName.compareToIgnoreCase(another.fileName);
	}
}
