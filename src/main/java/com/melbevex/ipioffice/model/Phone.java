/*
 * Serializable phone number carrying its Android contacts type code, with a mapping from that code
 * to a Chinese display label.
 */
package com.melbevex.ipioffice.model;

import android.provider.ContactsContract.CommonDataKinds;

import java.io.Serializable;

/**
 * 个人联系人电话，type 取 ContactsContract.CommonDataKinds.Phone 的类型值
 */
public class Phone implements Serializable {
	private static final long serialVersionUID = 1L;
	private int type;
	private String number;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }

	/**
	 * Only the home, mobile and work types get their own label. Every other code, including the
	 * unset default 0, falls through to the generic label.
	 */
	public String getTypeName() {
		switch (type) {
		case CommonDataKinds.Phone.TYPE_HOME: return "住宅电话";
		case CommonDataKinds.Phone.TYPE_MOBILE: return "手机号码";
		case CommonDataKinds.Phone.TYPE_WORK: return "单位电话";
		default: return "其他号码";
		}
	}
}
