/*
 * Response bean for creating a conference. On top of the CommonReqResp fields it adds a result
 * code, member limit, available-resources string, password, conference id and data address.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;

public class CreateResult extends CommonReqResp implements Serializable {
	

	private static final long serialVersionUID = 1L;
	private long iMaxMember;
	/**
	 * The no-argument constructor leaves the result code at 0, so a reader cannot tell a zero
	 * result from an unset one.
	 */
	private long iResult;  
	private String iResultourceAvailable;  //可用资源
	private Password stPassword;
	private String strConfID;
	private String strDataAddr;
	
	
	/**
	 * Sets only the result code. Every other field keeps its default of 0 or null.
	 */
	public CreateResult(long result) {
		 this.iResult = result;
	}
	
	public CreateResult() {
		
	}
	
	
	public long getIMaxMember() {
		return iMaxMember;
	}
	public long getIResult() {
		return iResult;
	}
	public String getIResultourceAvailable() {
		return iResultourceAvailable;
	}
	public Password getStPassword() {
		return stPassword;
	}
	public String getStrConfID() {
		return strConfID;
	}
	public String getStrDataAddr() {
		return strDataAddr;
	}
	public void setIMaxMember(long iMaxMember) {
		this.iMaxMember = iMaxMember;
	}
	public void setIResult(long iResult) {
		this.iResult = iResult;
	}
	public void setIResultourceAvailable(String iResultourceAvailable) {
		this.iResultourceAvailable = iResultourceAvailable;
	}
	public void setStPassword(Password stPassword) {
		this.stPassword = stPassword;
	}
	public void setStrConfID(String strConfID) {
		this.strConfID = strConfID;
	}
	public void setStrDataAddr(String strDataAddr) {
		this.strDataAddr = strDataAddr;
	}
	
	
	
	
	
	

}
