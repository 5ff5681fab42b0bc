/*
 * Base for message bodies. Its public readObject and writeObject only forward to the protected
 * readBody and writeBody that subclasses implement, and toString renders the object through
 * fastjson, which reads its bean getters.
 */
package com.melbevex.txl.protocol.message;

import com.alibaba.fastjson.JSON;

/**
 * <p>Description: 消息体。writeBody() 返回 null 的消息体按 JSON（fastjson，GBK）收发，
 * 否则按 writeBody()/readBody() 的二进制收发（见 Message）</p>
 */
public abstract class MessageBody {

	protected abstract int getBody_Length();

	protected abstract void readBody(byte[] data);

	protected abstract byte[] writeBody();

	public void readObject(byte[] data) {
		readBody(data);
	}

	public byte[] writeObject() {
		return writeBody();
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
