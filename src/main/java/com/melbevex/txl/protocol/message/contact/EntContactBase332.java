/*
 * Serializable bean for one enterprise contact: id, department id, name, phone, email, position, a
 * sort order and three int level or flag fields, each with a getter and setter.
 * EntContactFullRsp332 carries a list of these, and EntContactBaseInc332 reuses every field.
 */
package com.melbevex.txl.protocol.message.contact;

import java.io.Serializable;

/**
 * 企业联系人（全量同步），一条对应 T_GroupContacts 的一行
 */
public class EntContactBase332 implements Serializable {
	private static final long serialVersionUID = 1L;
	private long contactId;
	/**
	 * A long, the same type as Dept205.deptId.
	 */
	private long deptId;
	private String name;
	private String phone;
	private String email;
	private String position;
	/**
	 * An int here, while Dept205.sort is a long.
	 */
	private int sort;
	/**
	 * viewLev, openLev and openAccount are plain ints, and this class checks none of their values.
	 */
	private int viewLev;
	private int openLev;
	private int openAccount;

	public long getContactId() {
		return contactId;
	}

	public long getDeptId() {
		return deptId;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getPosition() {
		return position;
	}

	public int getSort() {
		return sort;
	}

	public int getViewLev() {
		return viewLev;
	}

	public int getOpenLev() {
		return openLev;
	}

	public int getOpenAccount() {
		return openAccount;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setViewLev(int viewLev) {
		this.viewLev = viewLev;
	}

	public void setOpenLev(int openLev) {
		this.openLev = openLev;
	}

	public void setOpenAccount(int openAccount) {
		this.openAccount = openAccount;
	}
}
