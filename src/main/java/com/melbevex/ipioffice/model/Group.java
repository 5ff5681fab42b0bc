/*
 * Immutable id and name of a contact group, set once in the constructor.
 */
package com.melbevex.ipioffice.model;

/**
 * 个人通讯录分组（系统联系人群组）
 */
public class Group {
	private int id;
	private String name;

	public Group(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() { return id; }
	public String getName() { return name; }
}
