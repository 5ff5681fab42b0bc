/*
 * Holds one blocked text message: row id, sender name and number, message body and time as text.
 * Every field starts at its default and is filled only through the setters.
 */
package com.melbevex.ipioffice.model;

/**
 * 被拦截的短信
 */
public class InterceptedSMS {
	private int id;
	private String name;
	private String phoneNumber;
	private String content;
	private String time;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
}
