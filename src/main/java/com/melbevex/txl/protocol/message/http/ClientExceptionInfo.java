/*
 * Bundles a client exception report into one Serializable object: clientModel, clientType,
 * clientVersion, entId, errorInfo, mobile and password. It has setters only, so callers fill it
 * and the fields are read back only through serialization.
 */
package com.melbevex.txl.protocol.message.http;

import java.io.Serializable;

/**
 * 客户端异常信息（Gson 上报）
 */
public class ClientExceptionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String clientModel;
	private int clientType;
	private String clientVersion;
	private long entId;
	private String errorInfo;
	private String mobile;
	private String password;

	public void setClientModel(String clientModel) {
		this.clientModel = clientModel;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setEntId(long entId) {
		this.entId = entId;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
