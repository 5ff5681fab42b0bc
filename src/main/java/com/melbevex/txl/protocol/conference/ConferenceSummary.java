/*
 * Short listing entry for one conference: state, cycle number, begin and end times, id, convener
 * and subject, with the same names and types as the matching fields of ConfParticularInfo. It does
 * not extend CommonReqResp, so it has no command, sequence or credential fields. QueryListResult
 * carries a list of these.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;

public class ConferenceSummary implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * An unset state or cycle number reads as 0, and the string fields read as null.
	 */
	private long confState;
	private long iCycleNo;
	private String strBeginTime;
	private String strConfID;
	private String strConvener;
	private String strEndTime;
	private String strSubject;
	
	
	
	
	public ConferenceSummary() {
		
	}


	public long getConfState() {
		return confState;
	}


	public long getICycleNo() {
		return iCycleNo;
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


	public String getStrEndTime() {
		return strEndTime;
	}


	public String getStrSubject() {
		return strSubject;
	}


	public void setConfState(long confState) {
		this.confState = confState;
	}


	public void setICycleNo(long iCycleNo) {
		this.iCycleNo = iCycleNo;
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


	public void setStrEndTime(String strEndTime) {
		this.strEndTime = strEndTime;
	}


	
	public void setStrSubject(String strSubject) {
		this.strSubject = strSubject;
	}
	
	

	
	

}
