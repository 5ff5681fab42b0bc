/*
 * Chat message model that extends BaseMessage. It carries the sender's name and phone, the
 * content, read state, an attached FileSendInfo, a sync marker and the sender's avatar bitmap. The
 * MSG_TYPE constants are integer codes for kinds of message; they run from -4 to 12 with no value
 * repeated, so a new constant must pick an unused number.
 */
package com.melbevex.ipioffice.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 聊天消息
 */
public class Chat extends BaseMessage implements Serializable
{

	/**
	 * This class has its own UID, separate from BaseMessage's; change it only when the serialized
	 * form is meant to break.
	 */
	private static final long	serialVersionUID		= 8912786709232845968L;

	public static final int		MSG_TYPE_TEXT			= 0;					// 文本消息
	public static final int		MSG_TYPE_PICTURE		= 2;					// 图片消息
	public static final int		MSG_TYPE_SEND_FILE		= -1;					// 发送文件
	public static final int		MSG_TYPE_NEW_MSG_FOLLOW	= -3;					// 新消息跟随到前面
	public static final int		MSG_TYPE_SOUND			= 1;					// 语音消息
	public static final int		MSG_TYPE_LOCATION		= 3;					// 位置信息
	public static final int		MSG_TYPE_NET_GROUP_CHANGE	= 4;				// 网络群组有变化
	public static final int		MSG_TYPE_TEMP_GROUP_CHANGE	= 6;				// 临时群组有变化
	public static final int		MSG_TYPE_TEMP_GROUP_CHANGE_INFO	= -2;			// 临时群组有变化
																				// 消息提醒
	public static final int		MSG_TYPE_REVOCATION		= -4;					// 撤销消息
	public static final int		MSG_TYPE_SEND_VIDEO		= 7;					// 视频文件

	public static final int		MSG_TYPE_AUDIO_CALL		= 8;					// 音频
	public static final int		MSG_TYPE_VIDEO_CALL		= 9;					// 视频

	public static final int		MSG_TYPE_SEND_OFFLINE_FILE	= 10;				// 发送离线文件消息

	/**
	 * Declared out of numeric order; only the value 12 matters, not its position among the
	 * constants.
	 */
	public static final int		MSG_TYPE_ARTWORK_MASTER	= 12;

	public static final int		MSG_TYPE_SYNC_OFFLINE_TIP = 11;					// 同步离线消息消息提醒

	private long				cid;
	private String				content;
	/**
	 * Starts as an empty FileSendInfo, so getFile is non-null unless setFile is given null.
	 */
	private FileSendInfo		file			= new FileSendInfo();
	/**
	 * id is an int and msgId a string. Chat does not override equals, so two instances with the
	 * same ids are still unequal.
	 */
	private int					id;
	private int					isRead;
	private String				msgId;
	private int					msgMode;
	private String				name;
	private String				phone;
	private int					read;
	private String				readContactIDs;
	private String				readTime;
	/**
	 * Boxed Integer, so sync can be null, unlike the int fields that default to 0.
	 */
	private Integer				sync;
	private int					type;
	private Bitmap				userImg;

	public Chat()
	{
	}

	public long getCid()
	{
		return cid;
	}

	public String getContent()
	{
		return content;
	}

	public FileSendInfo getFile()
	{
		return file;
	}

	public int getId()
	{
		return id;
	}

	public int getIsRead()
	{
		return isRead;
	}

	public String getMsgId()
	{
		return msgId;
	}

	public int getMsgMode()
	{
		return msgMode;
	}

	public String getName()
	{
		return name;
	}

	public String getPhone()
	{
		return phone;
	}

	public int getRead()
	{
		return read;
	}

	public String getReadContactIDs()
	{
		return readContactIDs;
	}

	public String getReadTime()
	{
		return readTime;
	}

	public Integer getSync()
	{
		return sync;
	}

	public int getType()
	{
		return type;
	}

	public Bitmap getUserImg()
	{
		return userImg;
	}

	public void setCid(long cid)
	{
		this.cid = cid;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setFile(FileSendInfo file)
	{
		this.file = file;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setIsRead(int isRead)
	{
		this.isRead = isRead;
	}

	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}

	public void setMsgMode(int msgMode)
	{
		this.msgMode = msgMode;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public void setRead(int read)
	{
		this.read = read;
	}

	public void setReadContactIDs(String readContactIDs)
	{
		this.readContactIDs = readContactIDs;
	}

	public void setReadTime(String readTime)
	{
		this.readTime = readTime;
	}

	public void setSync(Integer sync)
	{
		this.sync = sync;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setUserImg(Bitmap userImg)
	{
		this.userImg = userImg;
	}

	@Override
	public String toString()
	{
		// Lists every field declared in Chat, but none of the inherited BaseMessage fields such as
		// date, seq or status.
		return "Chat [id=" + id + ", cid=" + cid + ", phone=" + phone + ", name=" + name + ", content="
				+ content + ", file=" + file + ", msgId=" + msgId + ", msgMode=" + msgMode
				+ ", readContactIDs=" + readContactIDs + ", readTime=" + readTime + ", isRead=" + isRead
				+ ", type=" + type + ", read=" + read + ", sync=" + sync + ", userImg=" + userImg + "]";
	}

}
