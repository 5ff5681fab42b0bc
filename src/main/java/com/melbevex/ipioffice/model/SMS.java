/*
 * Public-field copy of one system message row: ids, address, person, body, date and type.
 */
package com.melbevex.ipioffice.model;

/**
 * 系统短信（content://sms 一行），type 2 为已发送
 */
public class SMS {
	public long _id;
	public long thread_id;
	public String address;
	public String person;
	public String body;
	public long date;
	public int type;
}
