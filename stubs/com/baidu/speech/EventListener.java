// Stand-in for the Baidu speech SDK: receives recognition events (asr.ready, asr.partial, asr.finish).
package com.baidu.speech;

public interface EventListener {
	void onEvent(String name, String params, byte[] data, int offset, int length);
}
