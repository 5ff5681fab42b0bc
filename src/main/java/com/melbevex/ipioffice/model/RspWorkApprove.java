/*
 * Response shape for quick-approval items: a result code string and a list of item names with
 * their ids.
 */
package com.melbevex.ipioffice.model;

import java.util.List;

/**
 * 快捷审批项接口的返回（resultCode "200" 为成功）
 */
public class RspWorkApprove {
	public String resultCode;
	public List<FastworkItem> fastworkItems;

	public static class FastworkItem {
		public String viewitemName;
		public long itemId;
	}
}
