package com.melbevex.ipioffice.fileThread;

/**
 * 可由 FileThreadMonitor 监控的文件传输任务
 */
public interface FileTransferTask {
	boolean isFinished();
}
