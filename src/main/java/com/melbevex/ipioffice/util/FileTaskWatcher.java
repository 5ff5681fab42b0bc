/*
 * Polls a download task once a second on a background thread until the task reports a timeout or
 * the running flag is cleared. The eagerly created singleton holds one flag for every watch thread
 * it starts, so stop ends all watchers still polling, and start sets the flag back to true for all
 * of them.
 */
package com.melbevex.ipioffice.util;

import android.util.Log;

import com.melbevex.ipioffice.fileThread.FileDownloadTask;

/**
 * 文件下载线程监控器
 */
public class FileTaskWatcher {

    private static FileTaskWatcher instance = new FileTaskWatcher();

    private FileTaskWatcher() {}

    public static FileTaskWatcher getInstance() {
        return instance;
    }

    private final String tag = FileTaskWatcher.class.getName();

    /**
     * volatile, so each watch thread sees a stop without extra locking.
     */
    private volatile boolean running = false;

    /**
     * 停止
     */
    public void stop() {
        if(running) {
            // Flips a true flag to false; calling stop when not running does nothing.
            running = !running;
        }
    }

    /**
     * 监控下载线程
     * @param task
     */
    public void start(FileDownloadTask task){
        running = true;
        new WatchThread(task).start();
    }

    // 该线程用于监控下载线程的状态
    private class WatchThread extends Thread {
        private FileDownloadTask task;

        public WatchThread(FileDownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            while (task != null) {
                // checkTimeout is called once per second, and the loop ends on its first true
                // result. A null task makes the thread exit at once.
                if (task.checkTimeout() || !running) {
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop keeps polling.
                        Log.e(tag, "休眠异常：" + e);
                    }
                }
            }
        }
    }
}
