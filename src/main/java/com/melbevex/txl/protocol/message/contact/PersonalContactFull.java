/*
 * Serializable bean for one personal contact: a name and a list of phone numbers, which the
 * accessors store and return by reference.
 */
package com.melbevex.txl.protocol.message.contact;

import java.io.Serializable;
import java.util.List;

/**
 * 个人通讯录联系人
 */
public class PersonalContactFull implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private List<String> phones;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getPhones() {
		return phones;
	}

	public void setPhones(List<String> phones) {
		this.phones = phones;
	}
}
