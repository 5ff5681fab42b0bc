/*
 * Base bean for conference requests and responses, holding the fields every subclass shares:
 * device type, command number, contact and enterprise ids, credential string, sequence number and
 * an HttpHead.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;

//通用属性
public class CommonReqResp implements Serializable {
	

	private static final long serialVersionUID = 1L;
	
	protected  Long clientType;  //登陆设备类型
	protected  int cmd;          //消息ID
	protected  Long contactId;   //联系人ID
	protected  Long entId;   //企业ID
	
	protected  String token;     //登陆凭证
	protected  int seq;          //消息序列号
	protected  HttpHead head;
	
	
	
	public CommonReqResp() {
		
	}


	public Long getClientType() {
		return this.clientType;
	}


	public int getCmd() {
		return this.cmd;
	}


	public Long getContactId() {
		return this.contactId;
	}
	
	/**
	 * Maps an unset enterprise id to 0L, so callers that unbox the result never get null.
	 * contactId and clientType have no such default.
	 */
	public Long getEntId() {
		if (this.entId == null){
			return 0L;
		}
		return this.entId;
	}


	/**
	 * Creates an empty HttpHead on the first call and stores it, so later calls return that same
	 * instance and edits made to it persist.
	 */
	public HttpHead getHead() {
		if(this.head == null) {
			head = new HttpHead();
		}
		return head;
	}


	public int getSeq() {
		return this.seq;
	}


	public String getToken() {
		return this.token;
	}


	public void setClientType(Long clientType) {
		this.clientType = clientType;
	}


	public void setCmd(int cmd) {
		this.cmd = cmd;
	}


	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}
	
	public void setEntId(Long entId) {
		this.entId = entId;
	}

	public void setHead(HttpHead head) {
		this.head = head;
	}


	public void setSeq(int seq) {
		this.seq = seq;
	}


	public void setToken(String token) {
		this.token = token;
	}
	
	
	

}
