/*
 * Holds one contact's extended details as plain strings plus an int contact ID. Getters and
 * setters are the only way to fill them. readBody and writeBody have the same signatures as the
 * record classes that encode themselves into a shared buffer, but here readBody changes nothing
 * and writeBody returns null. The class is Serializable, and toString gives a bracketed name=value
 * list.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageConstant;
import com.melbevex.txl.protocol.util.OffSet;

import java.io.Serializable;

public class EntContactExtNew implements MessageConstant, Serializable {

	/**
	 * Fixed serialization version; changing it makes instances serialized under the old value fail
	 * to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5155039110923473547L;

	/**
	 * 用户ID(联系人本身)
	 */
	private int contactId;

	/**
	 * 短号
	 */
	private String shortNum;

	/**
	 * 办公电话
	 */
	private String officePhone;

	/**
	 * 家庭电话
	 */
	private String homePhone;

	/**
	 * 办公地址
	 */
	private String officeAddr;

	/**
	 * 家庭地址
	 */
	private String homeAddr;

	/**
	 * Q Q
	 */
	private String qq;

	/**
	 * 飞信
	 */
	private String feixin;

	/**
	 * MSN
	 */
	private String msn;

	/**
	 * 个人网站
	 */
	private String perwebsite;

	/**
	 * 传真
	 */
	private String fax;

	/**
	 * 移动电话
	 */
	private String mobile;

	/**
	 * 获得用户ID(联系人本身)
	 * 
	 * @return
	 */
	public int getContactId() {
		return contactId;
	}

	/**
	 * 获得传真
	 * 
	 * @return
	 */
	public String getFax() {
		return fax;
	}

	/**
	 * 获得飞信
	 * 
	 * @return
	 */
	public String getFeixin() {
		return feixin;
	}

	/**
	 * 获得家庭地址
	 * 
	 * @return
	 */
	public String getHomeAddr() {
		return homeAddr;
	}

	/**
	 * 获得家庭电话
	 * 
	 * @return
	 */
	public String getHomePhone() {
		return homePhone;
	}

	/**
	 * 获得移动电话
	 * 
	 * @return
	 */
	public String getMobile() {
		return mobile;
	}

	/**
	 * 获得MSN
	 * 
	 * @return
	 */
	public String getMsn() {
		return msn;
	}

	/**
	 * 获得办公地址
	 * 
	 * @return
	 */
	public String getOfficeAddr() {
		return officeAddr;
	}

	/**
	 * 获得办公电话
	 * 
	 * @return
	 */
	public String getOfficePhone() {
		return officePhone;
	}

	/**
	 * 获得个人网站
	 * 
	 * @return
	 */
	public String getPerwebsite() {
		return perwebsite;
	}

	/**
	 * 获得Q Q
	 * 
	 * @return
	 */
	public String getQq() {
		return qq;
	}

	/**
	 * 获得短号
	 * 
	 * @return
	 */
	public String getShortNum() {
		return shortNum;
	}

	/**
	 * The body is empty: no field is assigned and offSet is not touched, so a caller stepping
	 * through a buffer gets no advance from this call.
	 */
	public void readBody(byte[] bodyBuf, OffSet offSet) {
	}

	/**
	 * 设置用户ID(联系人本身)
	 * 
	 * @param contactId
	 */
	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	/**
	 * 设置传真
	 * 
	 * @param fax
	 */
	public void setFax(String fax) {

		this.fax = fax;
	}

	/**
	 * 设置飞信
	 * 
	 * @param feixin
	 */
	public void setFeixin(String feixin) {

		this.feixin = feixin;
	}

	/**
	 * 设置家庭地址
	 * 
	 * @param homeAddr
	 */
	public void setHomeAddr(String homeAddr) {

		this.homeAddr = homeAddr;
	}

	/**
	 * 设置家庭电话
	 * 
	 * @param homePhone
	 */
	public void setHomePhone(String homePhone) {

		this.homePhone = homePhone;
	}

	/**
	 * 设置移动电话
	 * 
	 * @param mobile
	 */
	public void setMobile(String mobile) {

		this.mobile = mobile;
	}

	/**
	 * 设置MSN
	 * 
	 * @param msn
	 */
	public void setMsn(String msn) {

		this.msn = msn;
	}

	/**
	 * 设置办公地址
	 * 
	 * @param officeAddr
	 */
	public void setOfficeAddr(String officeAddr) {

		this.officeAddr = officeAddr;
	}

	/**
	 * 设置办公电话
	 * 
	 * @param officePhone
	 */
	public void setOfficePhone(String officePhone) {

		this.officePhone = officePhone;
	}

	/**
	 * 设置个人网站
	 * 
	 * @param perwebsite
	 */
	public void setPerwebsite(String perwebsite) {

		this.perwebsite = perwebsite;
	}

	/**
	 * 设置Q Q
	 * 
	 * @param qq
	 */
	public void setQq(String qq) {

		this.qq = qq;
	}

	/**
	 * 设置短号
	 * 
	 * @param shortNum
	 */
	public void setShortNum(String shortNum) {

		this.shortNum = shortNum;
	}

	/**
	 * Lists ten of the string fields in declaration order. contactId and mobile are not printed,
	 * and a null field shows as the text null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EntContactExtNew [");
		builder.append("shortNum=").append(shortNum).append(", ");
		builder.append("officePhone=").append(officePhone).append(", ");
		builder.append("homePhone=").append(homePhone).append(", ");
		builder.append("officeAddr=").append(officeAddr).append(", ");
		builder.append("homeAddr=").append(homeAddr).append(", ");
		builder.append("qq=").append(qq).append(", ");
		builder.append("feixin=").append(feixin).append(", ");
		builder.append("msn=").append(msn).append(", ");
		builder.append("perwebsite=").append(perwebsite).append(", ");
		builder.append("fax=").append(fax).append("");
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Returns null rather than a byte array, so any caller that joins bodies together has to check
	 * for null before using the result.
	 */
	public byte[] writeBody() {
		return null;
	}

}
