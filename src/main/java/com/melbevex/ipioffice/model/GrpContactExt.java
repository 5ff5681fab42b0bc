/*
 * The extra numbers of one organization contact, keyed by contact_id and dept_id; getPhones
 * collects the non-blank ones.
 */
package com.melbevex.ipioffice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织联系人扩展号码（T_GroupContacts_Ext）
 */
public class GrpContactExt {
	private long contact_id;
	private long dept_id;
	private String mobile;
	private String shortNum;
	private String officePhone;
	private String homePhone;

	public long getContact_id() { return contact_id; }
	public void setContact_id(long contact_id) { this.contact_id = contact_id; }
	public long getDept_id() { return dept_id; }
	public void setDept_id(long dept_id) { this.dept_id = dept_id; }
	public String getMobile() { return mobile; }
	public void setMobille(String mobile) { this.mobile = mobile; }
	public String getShortNum() { return shortNum; }
	public void setShortNum(String shortNum) { this.shortNum = shortNum; }
	public String getOfficePhone() { return officePhone; }
	public void setOfficePhone(String officePhone) { this.officePhone = officePhone; }
	public String getHomePhone() { return homePhone; }
	public void setHomePhone(String homePhone) { this.homePhone = homePhone; }

	/** 非空的各个号码：手机、短号、办公电话、家庭电话 */
	public List<String> getPhones() {
		List<String> phones = new ArrayList<String>();
		// The order is fixed: mobile, shortNum, officePhone, homePhone. Null or whitespace-only
		// values are skipped, but kept values are not trimmed, so " 123 " is returned as it is.
		// With none set, the list is empty, never null.
		for (String p : new String[] { mobile, shortNum, officePhone, homePhone }) {
			if (p != null && p.trim().length() > 0) {
				phones.add(p);
			}
		}
		return phones;
	}
}
