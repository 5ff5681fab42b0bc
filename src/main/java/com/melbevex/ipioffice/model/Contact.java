/*
 * Contact from the personal address book: an id, a display name, raw photo bytes, and lists of
 * phones, emails, companies, addresses, IM entries, birthdays and remarks. Each list starts as an
 * empty ArrayList, so new contacts can be appended to through the getters without a null check.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * 个人通讯录 联系人的类型模型
 * </p>
 * 
 */
public class Contact implements Serializable {
	/**
	 * A fixed UID keeps earlier serialized contacts readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1121030235336777449L;

	/**
	 * <p>
	 * 联系人id
	 * </p>
	 */
	private long _id;

	/**
	 * <p>
	 * 显示的名字
	 * </p>
	 */
	private String displayName;

	/**
	 * <p>
	 * 联系人头像
	 * </p>
	 */
	private byte[] photo;

	/**
	 * <p>
	 * 联系人的电话号码
	 * </p>
	 */
	private List<Phone> phones = new ArrayList<Phone>();

	/**
	 * <p>
	 * 邮箱地址
	 * </p>
	 */
	private List<Email> emails = new ArrayList<Email>();

	/**
	 * <p>
	 * 所在的企业
	 * </p>
	 */
	private List<Company> companies = new ArrayList<Company>();

	/**
	 * <p>
	 * 地址
	 * </p>
	 */
	private List<Address> addresses = new ArrayList<Address>();

	/**
	 * <p>
	 * IM地址
	 * </p>
	 */
	private List<IM> ims = new ArrayList<IM>();

	/**
	 * <p>
	 * 生日
	 * </p>
	 */
	private List<String> birthday = new ArrayList<String>();

	/**
	 * <p>
	 * 备注
	 * </p>
	 */
	private List<String> remarks = new ArrayList<String>();

	public long get_id() {
		return _id;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the stored array itself, so writing into it changes this contact's photo.
	 */
	public byte[] getPhoto() {
		return photo;
	}

	/**
	 * Returns the live list, not a copy; adding to it alters this contact. The same holds for
	 * every list getter below.
	 */
	public List<Phone> getPhones() {
		return phones;
	}

	public List<Email> getEmails() {
		return emails;
	}

	public List<Company> getCompanies() {
		return companies;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	public List<IM> getIms() {
		return ims;
	}

	public List<String> getBirthday() {
		return birthday;
	}

	public List<String> getRemarks() {
		return remarks;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	/**
	 * Replaces the list reference with whatever is passed. Passing null makes later getPhones
	 * calls return null, undoing the empty-list default. The other list setters behave the same
	 * way.
	 */
	public void setPhones(List<Phone> phones) {
		this.phones = phones;
	}

	public void setEmails(List<Email> emails) {
		this.emails = emails;
	}

	public void setCompanies(List<Company> companies) {
		this.companies = companies;
	}

	public void setAddresses(List<Address> addresses) {
		this.addresses = addresses;
	}

	public void setIms(List<IM> ims) {
		this.ims = ims;
	}

	public void setBirthday(List<String> birthday) {
		this.birthday = birthday;
	}

	public void setRemarks(List<String> remarks) {
		this.remarks = remarks;
	}

	@Override
	public String toString() {
		// Arrays.toString writes out every photo byte, so the output grows with the image; a null
		// photo prints as null.
		return "Contact [_id=" + _id + ", displayName=" + displayName + ", photo=" + Arrays.toString(photo)
				+ ", phones=" + phones + ", emails=" + emails + ", companies=" + companies + ", addresses="
				+ addresses + ", ims=" + ims + ", birthday=" + birthday + ", remarks=" + remarks + "]";
	}

}
