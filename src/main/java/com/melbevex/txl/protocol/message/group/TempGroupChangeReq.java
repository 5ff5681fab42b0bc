/*
 * Wraps a list of TempGroupChange entries with a token. The list can be read and set, while the
 * token can only be set.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

import java.util.List;

/**
 * 讨论组成员变更请求
 */
public class TempGroupChangeReq extends BaseMessage {
	private List<TempGroupChange> list;
	private int token;

	public TempGroupChangeReq() {

	}

	public TempGroupChangeReq(int cmd) {
		super(cmd);
	}

	public List<TempGroupChange> getList() {
		return list;
	}

	public void setList(List<TempGroupChange> list) {
		this.list = list;
	}

	public void setToken(int token) {
		this.token = token;
	}
}
