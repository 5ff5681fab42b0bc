/*
 * Upgrade response properties on a MessageBody: download url, version string, size, distributeTime
 * and desc, each with a plain getter and setter.
 */
package com.melbevex.txl.protocol.message.set;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 客户端升级响应
 */
public class ClientAutoUpdateRsp extends MessageBody {
	private String url;
	/**
	 * Text, unlike the short clientVersion in LoginReq, so the two need converting before they can
	 * be compared.
	 */
	private String version;
	/**
	 * An int, so it cannot exceed Integer.MAX_VALUE.
	 */
	private int size;
	/**
	 * A long; this class fixes no unit for it.
	 */
	private long distributeTime;
	private String desc;

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public int getSize() {
		return size;
	}

	public long getDistributeTime() {
		return distributeTime;
	}

	public String getDesc() {
		return desc;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setDistributeTime(long distributeTime) {
		this.distributeTime = distributeTime;
	}

	public void setDesc(String desc) {
		this.desc = desc;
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
