/*
 * A blocked or allowed number with its name. The three-argument constructor leaves id at 0 until
 * setId is called, and the no-argument constructor leaves every field at its default.
 */
package com.melbevex.ipioffice.model;

/**
 * 黑白名单号码（isBlackNumber：1 黑名单，0 白名单）
 */
public class BlackWhiteNumber {
	private int id;
	private String name;
	private String phoneNumber;
	private int isBlackNumber;

	public BlackWhiteNumber() {
	}

	public BlackWhiteNumber(String name, String phoneNumber, int isBlackNumber) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.isBlackNumber = isBlackNumber;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public int getIsBlackNumber() { return isBlackNumber; }
	public void setIsBlackNumber(int isBlackNumber) { this.isBlackNumber = isBlackNumber; }
}
