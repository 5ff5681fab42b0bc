/*
 * Receives a file that arrives in numbered blocks and writes each block into its own memory-mapped
 * region of a local file, resuming from per-block offsets saved by an earlier run. The constructor
 * derives the block length and count, and prepareFile chooses or reuses the target file, maps one
 * buffer per block and starts a heartbeat timer. onBlockReceived queues each block and
 * acknowledges it at once with command 32871. run drains the queue into the matching buffers and
 * reports progress. On exit, run saves each block's offset, closes the file and the connection,
 * and removes the task. The timer reports a timeout after 30 seconds without data.
 */
package com.melbevex.ipioffice.fileThread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.fileThread.async.AsyncScheduler;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.net.BlockQueue;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionResp;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.apache.http.ConnectionClosedException;

public class FileReceiveTask implements Runnable{
	private final String tag = FileReceiveTask.class.getName();
	private Handler handler;
	private RandomAccessFile randomAccessFile = null;
	private FileChannel fileChannel;
	private File targetFile = null;
	private FileSendInfo sendInfo;
	private long sourceId;
	private FileTransferDao database;
	/**
	 * Volatile because the timer thread and run read it while other threads set it.
	 */
	public volatile boolean stopped = false;
	/**
	 * True only when a saved file name exists and that file is still on disk.
	 */
	boolean resuming = false;
	private Map<Long, FileReceiveTask> tasks;
	private Context context;
	public ChatNetClient connection;
	public long blockLength;
	private BlockQueue queue;
	public int blockCount;
	boolean isArtwork = false;
	/**
	 * Keyed by the block index as a decimal string; blockPositions holds the write offset reached
	 * in each block and is saved when run ends.
	 */
	Map<String, MappedByteBuffer> blockBuffers = new HashMap<String, MappedByteBuffer>();
	Map<String, Integer> blockPositions = new HashMap<String, Integer>();
	private long lastReceiveTime;
	/**
	 * Also acts as run's liveness flag: once stopTimer sets it to null, run's loop exits.
	 */
	Timer heartbeatTimer;
	String savedFileName;

	public FileReceiveTask(FileSendInfo sendInfo, Context context, Handler handler, Map<Long, FileReceiveTask> tasks, ChatNetClient connection) {
		this.sendInfo = sendInfo;
		this.sourceId = sendInfo.sourceId;
		// Uses a block length saved under sourceId + "BlockLength" and otherwise computes one from
		// the file length.
		blockLength = BlockLengthStore.getSavedLong(context, sendInfo.sourceId + "BlockLength", BlockLengthStore.getBlockLength(sendInfo.fileLength));
		try{
			// Ceiling division: 2500 bytes with blockLength 1000 gives 3 blocks, the last holding
			// 500. A blockLength of 0 throws, and the count falls back to 1.
			blockCount = sendInfo.fileLength % blockLength == 0 ? (int)(sendInfo.fileLength / blockLength) : (int)(sendInfo.fileLength / blockLength) + 1;
		}catch(Exception e){
			blockCount = 1;
		}
		queue = new BlockQueue();
		this.context = context;
		this.handler = handler;
		this.connection = connection;
		this.tasks = tasks;
		database = new FileTransferDao(context);
		prepareFile();
	}

	private void showToast(final String message, final int duration) {
		handler.post(new Runnable() { 
			@Override
			public void run() {
				Toast.makeText(context, message, duration).show();
			}
		});
	}
	
