/*
 * A serializable read view of one dynamic row, with getters only. The FileInfo list starts empty,
 * never null, and the getter returns the field itself, so callers can fill it.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 文件云动态（T_FILE_DYNAMIC 一行及其文件 T_FILE_INFO）
 */
public class FileDynamicInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int type;
	private String time;
	private int count;
	private String uploadDir;
	private int operationType;
	private ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();

	public int getType() { return type; }
	public String getTime() { return time; }
	public int getCount() { return count; }
	public String getUploadDir() { return uploadDir; }
	public int getOperationType() { return operationType; }
	public ArrayList<FileInfo> getFileInfoList() { return fileInfoList; }
}
