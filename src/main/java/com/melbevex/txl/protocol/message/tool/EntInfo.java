/*
 * Serializable record of one enterprise entry: entId with entName, shortName and userName, all
 * mutable through plain setters. GetEntListRsp holds a list of these, and entId is the same long
 * that GetServerUrlNewReq, LoginReq and PasswordModifyReq take.
 */
package com.melbevex.txl.protocol.message.tool;

import java.io.Serializable;

/**
 * 企业信息
 */
public class EntInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private long entId;
	private String entName;
	private String shortName;
	private String userName;

	public long getEntId() {
		return entId;
	}

	public String getEntName() {
		return entName;
	}

	public String getShortName() {
		return shortName;
	}

	public String getUserName() {
		return userName;
	}

	public void setEntId(long entId) {
		this.entId = entId;
	}

	public void setEntName(String entName) {
		this.entName = entName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
