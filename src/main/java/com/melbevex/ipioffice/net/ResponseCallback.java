package com.melbevex.ipioffice.net;

/**
 * TCP 应答回调：BaseNetHandler 的读线程按应答命令字找到它，传入解好消息体的 txl.protocol.message.Message
 */
public interface ResponseCallback {
	void onResponse(Object msg);
}
