/*
 * Flat public-field record of one conversation used by search, carrying ids, flags, an unread
 * count and three name strings; it has no behaviour of its own.
 */
package com.melbevex.ipioffice.model;

import java.util.List;

/**
 * 会话搜索项（由 Recent 与会话信息拼成）
 */
public class MsgSearch {
	public int uid;
	public String name;
	public String content;
	public String conversationId;
	public List<Long> idList;
	public boolean isStick;
	public boolean isDisturbing;
	public int read;
	public boolean isSignle;
	public boolean isNetGroup;
	public String allName;
	public String allNamePy;
	public String allNameFullPy;
}
