/*
 * Carries one chosen entry between screens, either in a Parcel or through Java serialization.
 * writeToParcel and CREATOR must handle the same fields in the same order and with the same types,
 * because a Parcel stores values without their names. The head bitmap is transient and is also
 * left out of the Parcel, so a copy made either way arrives with it null.
 */
package com.melbevex.ipioffice.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 选择器中选中的联系人、部门或个人联系人。按联系人 id 与部门 id 判等，按拼音排序；
 * 头像 selected_head 不参与序列化
 */
public class SelectedContact implements Parcelable, Serializable, Comparable<SelectedContact> {
	private static final long serialVersionUID = 1L;
	public long selected_contact_id;
	public String selected_contact_name;
	/**
	 * Starts as "" rather than null. A Parcel round trip carries null through unchanged if a
	 * caller stored null here.
	 */
	public String selected_phone = "";
	public String selected_position;
	public long selected_dept_id;
	public String selected_dept_name;
	public transient Bitmap selected_head;
	public long selected_per_id;
	public long selected_size;
	public long dept_id;
	public long parentId;
	public int openLev;
	public int openAccount;
	public int photo_contact_id;
	public String pinyin;
	public String name_pinyin_first;
	private boolean check;
	private int index;
	private int type;

	public SelectedContact() {
	}

	public void setSelected_contact_name(String name) { this.selected_contact_name = name; }
	public void setSelected_dept_name(String name) { this.selected_dept_name = name; }
	public void setPinyin(String pinyin) { this.pinyin = pinyin; }
	public boolean isCheck() { return check; }
	public void setCheck(boolean check) { this.check = check; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	@Override
	public boolean equals(Object o) {
		// Rejects null and other types through instanceof. Name, phone and the check flag play no
		// part in equality.
		if (!(o instanceof SelectedContact)) {
			return false;
		}
		SelectedContact c = (SelectedContact) o;
		return c.selected_contact_id == selected_contact_id && c.selected_dept_id == selected_dept_id;
	}

	@Override
	public int hashCode() {
		// Depends only on the two ids that equals compares, so the two stay consistent. For
		// example, contact 10 in department 2 gives 10*31+2 = 312, computed as a long and then
		// narrowed to int.
		return (int) (selected_contact_id * 31 + selected_dept_id);
	}

	@Override
	public int compareTo(SelectedContact another) {
		// Same ordering rule as PerContact: pinyin, else the contact name, ignoring case, with a
		// missing key sorting first. For example, null against "wang" gives -1.
		String a = pinyin != null ? pinyin : selected_contact_name;
		String b = another.pinyin != null ? another.pinyin : another.selected_contact_name;
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareToIgnoreCase(b);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This sequence is the wire layout. createFromParcel must read the longs, strings and ints
		// in exactly this order, so a new field has to go at the same position in both methods.
		out.writeLong(selected_contact_id);
		out.writeString(selected_contact_name);
		out.writeString(selected_phone);
		out.writeString(selected_position);
		out.writeLong(selected_dept_id);
		out.writeString(selected_dept_name);
		out.writeLong(selected_per_id);
		out.writeLong(selected_size);
		out.writeLong(dept_id);
		out.writeLong(parentId);
		out.writeInt(openLev);
		out.writeInt(openAccount);
		out.writeInt(photo_contact_id);
		out.writeString(pinyin);
		out.writeString(name_pinyin_first);
		// The boolean is written as the int 1 or 0.
		out.writeInt(check ? 1 : 0);
		out.writeInt(index);
		out.writeInt(type);
	}

	public static final Creator<SelectedContact> CREATOR = new Creator<SelectedContact>() {
		@Override
		public SelectedContact createFromParcel(Parcel in) {
			// Starts from the no-arg constructor, then overwrites every parcelled field, including
			// the "" default of selected_phone.
			SelectedContact c = new SelectedContact();
			c.selected_contact_id = in.readLong();
			c.selected_contact_name = in.readString();
			c.selected_phone = in.readString();
			c.selected_position = in.readString();
			c.selected_dept_id = in.readLong();
			c.selected_dept_name = in.readString();
			c.selected_per_id = in.readLong();
			c.selected_size = in.readLong();
			c.dept_id = in.readLong();
			c.parentId = in.readLong();
			c.openLev = in.readInt();
			c.openAccount = in.readInt();
			c.photo_contact_id = in.readInt();
			c.pinyin = in.readString();
			c.name_pinyin_first = in.readString();
			// Any value other than 1 reads back as false.
			c.check = in.readInt() == 1;
			c.index = in.readInt();
			c.type = in.readInt();
			return c;
		}

		@Override
		public SelectedContact[] newArray(int size) {
			// Returns an array of nulls for the Parcelable machinery to fill.
			return new SelectedContact[size];
		}
	};
}
