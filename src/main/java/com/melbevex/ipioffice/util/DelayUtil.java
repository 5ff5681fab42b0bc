/*
 * Runs tasks on one shared cached thread pool and sleeps without throwing.
 */
package com.melbevex.ipioffice.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务执行与线程休眠
 */
public class DelayUtil {

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void execute(Runnable task) {
		executor.execute(task);
	}

	public static void sleep(long ms) {
		try {
			// An interrupt ends the sleep early, and the exception is swallowed.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
