/*
 * Holds a deleted contact's id, name and phone, fixed at construction; only the check selection
 * flag can change afterwards.
 */
package com.melbevex.ipioffice.model;

/**
 * 被删除的组织联系人备份项（恢复到个人通讯录时使用）
 */
public class BakContact {
	private long id;
	private String name;
	private String phone;
	private boolean check;

	public BakContact(long id, String name, String phone, boolean check) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.check = check;
	}

	public long getId() { return id; }
	public String getName() { return name; }
	public String getPhone() { return phone; }
	public boolean isCheck() { return check; }
	public void setCheck(boolean check) { this.check = check; }
}
