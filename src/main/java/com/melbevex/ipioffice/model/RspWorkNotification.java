/*
 * Response shape for the rotating office notices: a result code and a list of entries, each with a
 * type, type name, time, itemTile text, flag and link.
 */
package com.melbevex.ipioffice.model;

import java.util.List;

/**
 * 办公页轮播通知接口的返回
 */
public class RspWorkNotification {
	public String resultCode;
	public List<Data> data;

	public static class Data {
		public String itemType;
		public String itemTypeName;
		public String itemTime;
		public String itemTile;
		public int impFlag;
		public String itemUrl;
	}
}
