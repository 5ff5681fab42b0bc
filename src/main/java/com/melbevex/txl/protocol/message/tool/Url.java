/*
 * Serializable server address entry: a key naming the server, its ip and port, and an httpurl.
 * port is a String, so turning it into a number and checking its range are left to callers.
 */
package com.melbevex.txl.protocol.message.tool;

import java.io.Serializable;

/**
 * 服务器地址，key 如 msgServer、fileServer
 */
public class Url implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String ip;
	private String port;
	private String httpurl;

	public String getKey() {
		return key;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public String getHttpurl() {
		return httpurl;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setHttpurl(String httpurl) {
		this.httpurl = httpurl;
	}
}
