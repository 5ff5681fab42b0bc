/*
 * Hands received file blocks from a reader thread to a writer thread through an unbounded
 * LinkedBlockingQueue, so put never blocks and poll waits at most the given time.
 */
package com.melbevex.ipioffice.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 收到的文件块队列：读线程放入，写文件的线程取出
 */
public class BlockQueue {
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	public void put(Object item) {
		queue.offer(item);
	}

	/**
	 * 等待 timeoutMs 毫秒仍没有块时返回 null
	 */
	public Object poll(long timeoutMs) {
		try {
			return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// An interrupt while waiting is reported the same way as a timeout: the caller gets
			// null.
			return null;
		}
	}
}
