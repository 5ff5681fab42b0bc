/*
 * Plain public-field entry: icon resource, label, type, item id and a new-message flag.
 */
package com.melbevex.ipioffice.model;

/**
 * 办公页应用图标项
 */
public class OfficeAppInfo {
	public int resId;
	public String officeName;
	public int type;
	public long itemId;
	public boolean hasNewMsg;
}
