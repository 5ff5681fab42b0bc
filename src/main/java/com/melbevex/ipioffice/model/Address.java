/*
 * A serializable pair of a type code and a free-text address for a personal contact.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * 个人联系人地址
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;
	private int type;
	private String address;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
}
