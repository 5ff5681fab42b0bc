/*
 * Login request properties on a MessageBody: credentials (mobile, password, type, entId), client
 * details (status, clientVersion, mobileModel) and four long version counters. Every field has a
 * plain getter and setter, and nothing here checks ranges, nulls or empty strings.
 */
package com.melbevex.txl.protocol.message.login;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 登录请求
 */
public class LoginReq extends MessageBody {
	private String mobile;
	private String password;
	/**
	 * A short here, while contact status in the IM messages is an int.
	 */
	private short status;
	/**
	 * A short, so values above 32767 do not fit.
	 */
	private short clientVersion;
	private String mobileModel;
	private long entDeptVer;
	private long entVer;
	private long personGroupVer;
	private long personVer;
	/**
	 * A String, like the type field of GetEntListReq.
	 */
	private String type;
	private long entId;

	public String getMobile() {
		return mobile;
	}

	public String getPassword() {
		return password;
	}

	public short getStatus() {
		return status;
	}

	public short getClientVersion() {
		return clientVersion;
	}

	public String getMobileModel() {
		return mobileModel;
	}

	public long getEntDeptVer() {
		return entDeptVer;
	}

	public long getEntVer() {
		return entVer;
	}

	public long getPersonGroupVer() {
		return personGroupVer;
	}

	public long getPersonVer() {
		return personVer;
	}

	public String getType() {
		return type;
	}

	public long getEntId() {
		return entId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public void setClientVersion(short clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setMobileModel(String mobileModel) {
		this.mobileModel = mobileModel;
	}

	public void setEntDeptVer(long entDeptVer) {
		this.entDeptVer = entDeptVer;
	}

	public void setEntVer(long entVer) {
		this.entVer = entVer;
	}

	public void setPersonGroupVer(long personGroupVer) {
		this.personGroupVer = personGroupVer;
	}

	public void setPersonVer(long personVer) {
		this.personVer = personVer;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEntId(long entId) {
		this.entId = entId;
	}

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] data) {
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}
}
