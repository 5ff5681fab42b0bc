/*
 * Bundle of six strings (identity, key, user id, password, timestamp, token) that CommonReqResp
 * carries as its head. CommonReqResp.getHead builds one with the empty constructor, which leaves
 * all six null until they are set. The six-argument constructor takes them in the same order as
 * the fields are declared.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;

public class HttpHead implements Serializable {

	private static final long serialVersionUID = 1L;
	private String identity;
	private String key;
	private String userId;
	private String passwd;
	private String timestamp;
	/**
	 * Separate from the token field of CommonReqResp; setting one does not change the other.
	 */
	private String token;

	public HttpHead() {
		
	}
	
	public HttpHead(String identity, String key, String userId, String passwd, String timestamp, String token) {
		super();
		this.identity = identity;
		this.key = key;
		this.userId = userId;
		this.passwd = passwd;
		this.timestamp = timestamp;
		this.token = token;
	}
	
	public String getIdentity() {
		return this.identity;
	}
	public String getKey() {
		return this.key;
	}
	public String getPasswd() {
		return this.passwd;
	}
	public String getTimestamp() {
		return this.timestamp;
	}
	public String getToken() {
		return this.token;
	}
	public String getUserId() {
		return this.userId;
	}
	public void setIdentity(String identity) {
		this.identity = identity;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
	

	

}
