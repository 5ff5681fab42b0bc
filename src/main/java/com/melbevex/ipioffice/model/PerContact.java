/*
 * List entry for one phone-book contact, holding ids, name, main number, photo, type markers, a
 * sort key and a list of every number. Entries sort by pinyin when it is set and otherwise by the
 * name, so a list that mixes converted and unconverted entries can still be ordered.
 */
package com.melbevex.ipioffice.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人通讯录联系人（系统联系人）列表项；按拼音排序。ctype 3 为收藏联系人
 */
public class PerContact implements Comparable<PerContact> {
	private long contact_id;
	private String contact_name;
	private String contact_phone;
	private Bitmap contact_photo;
	private int photo_contact_id;
	private long rawContactId;
	private int ctype;
	private int index;
	private int type;
	public String pinyin;
	/**
	 * Starts as an empty list and is never reassigned in this class. getPhones returns this same
	 * list, so callers add numbers by changing it directly.
	 */
	private List<String> phones = new ArrayList<String>();

	public long getContact_id() { return contact_id; }
	public void setContact_id(long contact_id) { this.contact_id = contact_id; }
	public String getContact_name() { return contact_name; }
	public void setContact_name(String contact_name) { this.contact_name = contact_name; }
	public String getContact_phone() { return contact_phone; }
	public void setContact_phone(String contact_phone) { this.contact_phone = contact_phone; }
	public Bitmap getContact_photo() { return contact_photo; }
	public void setContact_photo(Bitmap contact_photo) { this.contact_photo = contact_photo; }
	public int getPhoto_contact_id() { return photo_contact_id; }
	public void setPhoto_contact_id(int photo_contact_id) { this.photo_contact_id = photo_contact_id; }
	public long getRawContactId() { return rawContactId; }
	public void setRawContactId(long rawContactId) { this.rawContactId = rawContactId; }
	public int getCtype() { return ctype; }
	public void setCtype(int ctype) { this.ctype = ctype; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getPinyin() { return pinyin; }
	public void setPinyin(String pinyin) { this.pinyin = pinyin; }
	public List<String> getPhones() { return phones; }

	@Override
	public int compareTo(PerContact another) {
		// Each side's key is its pinyin, or contact_name when pinyin is null, and keys are
		// compared ignoring case. A missing key sorts first. For example, null against "li" gives
		// -1, "Li" against "li" gives 0, and two null keys give 0.
		String a = pinyin != null ? pinyin : contact_name;
		String b = another.pinyin != null ? another.pinyin : another.contact_name;
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareToIgnoreCase(b);
	}
}
