package com.melbevex.ipioffice.net;

/**
 * WebSocket 推送与连接事件的监听：type 为命令字（连接事件为 999/1000/1001/1002，obj 为 null）
 */
public interface ResponseListener {
	void onResponse(int type, Object obj);
}
