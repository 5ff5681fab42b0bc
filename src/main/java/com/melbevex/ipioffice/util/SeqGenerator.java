/*
 * Hands out sequence numbers 1, 2, 3 and so on under the instance lock, wrapping from
 * Integer.MAX_VALUE back to 1, so 0 and negatives never occur.
 */
package com.melbevex.ipioffice.util;

/**
 * 全进程唯一的消息序号
 */
public class SeqGenerator {

	private static final SeqGenerator instance = new SeqGenerator();

	private int seq = 0;

	public static SeqGenerator getInstance() {
		return instance;
	}

	public synchronized int nextSeq() {
		if (seq == Integer.MAX_VALUE) {
			seq = 0;
		}
		return ++seq;
	}
}
