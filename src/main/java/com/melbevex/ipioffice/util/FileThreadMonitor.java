/*
 * Polls a file transfer task once a second on its own thread until the task reports it has
 * finished or stop is called. Each instance has its own running flag, which every thread that
 * instance starts shares.
 */
package com.melbevex.ipioffice.util;

import com.melbevex.ipioffice.fileThread.FileTransferTask;

/**
 * 文件上传下载线程监控器
 */
public class FileThreadMonitor {

    private final String tag = FileThreadMonitor.class.getName();

    /**
     * volatile, so check threads see a stop promptly; start sets it true again for all of this
     * instance's threads.
     */
    private volatile boolean running = false;

    /**
     * 停止
     */
    public void stop() {
        running = false;
    }

    /**
     * 启动
     * @param task
     */
    public void start(FileTransferTask task) {
        running = true;
        CheckThread thread = new CheckThread(task);
        thread.start();
        LogUtil.debug(tag, "检查线程：" + thread.getName());
    }


    // 该线程用于检测文件传输线程的状态
    private class CheckThread extends Thread {
        private FileTransferTask task;

        public CheckThread(FileTransferTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            while (task != null) {
                // Exits on the first check that finds the task finished or running false; a null
                // task exits immediately.
                if (task.isFinished() || !running) {
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Interrupts are logged, and polling continues.
                        LogUtil.e(tag, "休眠异常：" + e);
                    }
                }
            }
        }
    }
}
