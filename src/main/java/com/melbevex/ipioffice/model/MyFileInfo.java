/*
 * Describes one cloud file-list entry: identity, name, size, creator, creation time, a password
 * string and a check flag, plus three mutable fields.
 */
package com.melbevex.ipioffice.model;

/**
 * 文件云文件项（fileLength 为 0 表示文件夹）
 */
public class MyFileInfo {
	private long id;
	private String fileName;
	private long fileLength;
	private long position;
	private String clientFileUrl;
	private String createTime;
	private String createuserName;
	private String filePwd;
	private int uploadStatus;
	private boolean check;

	public long getId() { return id; }
	public String getFileName() { return fileName; }
	public long getFileLength() { return fileLength; }
	public long getPosition() { return position; }
	/**
	 * position, clientFileUrl and uploadStatus are the only fields with setters. The others can
	 * only be read through this class and keep their defaults until filled by other code.
	 */
	public void setPosition(long position) { this.position = position; }
	public String getClientFileUrl() { return clientFileUrl; }
	public void setClientFileUrl(String clientFileUrl) { this.clientFileUrl = clientFileUrl; }
	public String getCreateTime() { return createTime; }
	public String getCreateuserName() { return createuserName; }
	public String getFilePwd() { return filePwd; }
	public int getUploadStatus() { return uploadStatus; }
	public void setUploadStatus(int uploadStatus) { this.uploadStatus = uploadStatus; }
	public boolean isCheck() { return check; }
}
