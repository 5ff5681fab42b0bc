/*
 * Login response properties on a MessageBody: the session token, the ids of contact, ent, dept and
 * user, a password string, and two utype and count pairs for ent and entDept. All are plain
 * getters and setters without checks.
 */
package com.melbevex.txl.protocol.message.login;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 登录响应，ent_utype/entDept_utype 为 1 时全量同步联系人/部门
 */
public class LoginRsp extends MessageBody {
	/**
	 * A long, while the IM requests take int tokens, so handing this value to their setters needs
	 * a narrowing cast that drops the high 32 bits.
	 */
	private long token;
	private long contactId;
	private long entId;
	private long deptId;
	private long userId;
	private String password;
	private int ent_utype;
	/**
	 * An int count paired with ent_utype, just as entDeptCount pairs with entDept_utype.
	 */
	private int entCount;
	private int entDept_utype;
	private int entDeptCount;

	public long getToken() {
		return token;
	}

	public long getContactId() {
		return contactId;
	}

	public long getEntId() {
		return entId;
	}

	public long getDeptId() {
		return deptId;
	}

	public long getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public int getEnt_utype() {
		return ent_utype;
	}

	public int getEntCount() {
		return entCount;
	}

	public int getEntDept_utype() {
		return entDept_utype;
	}

	public int getEntDeptCount() {
		return entDeptCount;
	}

	public void setToken(long token) {
		this.token = token;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setEntId(long entId) {
		this.entId = entId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEnt_utype(int ent_utype) {
		this.ent_utype = ent_utype;
	}

	public void setEntCount(int entCount) {
		this.entCount = entCount;
	}

	public void setEntDept_utype(int entDept_utype) {
		this.entDept_utype = entDept_utype;
	}

	public void setEntDeptCount(int entDeptCount) {
		this.entDeptCount = entDeptCount;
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
