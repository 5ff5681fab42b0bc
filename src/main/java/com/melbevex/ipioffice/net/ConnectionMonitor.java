/*
 * Holds one volatile connected flag in a single process-wide instance; stop has the same effect as
 * setConnected(false).
 */
package com.melbevex.ipioffice.net;

/**
 * 消息服务器（WebSocket）连接状态
 */
class ConnectionMonitor {
	private static final ConnectionMonitor instance = new ConnectionMonitor();

	private volatile boolean connected;

	static ConnectionMonitor getInstance() {
		return instance;
	}

	void setConnected(boolean connected) {
		this.connected = connected;
	}

	/** 重新登录前停止监视 */
	void stop() {
		connected = false;
	}
}
