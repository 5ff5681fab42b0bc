/*
 * Response holding an int msgToken and a list of Url entries, each naming a server by key with ip,
 * port and httpurl, stored and returned by reference.
 */
package com.melbevex.txl.protocol.message.login;

import com.melbevex.txl.protocol.message.MessageBody;
import com.melbevex.txl.protocol.message.tool.Url;

import java.util.List;

/**
 * 服务器地址响应
 */
public class GetServerUrlNewRsp extends MessageBody {
	/**
	 * An int, narrower than the long token held by LoginRsp.
	 */
	private int msgToken;
	private List<Url> urlList;

	public int getMsgToken() {
		return msgToken;
	}

	public List<Url> getUrlList() {
		return urlList;
	}

	public void setMsgToken(int msgToken) {
		this.msgToken = msgToken;
	}

	public void setUrlList(List<Url> urlList) {
		this.urlList = urlList;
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
