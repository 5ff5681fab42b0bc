/*
 * Detail record for one conference. It carries the shared CommonReqResp fields plus state, cycle
 * number, member limit, operator id, member and record lists, type, password and descriptive
 * strings. Every getter returns the stored value and every setter overwrites it, with no checks or
 * conversions. QueryConfInfoResult holds one of these as its confInfo.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;
import java.util.List;

public class ConfParticularInfo extends CommonReqResp  implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String confCtrlFlag;
	/**
	 * The numeric fields are primitive long, so an unset value reads as 0 rather than null, unlike
	 * the Long fields inherited from CommonReqResp.
	 */
	private long confState;
	private long iCycleNo;
	private long iMaxMember;
	private long operateID;
	/**
	 * Both lists are null until they are set.
	 */
	private List<User>  sqMemberList;
	private List<String>  sqRecordList;
	private ConferenceType stConferenceType;
	private Password stPassword;
	private String strAgenda;
	/**
	 * Begin and end times are kept as strings. Nothing here parses them or checks that the end
	 * comes after the start.
	 */
	private String strBeginTime;
	/**
	 * ConferenceSummary, CreateResult and QueryConfInfoResult have fields with this same name, but
	 * nothing links their values.
	 */
	private String strConfID;
	private String strConvener;
	private String strDataURL;
	private String strEndTime;
	private String strMode;
	private String strSubject;
	private String strUserId;

	

	
	
	public ConfParticularInfo() {
		
	}



	public String getConfCtrlFlag() {
		return confCtrlFlag;
	}

	public long getConfState() {
		return confState;
	}

	public long getICycleNo() {
		return iCycleNo;
	}



	public long getIMaxMember() {
		return iMaxMember;
	}



	public long getOperateID() {
		return operateID;
	}



	/**
	 * Returns the stored list itself, so a caller's changes show up in this object. The same holds
	 * for getSqRecordList and for the lists passed to the setters.
	 */
	public List<User> getSqMemberList() {
		return sqMemberList;
	}



	public List<String> getSqRecordList() {
		return sqRecordList;
	}



	public ConferenceType getStConferenceType() {
		return stConferenceType;
	}



	public Password getStPassword() {
		return stPassword;
	}



	public String getStrAgenda() {
		return strAgenda;
	}



	public String getStrBeginTime() {
		return strBeginTime;
	}



	public String getStrConfID() {
		return strConfID;
	}



	public String getStrConvener() {
		return strConvener;
	}



	public String getStrDataURL() {
		return strDataURL;
	}



	public String getStrEndTime() {
		return strEndTime;
	}



	public String getStrMode() {
		return strMode;
	}



	public String getStrSubject() {
		return strSubject;
	}



	public String getStrUserId() {
		return strUserId;
	}



	public void setConfCtrlFlag(String confCtrlFlag) {
		this.confCtrlFlag = confCtrlFlag;
	}



	public void setConfState(long confState) {
		this.confState = confState;
	}



	public void setICycleNo(long iCycleNo) {
		this.iCycleNo = iCycleNo;
	}



	public void setIMaxMember(long iMaxMember) {
		this.iMaxMember = iMaxMember;
	}



	public void setOperateID(long operateID) {
		this.operateID = operateID;
	}



	public void setSqMemberList(List<User> sqMemberList) {
		this.sqMemberList = sqMemberList;
	}



	public void setSqRecordList(List<String> sqRecordList) {
		this.sqRecordList = sqRecordList;
	}



	public void setStConferenceType(ConferenceType stConferenceType) {
		this.stConferenceType = stConferenceType;
	}



	public void setStPassword(Password stPassword) {
		this.stPassword = stPassword;
	}



	public void setStrAgenda(String strAgenda) {
		this.strAgenda = strAgenda;
	}



	public void setStrBeginTime(String strBeginTime) {
		this.strBeginTime = strBeginTime;
	}



	public void setStrConfID(String strConfID) {
		this.strConfID = strConfID;
	}



	public void setStrConvener(String strConvener) {
		this.strConvener = strConvener;
	}



	public void setStrDataURL(String strDataURL) {
		this.strDataURL = strDataURL;
	}



	public void setStrEndTime(String strEndTime) {
		this.strEndTime = strEndTime;
	}



	public void setStrMode(String strMode) {
		this.strMode = strMode;
	}



	public void setStrSubject(String strSubject) {
		this.strSubject = strSubject;
	}



	public void setStrUserId(String strUserId) {
		this.strUserId = strUserId;
	}


	

}
