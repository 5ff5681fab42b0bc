/*
 * Call-log entry whose name, number, date, type, typeName, time and count fields are public.
 * Optional group and personal contact links sit behind accessors.
 */
package com.melbevex.ipioffice.model;

import com.melbevex.ipioffice.util.StringUtil;

public class CallsLog
{
	public int		_id;
	public String	name;		// 联系人
	public String	number;
	public long		date;
	public int		type;
	public String	typeName;
	public long		time;
	// 相同通话记录数
	public int		count;

	public GrpContact getGrpContact()
	{
		return grpContact;
	}

	public PerContact getPerContact()
	{
		return perContact;
	}

	public void setGrpContact(GrpContact grpContact)
	{
		this.grpContact = grpContact;
	}

	public void setPerContact(PerContact perContact)
	{
		this.perContact = perContact;
	}

	private GrpContact	grpContact;				// 联系人
	private PerContact	perContact;				// 联系人

	@Override
	public String toString()
	{
		// date is formatted by StringUtil.formatTime with a month/day hour:minute pattern.
		// typeName and both contact links are left out.
		return "CallsLog [_id=" + _id + ", name=" + name + ", type=" + type + ", date="
				+ StringUtil.formatTime(date, "MM月dd日 HH:mm") + ", number=" + number + ", time="
				+ time + ", count=" + count + "]";
	}
}
