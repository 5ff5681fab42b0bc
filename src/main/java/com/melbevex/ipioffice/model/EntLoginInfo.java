/*
 * Serializable record of an enterprise login. It holds the enterprise and user identifiers, the
 * phone and names, the login status, the password, and four long values named perContactDataVer,
 * perGroupDataVer, entContactDataVer and entDeptDataVer. Every field is private and goes through a
 * getter and setter pair.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; any field change
 * breaks earlier serialized data.
 */
public class EntLoginInfo implements Serializable
{
	private long entId;
	private String phone;//手机号码
	private String userName;
	private String entName;
	private long contactId;
	private long userId;
	/**
	 * An int that defaults to 0 until setLoginStatus is called.
	 */
	private int loginStatus;

	private String passWord;
	private long perContactDataVer;
	private long perGroupDataVer;
	private long entContactDataVer;
	private long entDeptDataVer;
	private String shortEntName;

	public long getContactId()
	{
		return contactId;
	}

	public long getEntContactDataVer()
	{
		return entContactDataVer;
	}

	public long getEntDeptDataVer()
	{
		return entDeptDataVer;
	}

	public long getEntId()
	{
		return entId;
	}

	public String getEntName()
	{
		return entName;
	}

	public int getLoginStatus()
	{
		return loginStatus;
	}

	public String getPassWord()
	{
		return passWord;
	}

	public long getPerContactDataVer()
	{
		return perContactDataVer;
	}

	public long getPerGroupDataVer()
	{
		return perGroupDataVer;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getShortEntName()
	{
		return shortEntName;
	}
	public long getUserId()
	{
		return userId;
	}

	public String getUserName()
	{
		return userName;
	}
	public void setContactId(long contactId)
	{
		this.contactId = contactId;
	}

	public void setEntContactDataVer(long entContactDataVer)
	{
		this.entContactDataVer = entContactDataVer;
	}

	public void setEntDeptDataVer(long entDeptDataVer)
	{
		this.entDeptDataVer = entDeptDataVer;
	}

	public void setEntId(long entId)
	{
		this.entId = entId;
	}
	public void setEntName(String entName)
	{
		this.entName = entName;
	}

	public void setLoginStatus(int loginStatus)
	{
		this.loginStatus = loginStatus;
	}
	/**
	 * Stores the value as given; getPassWord returns it unmasked, and only toString hides it.
	 */
	public void setPassWord(String passWord)
	{
		this.passWord = passWord;
	}

	public void setPerContactDataVer(long perContactDataVer)
	{
		this.perContactDataVer = perContactDataVer;
	}

	public void setPerGroupDataVer(long perGroupDataVer)
	{
		this.perGroupDataVer = perGroupDataVer;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public void setShortEntName(String shortEntName)
	{
		this.shortEntName = shortEntName;
	}
	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	public String toString() {
		// Prints ****** when a password is set and null when it is not. The four DataVer fields
		// and shortEntName are left out.
		return "EntLoginInfo{" +
				"entId=" + entId +
				", phone='" + phone + '\'' +
				", userName='" + userName + '\'' +
				", entName='" + entName + '\'' +
				", contactId=" + contactId +
				", loginStatus=" + loginStatus +
				", userId=" + userId +
				", passWord='" + (passWord == null ? null : "******") + '\'' +
				'}';
	}
}
