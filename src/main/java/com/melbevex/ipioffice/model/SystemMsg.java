/*
 * Public-field row for a system message, notice or to-do item, holding ids, text, links, type
 * codes and two time fields; it has no behaviour.
 */
package com.melbevex.ipioffice.model;

/**
 * 系统消息、通知公告、待办（SYSTEM_MSG 一行）
 */
public class SystemMsg {
	public int msgType;
	public String msgContent;
	public long groupId;
	public String msgTime;
	public long noticeId;
	public String title;
	public String issuer;
	public String url;
	public String imageUrl;
	public int busType;
	public int source;
	public int openType;
	public int impFlag;
	public long receiverTime;
	public int notificationBarId;
}
