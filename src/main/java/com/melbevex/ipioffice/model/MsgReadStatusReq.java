/*
 * Pairs a pending read-receipt request with its remaining retry count; both stay 0 and null until
 * their setters are called.
 */
package com.melbevex.ipioffice.model;

import com.melbevex.txl.protocol.message.im.MsgReadedReq;

/**
 * 等待服务端确认的已读回执（count 为剩余重发次数）
 */
public class MsgReadStatusReq {
	private int count;
	private MsgReadedReq req;

	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public MsgReadedReq getReq() { return req; }
	public void setReq(MsgReadedReq req) { this.req = req; }
}
