/*
 * Writes a downloaded file's bytes into a memory-mapped region of a local file, starting from the
 * position saved earlier. The constructor chooses the target file and maps the bytes still
 * missing. onDataReceived, called from another thread, puts each chunk on a blocking queue that
 * run drains. After each written chunk, run reports progress through the handler, saves the
 * position, sends a command-26 request for the next chunk and waits on the task's monitor until it
 * is notified. The loop ends when the file is complete, after 60 seconds without data, or once
 * stopped is set, for example by checkTimeout.
 */
package com.melbevex.ipioffice.fileThread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melbevex.ipioffice.activity.YunFileFragmentActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileDownloadDao;
import com.melbevex.ipioffice.model.FileDownloadReq;
import com.melbevex.ipioffice.model.MyFileInfo;
import com.melbevex.ipioffice.net.BlockQueue;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.util.FileTaskWatcher;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

import org.apache.http.ConnectionClosedException;

/**
 * 下载任务，将接收到的文件数据写入本地文件
 */
public class FileDownloadTask implements Runnable{

	/** 日志标记 */
	private final String tag = FileDownloadTask.class.getName();
	/** 消息处理器 */
	private Handler handler;
	/** 随机访问文件 */
	private RandomAccessFile randomAccessFile = null;
	/** 用于高效读写文件的通道 */
	private FileChannel fileChannel;
	/** 内存映射文件 */
	private MappedByteBuffer buffer;
	/**
	 * Holds the file length and the shared position, which run updates after every chunk.
	 */
	private MyFileInfo fileInfo;

	//最后一次接收到数据的时间
	private long lastReceiveTime;

	/**
	 * Byte offset in the file where the mapped region begins, so position 0 in buffer is this
	 * offset in the file.
	 */
	private long startPosition;
	/**
	 * Absolute file offset just past the last written chunk.
	 */
	private long position;
	private long fileId;

	/**
	 * Hands chunks from the thread calling onDataReceived to the thread running run.
	 */
	private BlockQueue queue;
	/** 下载保存的本地文件 */
	private File targetFile = null;
	private Context context;
	private FileDownloadDao database;
	private MainApplication app;
	private ChatNetClient connection;

	/** 标记，是否是本地文件,如果是，则下载到指定文件路径 */
	private boolean local;

	/** 是否停止标记 */
	private volatile boolean stopped = false;

	/** 最后一次写入文件的时间，用于判断是否超时*/
	private long lastWriteTime = System.currentTimeMillis();
	/** 超时时间*/
	private final long timeoutMillis = 60*1000;

	/** 接收数据超时时间 */
	private final int socketTimeout = 60*1000;

	/**
	 * Keyed by file id; run uses this task's entry to start the watcher and as the condition for
	 * waiting.
	 */
	private Map<Long, FileDownloadTask> tasks;

	/**
	 * File preparation runs here, so a failure sets stopped and reports failure before run is
	 * called; the handler must already be usable.
	 */
	public FileDownloadTask(MyFileInfo fileInfo, Context context, Handler handler, Map<Long, FileDownloadTask> tasks, FileDownloadDao database, boolean local, ChatNetClient connection){
		this.fileInfo = fileInfo;
		this.fileId = fileInfo.getId();
		this.startPosition = fileInfo.getPosition();
		position = this.startPosition;
		queue = new BlockQueue();
		this.context = context;
		this.handler = handler;
		this.tasks = tasks;
		this.database = database;
		this.local = local;
		this.connection = connection;
		prepareFile();
		app = (MainApplication) context.getApplicationContext();
	}