	private void closeAll(Closeable ... closeables){
		if(closeables != null){
			for(Closeable closeable : closeables){
				if(closeable != null){
					try {
						closeable.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}
	
	private void prepareFile(){
		String directory;
		// No preview name, or a preview with a nonzero video duration, goes to the file directory;
		// a preview without video is treated as artwork and goes to the picture directory.
		if(StringUtil.isEmpty(sendInfo.previewName)){
			directory = StorageUtil.getFileDir(context);
		}else{
			if(sendInfo.videoDuration != 0){
				directory = StorageUtil.getFileDir(context);
			}else{
				isArtwork = true;
				directory = StorageUtil.getPicDir(context);
			}
		}
		savedFileName = database.getSavedFileName(this.sourceId);
		if(StringUtil.isEmpty(savedFileName)){
			LogUtil.e("===", "=======本地保存的真实文件名不存在========");
			// No saved name means a fresh download, so progress is reset to 0.
			sendInfo.position = 0;
			resuming = false;
			String baseFileName = baseName(sendInfo.fileName);
			if(isArtwork){
				String fileName = "artworkMaster_" + baseFileName;
				savedFileName = FileTypeUtil.generateFileName(directory, fileName , 1, fileName);
			}else{
				savedFileName = FileTypeUtil.generateFileName(directory, baseFileName, 1, baseFileName);
			}
			sendInfo.realFileName = savedFileName;
			if(isArtwork){
				sendInfo.artworkMasterPath = directory + File.separator + savedFileName;
				database.saveArtworkName(savedFileName,this.sourceId);
			}else{
				database.saveFileRecord(savedFileName, directory + File.separator + savedFileName, this.sourceId);
				sendInfo.filePath = directory + File.separator + savedFileName;
			}
			
			targetFile = new File(directory, savedFileName);
		}else{
			targetFile = new File(directory, savedFileName);
			// 文件已存在时从保存的各块位置继续接收
			if(targetFile.exists()){
				resuming = true;
			}else{
				resuming = false;
				sendInfo.position = 0;
			}
		}
		// If opening fails, no buffers or timer are set up, and run skips its loop because stopped
		// is already true.
		try {
			randomAccessFile = new RandomAccessFile(targetFile, "rwd");
			fileChannel = randomAccessFile.getChannel();
		} catch (Exception e) {
			stopped = true;
			closeAll(randomAccessFile, fileChannel);
			return;
		}
		// Block i is mapped from offset blockLength * i; the last block takes the remainder, so
		// 2500 bytes with blockLength 1000 maps block 2 as 500 bytes at 2000. A block whose
		// mapping fails gets no buffer, and its data is later ignored.
		for (int i = 0; i < blockCount; i++) {
			if (i == blockCount - 1) {
				try {
					MappedByteBuffer blockBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, blockLength * i, sendInfo.fileLength - (blockLength * i));
					if (resuming) {
						// The resume offset is read under sourceId followed by the block index,
						// the same key run writes on exit.
						int pos = BlockLengthStore.getSavedInt(MainApplication.instance, "" + sourceId + i, 0);
						blockBuffer.position(pos);
					}
					blockBuffers.put(i+"", blockBuffer);
					
				} catch (Exception e) {
				}
			} else {
				try {
					MappedByteBuffer blockBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, blockLength * i, blockLength);
					if (resuming) {
						int pos = BlockLengthStore.getSavedInt(MainApplication.instance, "" + sourceId + i, 0);
						blockBuffer.position(pos);
					}
					blockBuffers.put(i+"", blockBuffer);
				} catch (Exception e) {
				}
			}
		}
		// Cancels any earlier timer before scheduling a new one.
		stopTimer();
		lastReceiveTime = System.currentTimeMillis();
		// 每5秒检查一次，30秒内未收到数据则判定超时
		heartbeatTimer = AsyncScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				LogUtil.debug(tag, "bong!");
				long currentTime = System.currentTimeMillis();
				// Fires at most once per timer, since reportTimeout cancels it.
				if (currentTime - lastReceiveTime >= 30000 && !stopped) {
					reportTimeout();
				}
				
			}
		}, 5000, 5000);
	}

	private static String baseName(String name){
		return name == null ? null : new File(name).getName();
	}

	/**
	 * Stores down state 2, sends handler message 8 with arg1 2 and sourceId as obj, and stops the
	 * timer, which ends run's loop on its next pass.
	 */
	private void reportTimeout(){
		showToast("已超时,下载失败!", Toast.LENGTH_SHORT);
		MsgChatActivity.closeFileManager(sourceId);
		database.updateDownState((short) 2, sourceId);
		sendInfo.downState = 2;
		Message msg = Message.obtain(handler, 8, sourceId);
		msg.arg1 = 2;
		handler.sendMessage(msg);
		stopTimer();
	}
	
	public void stopTimer() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The block is queued and acknowledged with result 0 before it is written; send failures are
	 * ignored.
	 */
	public void onBlockReceived(FileTransactionReq blockReq) {
		queue.put(blockReq);
		long sourceId = blockReq.getSourceid();
		int blockId = blockReq.getBlockId();
		int seq = blockReq.getSeq();
		FileTransactionResp resp = new FileTransactionResp();
		resp.setCmd(32871);
		resp.setSeq(seq);
		resp.setResult((byte)0);
		resp.setBlockId(blockId);
		resp.setSourceid(sourceId);
		try{
			connection.send(resp);
		}catch(ConnectionClosedException e){
		}catch(IOException e){
		}
	}
	
	/**
	 * Also records the flag in MsgChatActivity.cancelledFlags under this sourceId.
	 */
	public void setStopped(boolean stopped){
		this.stopped = stopped;
		MsgChatActivity.cancelledFlags.put(sourceId, stopped);
	}
	@Override
	public void run() {

		// Down state 1 marks the file as being received.
		sendInfo.downState = 1;
		FileTransactionReq blockReq = (FileTransactionReq) queue.poll(1000);
		byte[] fileData = blockReq != null ? blockReq.getFiledata() : null;
		while (!stopped) {
			if(heartbeatTimer == null){
				break;
			}
			try {
				// A block with no mapped buffer is skipped without advancing progress.
				if (blockReq != null && blockBuffers.get(""+blockReq.getBlockId()) != null) {
					blockBuffers.get(""+blockReq.getBlockId()).put(fileData);
					lastReceiveTime = System.currentTimeMillis();

					blockPositions.put("" + blockReq.getBlockId(), blockBuffers.get(""+blockReq.getBlockId()).position());
					sendInfo.position += fileData.length;
					// Multiplies before dividing in long arithmetic: 1250 of 2500 bytes gives 50.
					int temp = (int) (sendInfo.position * 100 /sendInfo.fileLength);
					if (!stopped) {
						Message m = Message.obtain(handler);
						Bundle b = new Bundle();
						b.putLong("sourceId", sourceId);
						b.putBoolean("isComming", true);
						b.putInt("progress", temp);
						m.what = 5;
						m.setData(b);
						handler.sendMessage(m);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(tag, "Exception:" + e);
			}
			// Completion is judged by the total bytes received, not per block.
			if (sendInfo.position < sendInfo.fileLength) {
				blockReq = (FileTransactionReq) queue.poll(1000);
				if(blockReq != null)
					fileData = blockReq.getFiledata();
			} else {
				// On completion, artwork files get their stored path switched to the artwork path.
				sendInfo.downState = 3;
				database.updateDownState((short) 3, sourceId);
				if(isArtwork){
					database.updateFilePath(sendInfo.artworkMasterPath, sourceId);
					sendInfo.filePath = sendInfo.artworkMasterPath;
				}
				break;
			}
		}
		// Saves each block's offset under the keys prepareFile reads when resuming.
		Iterator<String> keys = blockPositions.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			int value = blockPositions.get(key);
			BlockLengthStore.put(context, sourceId + key, value);
		}
		database.updatePosition(sendInfo.position, sourceId);
		
		closeAll(randomAccessFile,fileChannel);

		if (blockBuffers != null) {
			blockBuffers.clear();
			blockBuffers = null;
		}
		// Cleanup runs on every exit, including timeout, stop and failed preparation.
		tasks.remove(sourceId);
		connection.close();
		stopTimer();

	}

}
