/*
 * Email entry for a contact: an int type code and an address string stored in addres, with
 * getters, setters and toString.
 */
package com.melbevex.ipioffice.model;

/**
 * 邮箱
 *
 */
public class Email {
	private int type;
	private String addres;

	public String getAddres() {
		return addres;
	}

	public int getType() {
		return type;
	}

	public void setAddres(String addres) {
		this.addres = addres;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Email [type=" + type + ", addres=" + addres + "]";
	}

}
