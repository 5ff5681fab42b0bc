/*
 * Holds a list of EntInfo records as a MessageBody property; the setter stores the given list and
 * the getter hands back that same instance.
 */
package com.melbevex.txl.protocol.message.login;

import com.melbevex.txl.protocol.message.MessageBody;
import com.melbevex.txl.protocol.message.tool.EntInfo;

import java.util.List;

/**
 * 企业列表响应
 */
public class GetEntListRsp extends MessageBody {
	private List<EntInfo> entInfoList;

	public List<EntInfo> getEntInfoList() {
		return entInfoList;
	}

	public void setEntInfoList(List<EntInfo> entInfoList) {
		this.entInfoList = entInfoList;
	}

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] data) {
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}
}
