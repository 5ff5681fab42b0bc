/*
 * Subscription request bean that adds a user id, ConferenceKey, address, expiry value and control
 * type to the shared CommonReqResp fields.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;

public class SubscribeConference extends CommonReqResp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Separate from HttpHead.userId and CommonReqResp.contactId; nothing here copies values
	 * between them.
	 */
	private String userId;
	private ConferenceKey conferenceKey;
	private String address;
	/**
	 * A primitive long, so an unset expiry reads as 0. Nothing here fixes its unit.
	 */
	private long expire;
	private String controlType;
	
	
	
	
	public SubscribeConference() {
		
	}


	
	
	/**
	 * Fills four fields. controlType stays null until setControlType is called, and the inherited
	 * fields stay at their defaults.
	 */
	public SubscribeConference(String userId, ConferenceKey conferenceKey, String address, long expire) {
		super();
		this.userId = userId;
		this.conferenceKey = conferenceKey;
		this.address = address;
		this.expire = expire;
	}

	



	public String getAddress() {
		return address;
	}


	public ConferenceKey getConferenceKey() {
		return conferenceKey;
	}


	public String getControlType() {
		return controlType;
	}


	public long getExpire() {
		return expire;
	}


	public String getUserId() {
		return userId;
	}


	public void setAddress(String address) {
		this.address = address;
	}


	public void setConferenceKey(ConferenceKey conferenceKey) {
		this.conferenceKey = conferenceKey;
	}


	public void setControlType(String controlType) {
		this.controlType = controlType;
	}


	public void setExpire(long expire) {
		this.expire = expire;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	

}
