/*
 * Each call starts its own daemon Timer thread, which does not keep the process alive. Runs use
 * fixed-delay timing, and an exception thrown by task ends that thread and all later runs.
 */
package com.melbevex.ipioffice.fileThread.async;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台定时任务：delayMs 后每隔 periodMs 执行一次，调用方用返回的 Timer 取消
 */
public class AsyncScheduler {

	public static Timer schedule(final Runnable task, long delayMs, long periodMs) {
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				task.run();
			}
		}, delayMs, periodMs);
		return timer;
	}
}
