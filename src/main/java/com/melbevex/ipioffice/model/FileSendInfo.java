/*
 * A mutable transfer record with public fields. position holds the bytes already transferred and
 * is the starting count when a transfer resumes.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * 聊天文件传输记录（T_FileSendInfo）。chat_id 为会话 uid，msg_chat_id 为消息所在行 id
 */
public class FileSendInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public long _id;
	public long sourceId;
	public long senderId;
	public long recipientId;
	public long fileLength;
	public long position;
	public String fileName;
	public String filePath;
	public String realFileName;
	public String previewName;
	/** 文件服务地址 "ip:port" */
	public String serverInfo;
	public String sendTime;
	public short optType;
	public short uploadState;
	public short downState;
	public short playState;
	/**
	 * Defaults to -1, unlike the other numeric fields, which default to 0.
	 */
	public int cancelType = -1;
	public short videoDuration;
	public int msg_chat_id;
	public int chat_id;
	/** 以下不入库 */
	public String artworkMasterPath;
	public boolean isContinue;
}
