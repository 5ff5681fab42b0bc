/*
 * Response to a conference list query. It carries a result code, a list of ConferenceSummary
 * entries and a total record count, on top of the shared CommonReqResp fields.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;
import java.util.List;

public class QueryListResult extends CommonReqResp implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private long iResult;
	private List<ConferenceSummary> sqSummaryList;
	/**
	 * Set independently of the list, so it need not equal the list's size.
	 */
	private long lTotalRecords;
	
	
	
	
	public QueryListResult() {
		
	}
	
	
	
	public long getIResult() {
		return iResult;
	}
	public List<ConferenceSummary> getSqSummaryList() {
		return sqSummaryList;
	}
	public long getlTotalRecords() {
		return lTotalRecords;
	}
	public void setIResult(long iResult) {
		this.iResult = iResult;
	}
	public void setSqSummaryList(List<ConferenceSummary> sqSummaryList) {
		this.sqSummaryList = sqSummaryList;
	}
	public void setlTotalRecords(long lTotalRecords) {
		this.lTotalRecords = lTotalRecords;
	}
	
	
	
	

}
