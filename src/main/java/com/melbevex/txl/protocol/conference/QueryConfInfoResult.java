/*
 * Response to a conference detail query. It pairs a result code and conference id with the
 * ConfParticularInfo detail record, on top of the shared CommonReqResp fields.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;

public class QueryConfInfoResult extends CommonReqResp implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private ConfParticularInfo  confInfo;
	private long iResult;
	/**
	 * Not kept in step with confInfo's own strConfID, so each must be set separately.
	 */
	private String strConfID;
	
	

	public QueryConfInfoResult() {
		
	}



	public ConfParticularInfo getConfInfo() {
		return confInfo;
	}



	public long getIResult() {
		return iResult;
	}



	public String getStrConfID() {
		return strConfID;
	}



	public void setConfInfo(ConfParticularInfo confInfo) {
		this.confInfo = confInfo;
	}



	public void setIResult(long iResult) {
		this.iResult = iResult;
	}



	public void setStrConfID(String strConfID) {
		this.strConfID = strConfID;
	}
	
	
	
	

}
