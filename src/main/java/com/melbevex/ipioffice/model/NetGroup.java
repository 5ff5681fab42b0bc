/*
 * Serializable record of one fixed group: its id, name, manager id, creation time, count and list
 * of member ids.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;
import java.util.List;

/**
 * 固定群（NET_GROUP）及成员 id
 */
public class NetGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	public long groupId;
	public String groupName;
	public long managerId;
	public String createTime;
	public int count;
	public List<Integer> members;
}
