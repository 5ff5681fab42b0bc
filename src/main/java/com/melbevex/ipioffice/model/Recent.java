/*
 * Row model for the recent-conversation list, filled through setters. Two fields are exposed only
 * as derived flags: disturbing has a setter but no getter and is read through isDisturbing, while
 * topTime also feeds isStick. The head bitmap is transient, so a copy that comes back from Java
 * serialization has head set to null and needs its picture set again.
 */
package com.melbevex.ipioffice.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.List;

/**
 * 最近会话（Msg_RecentUser 一行）。uid 为会话 id（Msg_Chat._id），负数为系统、通知、待办等固定项；
 * read 为未读数，-1 表示草稿；topTime 非空且不为 "0" 时置顶
 */
public class Recent implements Serializable {
	private static final long serialVersionUID = 1L;
	private int uid;
	private String name;
	private String members;
	private String content;
	private String date;
	private int type;
	private int read;
	private int impFlag;
	private String topTime;
	/**
	 * Starts at 1 rather than 0, so a Recent built without calling setNameType reports 1.
	 */
	private int nameType = 1;
	private int disturbing;
	private int isCome;
	private long cid;
	private transient Bitmap head;
	private List<Long> idList;
	private boolean single;
	private boolean ring;

	public int getUid() { return uid; }
	public void setUid(int uid) { this.uid = uid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMembers() { return members; }
	public void setMembers(String members) { this.members = members; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getRead() { return read; }
	public void setRead(int read) { this.read = read; }
	public int getImpFlag() { return impFlag; }
	public void setImpFlag(int impFlag) { this.impFlag = impFlag; }
	public String getTopTime() { return topTime; }
	public void setTopTime(String topTime) { this.topTime = topTime; }
	public int getNameType() { return nameType; }
	public void setNameType(int nameType) { this.nameType = nameType; }
	public void setDisturbing(int disturbing) { this.disturbing = disturbing; }
	public int getIsCome() { return isCome; }
	public void setIsCome(int isCome) { this.isCome = isCome; }
	public long getCid() { return cid; }
	public void setCid(long cid) { this.cid = cid; }
	public Bitmap getHead() { return head; }
	public void setHead(Bitmap head) { this.head = head; }
	public List<Long> getIdList() { return idList; }
	public void setIdList(List<Long> idList) { this.idList = idList; }
	public boolean isSingle() { return single; }
	public void setSingle(boolean single) { this.single = single; }
	public boolean isRing() { return ring; }
	public void setRing(boolean ring) { this.ring = ring; }

	/**
	 * Only the exact value 1 counts as disturbing; 0, 2 or -1 all read as false.
	 */
	public boolean isDisturbing() { return disturbing == 1; }

	/**
	 * The check works on the text. null, "" and "0" are not pinned, while "12" is pinned, and so
	 * is "00", since it differs from "0" as a string.
	 */
	public boolean isStick() { return topTime != null && topTime.length() > 0 && !"0".equals(topTime); }
}
