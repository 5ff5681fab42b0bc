/*
 * Contact entry held in public fields: name, department, phones, name-derived strings and display
 * codes. Instances sort by fullNamePy, compared case-insensitively.
 */
package com.melbevex.ipioffice.model;

import android.graphics.Bitmap;

import java.util.List;

public class ContactInfo implements Comparable<ContactInfo> {

	/**
	 * Defaults before any caller sets them: type 8, ctype 1, src 0 and matchIndex 10.
	 */
	public int type = 8;
	// / 输入的内容
	public String input;
	// / 所属部门id
	public long dept_id;
	// / 数据库对应id
	public long _id;
	// / 电话
	public String phone;
	// / 内容姓名
	public String name;
	// / 部门名称
	public String deptName;
	// / 手机
	public String mobile;
	// / 短号
	public String shortnum;
	// / 部门,企业,个人
	public String own;
	// / 列表头像
	public Bitmap head;
	// / 显示的类型
	public int ctype = 1;
	public int src = 0;
	// / 匹配索引
	public int matchIndex = 10;
	public String firstNamePy;
	public String firstNameToNumber;
	public String fullNamePy;
	public String fullNameToNumber;

	public List<String> phones;
	public int photo_contact_id; // 联系人本地id
	public long contact_id;

	@Override
	public int compareTo(ContactInfo another) {

		// Both entries need a non-null fullNamePy, or sorting throws NullPointerException.
		// Example: "li" and "LI" compare as 0.
		return fullNamePy.compareToIgnoreCase(another.fullNamePy);
	}

	@Override
	public String toString() {
		// Omits ctype, src, phones, photo_contact_id and contact_id.
		return "ContactInfo [type=" + type + ", input=" + input + ", dept_id=" + dept_id + ", _id=" + _id
				+ ", phone=" + phone + ", name=" + name + ", deptName=" + deptName + ", mobile=" + mobile
				+ ", shortnum=" + shortnum + ", own=" + own + ", head=" + head + ", matchIndex=" + matchIndex
				+ ", firstNamePy=" + firstNamePy + ", firstNameToNumber=" + firstNameToNumber
				+ ", fullNamePy=" + fullNamePy + ", fullNameToNumber=" + fullNameToNumber + "]";
	}


}