	/**
	 * 使用Toast显示消息
	 * @param message
	 */
	private void showToast(final String message){
		handler.post(new Runnable() { 
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * 关闭流
	 * @param closeables
	 */
	private void closeAll(Closeable... closeables){
		if(closeables != null){
			for(Closeable closeable:closeables){
				if(closeable != null){
					try {
						closeable.close();
					} catch (IOException e) {
						LogUtil.e(tag, "关闭流出错："+e);
					}
				}
			}
		}
	}

	/**
	 * A local download keeps its given path; otherwise a name is generated in the app file
	 * directory and recorded in the database and in fileInfo. The mapping covers only the
	 * remaining bytes: length 1000 with startPosition 400 maps 600 bytes at offset 400.
	 */
	private void prepareFile() {

		if (local) {//如果是指定地址的文件，那么就直接保存到该地址
			targetFile = new File(fileInfo.getClientFileUrl());
		} else {
			String directory = StorageUtil.getFileDir(context);
			String tempFileName = fileInfo.getFileName();
			if (tempFileName != null) {
				// Keeps only the last path element, so "a/b.txt" becomes "b.txt".
				tempFileName = new File(tempFileName).getName();
			}
			String filePath = FileTypeUtil.generateFileName(directory, tempFileName, 1, tempFileName);
			String tempFilePath = directory + File.separator + filePath;
			//添加下载文件路径到数据库
			database.setDownloadPath(tempFilePath, filePath, fileId);
			//添加下载文件路径到当前内存缓存
			fileInfo.setClientFileUrl(tempFilePath);
			targetFile = new File(directory, filePath);
		}
		try {
			// "rwd" mode writes content changes to storage synchronously.
			randomAccessFile = new RandomAccessFile(targetFile, "rwd");
			fileChannel = randomAccessFile.getChannel();
			buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, startPosition, fileInfo.getFileLength() - startPosition);
		} catch (FileNotFoundException e) {
			stopped = true;
			closeAll(randomAccessFile, fileChannel);
			reportFailure();
			showToast("下载失败");
			LogUtil.e(tag, "下载文件保存时异常:" + e);
		} catch (IOException e) {
			stopped = true;
			closeAll(randomAccessFile, fileChannel);
			reportFailure();
			showToast("下载失败");
			LogUtil.e(tag, "下载文件保存时异常:" + e);
		}
	}
	/**
	 * Sends handler message 2 and stores download state 3 for this file.
	 */
	private void reportFailure(){
		handler.sendEmptyMessage(2);
		database.updateState(3, fileId);
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}
	/**
	 * 设置停止标记
	 * @param stopped
	 */
	public void setStopped(boolean stopped){
		this.stopped = stopped;
	}

	/**
	 * 当文件块数据包接收到后，将其放到阻塞队列中
	 * @param fileData
	 */
	public void onDataReceived(byte[] fileData){
		lastReceiveTime = System.currentTimeMillis();
		queue.put(fileData);
	}

	/**
	 * 检查是否超时
	 * @return true表示timeout
	 */
	public boolean checkTimeout(){
		// lastWriteTime starts at construction and changes only after run writes a chunk.
		if(System.currentTimeMillis() - lastWriteTime > timeoutMillis){
			FileTaskWatcher.getInstance().stop();
			// Marks the registered task stopped and notifies it while holding its monitor, so a
			// run blocked in wait can wake and leave its loop.
			if(YunFileFragmentActivity.downloadTasks.get(fileId) !=null){
				YunFileFragmentActivity.downloadTasks.get(fileId).setStopped(true);
				synchronized(YunFileFragmentActivity.downloadTasks.get(fileId)){
					YunFileFragmentActivity.downloadTasks.get(fileId).notify();
				}
			}
			reportFailure();
			return true;
		}else{
			return false;
		}
	}  

	@Override
	public void run() {
		if(tasks.get(fileId)!=null){
			FileTaskWatcher.getInstance().start(tasks.get(fileId));
		}
		// Resets the clock before the first poll, so the 60-second timeout counts from the start
		// of run.
		lastReceiveTime = System.currentTimeMillis();
		byte[] fileData = (byte[]) queue.poll(1000);
		// State 2 is stored only when preparation succeeded.
		if(!stopped){
			database.updateState(2, fileId);
		}
		while(!stopped){
			if(fileData == null){
				fileData = (byte[]) queue.poll(1000);
				if(fileData == null){
					//如果已经超时，则认为下载失败
					if (System.currentTimeMillis() - lastReceiveTime >= socketTimeout){
						showToast("已超时,下载失败!");
						reportFailure();
						LogUtil.e(tag, "保存文件超时，结束");
						break;
					}
				}
			}else{
				try {
					// A put that does not fit the remaining mapping is only logged, and position
					// still advances by the chunk length.
					buffer.put(fileData);
				} catch (Exception e) {
					LogUtil.e(tag, "Exception:" + e);
				}
				position += fileData.length;
				fileInfo.setPosition(position);
				// Progress is reported only while position does not pass the file length.
				if(position <= fileInfo.getFileLength()){
					Message msg = Message.obtain(handler);
					Bundle b = new Bundle();
					b.putLong("position", position);
					msg.what = 1;
					msg.setData(b);
					handler.sendMessage(msg);
				}
				database.updatePosition(position, fileId);
				lastWriteTime = System.currentTimeMillis(); //文件写进本地的时间
				// Bytes remain, so the next chunk is requested and the thread waits for it.
				if (fileInfo.getPosition() < fileInfo.getFileLength()) {
					FileDownloadReq downloadReq = new FileDownloadReq();
					downloadReq.setCmd(26);
					downloadReq.setSeq(SeqGenerator.getInstance().nextSeq());
					downloadReq.setContactId(MainApplication.contactId);
					downloadReq.setFileId(fileId);

					// 先持有锁再发请求，收到数据后的 notify 不会早于 wait
					synchronized (this) {
						try{
							connection.send(downloadReq);
						}catch(ConnectionClosedException e){
							LogUtil.e(tag, "ConnectionClosedException:"+e);
							reportFailure();
						}catch(IOException e){
							LogUtil.e(tag, "IOException:"+e);
							reportFailure();
						}
					try {
						if(tasks.get(fileId) != null){
							synchronized (tasks.get(fileId)) {
								wait();
							}
						}
					} catch (InterruptedException e) {
						LogUtil.e(tag, "InterruptedException:"+e);
					}
					}
					// After waking, waits up to one second for the chunk that arrived.
					fileData = (byte[]) queue.poll(1000);
				}else{//如果已下载完毕退出循环
					// Stores state 1 and a completion timestamp, then sends handler message 3.
					database.updateState(1, fileId);
					database.markCompleted(StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"), fileInfo.getFileLength(), fileId);
					handler.sendEmptyMessage(3);
					LogUtil.info(tag, "文件下载完成，结束");
					break;
				}
			}
		}


		// Runs on every exit from the loop, including timeout and stop.
		closeAll(randomAccessFile, fileChannel);

		if(buffer != null){
			buffer.clear();
			buffer = null;
		}
		LogUtil.e(tag, "下载文件处理完成");
		FileTaskWatcher.getInstance().stop();

	}

}
