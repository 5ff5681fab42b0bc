/*
 * An organization contact, built either through setters or from a protocol increment via
 * createFrom, with optional photo bytes, a department name and an extension record. The pinyin
 * fields, their number-key forms and matchIndex are public, so search code fills and reads them
 * directly; nothing in this class sets them.
 */
package com.melbevex.ipioffice.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melbevex.txl.protocol.message.contact.EntContactBaseInc332;

/**
 * 组织通讯录联系人（T_GroupContacts 一行，附部门名、扩展号码、常用联系人类型）。
 * 拼音字段为公开字段，供检索匹配使用
 */
public class GrpContact {
	private long _id;
	private long dept_id;
	private String name;
	private String phone;
	private String email;
	private String position;
	private String deptName;
	private byte[] photo;
	private int photoFlag;
	private int sync_status;
	private int sync_photo;
	private int sortKey;
	private int viewLev;
	private int openLev;
	private int openAccount;
	private int type;
	private int entType;
	private long rawContactId;
	private boolean grpContact;
	/**
	 * Null unless setContactExt is called; createFrom does not set it.
	 */
	private GrpContactExt contactExt;
	public String firstNamePy;
	public String firstNameToNumber;
	public String fullNamePy;
	public String fullNameToNumber;
	public int matchIndex;

	/**
	 * Copies only id, department, name, phone, email, position, sort key, view and open levels,
	 * and open account. photo, deptName and contactExt stay null, the sync and photo flags, type
	 * and entType stay 0, and grpContact stays false.
	 */
	public static GrpContact createFrom(EntContactBaseInc332 inc) {
		GrpContact c = new GrpContact();
		c._id = inc.getContactId();
		c.dept_id = inc.getDeptId();
		c.name = inc.getName();
		c.phone = inc.getPhone();
		c.email = inc.getEmail();
		c.position = inc.getPosition();
		c.sortKey = inc.getSort();
		c.viewLev = inc.getViewLev();
		c.openLev = inc.getOpenLev();
		c.openAccount = inc.getOpenAccount();
		return c;
	}

	public long get_id() { return _id; }
	public void set_id(long _id) { this._id = _id; }
	public long getDept_id() { return dept_id; }
	public void setDept_id(long dept_id) { this.dept_id = dept_id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPosition() { return position; }
	public void setPosition(String position) { this.position = position; }
	public String getDeptName() { return deptName; }
	public void setDeptName(String deptName) { this.deptName = deptName; }
	public byte[] getPhoto() { return photo; }
	public void setPhoto(byte[] photo) { this.photo = photo; }
	public int getPhotoFlag() { return photoFlag; }
	public void setPhotoFlag(int photoFlag) { this.photoFlag = photoFlag; }
	public int getSync_status() { return sync_status; }
	public void setSync_status(int sync_status) { this.sync_status = sync_status; }
	public int getSync_photo() { return sync_photo; }
	public void setSync_photo(int sync_photo) { this.sync_photo = sync_photo; }
	public int getSortKey() { return sortKey; }
	public void setSortKey(int sortKey) { this.sortKey = sortKey; }
	public int getViewLev() { return viewLev; }
	public void setViewLev(int viewLev) { this.viewLev = viewLev; }
	public int getOpenLev() { return openLev; }
	public void setOpenLev(int openLev) { this.openLev = openLev; }
	public int getOpenAccount() { return openAccount; }
	public void setOpenAccount(int openAccount) { this.openAccount = openAccount; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getEntType() { return entType; }
	public void setEntType(int entType) { this.entType = entType; }
	public long getRawContactId() { return rawContactId; }
	public boolean isGrpContact() { return grpContact; }
	public void setGrpContact(boolean grpContact) { this.grpContact = grpContact; }
	public GrpContactExt getContactExt() { return contactExt; }
	public void setContactExt(GrpContactExt contactExt) { this.contactExt = contactExt; }

	/** 头像 BLOB 解码后的图片，无头像时为 null */
	public Bitmap getPhoteBitmap() {
		// Decodes the bytes on every call, so each call returns a new Bitmap. Returns null when
		// there is no photo or when BitmapFactory cannot decode the bytes.
		return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
	}
}
