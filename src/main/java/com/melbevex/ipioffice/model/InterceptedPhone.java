/*
 * Holds one blocked incoming call: a row id, the caller's name and number, and the time as text,
 * all reached through plain getters and setters.
 */
package com.melbevex.ipioffice.model;

/**
 * 被拦截的来电
 */
public class InterceptedPhone {
	private int id;
	private String name;
	private String phoneNumber;
	private String time;

	public InterceptedPhone() {
	}

	/**
	 * Sets only number and name; id stays 0 and time stays null until their setters are called.
	 */
	public InterceptedPhone(String phoneNumber, String name) {
		this.phoneNumber = phoneNumber;
		this.name = name;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
}
