/*
 * A serializable instant-messaging account of a personal contact: a type code and the account
 * name.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * 个人联系人即时通讯账号
 */
public class IM implements Serializable {
	private static final long serialVersionUID = 1L;
	private int type;
	private String name;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
