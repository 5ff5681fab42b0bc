/*
 * Handles one incoming LAN connection on its reader thread. A handshake looks up the expected file
 * in LanDownloadRegistry, creates a FileReceiveTask and replies with where each unfinished block
 * should resume. Data messages are counted and passed to that task, and the finish message is
 * answered with success only once the count reaches the file length. handleFileMessage is
 * synchronized, so messages are handled one at a time and the constructor's lock holds them back
 * until connection is set. A handshake must come before any data or finish message, because
 * receiveTask and info are set only there.
 */
package com.melbevex.ipioffice.fileThread;

import android.os.Handler;

import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.LANDownload;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.util.DelayUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.txl.protocol.message.contact.FileTransPointer;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionReq;
import com.melbevex.txl.protocol.message.fileupload.FileUploadBase;

import java.io.IOException;
import java.net.Socket;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 局域网内一次推送的接收端：对方的上传握手（101）答以本机各块的接收位置（32869），
 * 数据块（103）交给 FileReceiveTask 写入并应答，完成通知（102）答以 32870。
 * 运行时登记在 MsgChatActivity.downloadServices。
 */
public class FileStreamTask implements ChatNetClient.ConnectionListener {
	private final String tag = FileStreamTask.class.getName();
	private final ChatNetClient connection;
	/**
	 * Shared with the FileReceiveTask and keyed by sourceId; an entry is added only after a
	 * successful handshake.
	 */
	private final Map<Long, FileReceiveTask> tasks = new HashMap<Long, FileReceiveTask>();
	private FileReceiveTask receiveTask;
	private FileSendInfo info;
	/** 本机已收到的字节数 */
	private long received;

	FileStreamTask(Socket socket) throws IOException {
		// 读线程的第一条消息要等 connection 赋值后再处理
		synchronized (this) {
			connection = new ChatNetClient(socket, this);
		}
	}

	/**
	 * The setters act only after a handshake has created receiveTask. Before that they do nothing,
	 * while stop still closes the connection.
	 */
	public void setHandler(Handler handler) {
		if (receiveTask != null) {
			receiveTask.setHandler(handler);
		}
	}

	public void setStopped(boolean stopped) {
		if (receiveTask != null) {
			receiveTask.setStopped(stopped);
		}
	}

	public void stop() {
		if (receiveTask != null) {
			receiveTask.stopTimer();
		}
		connection.close();
	}

	@Override
	public synchronized void handleFileMessage(Object obj) {
		try {
			switch (((FileUploadBase) obj).getCmd()) {
			case 101:
				onUploadNotice((FileTransactionNoticeReq) obj);
				break;
			case 103:
				FileTransactionReq req = (FileTransactionReq) obj;
				// Counts payload bytes on arrival, before the block is written.
				received += req.getFiledata().length;
				receiveTask.onBlockReceived(req);
				break;
			case 102:
				FileTransactionFinishResp resp = new FileTransactionFinishResp();
				resp.setCmd(32870);
				resp.setSeq(((FileTransactionFinishReq) obj).getSeq());
				resp.setSourceid(info.sourceId);
				// Example: with position 0 and a 200,000-byte file, result is 0 only after 200,000
				// payload bytes have arrived. Fewer bytes give 1 and leave both registrations in
				// place.
				resp.setResult(received >= info.fileLength ? 0 : 1);
				connection.send(resp);
				if (received >= info.fileLength) {
					MsgChatActivity.downloadServices.remove(info.sourceId);
					LanDownloadRegistry.downloads.remove(info.sourceId);
				}
				break;
			}
		} catch (IOException e) {
			LogUtil.e(tag, "局域网接收应答失败: " + e);
		}
	}

	private void onUploadNotice(FileTransactionNoticeReq req) throws IOException {
		FileTransactionNoticeResp resp = new FileTransactionNoticeResp(32869);
		resp.setSeq(req.getSeq());
		resp.setSourceid(req.getSourceid());
		LANDownload download = LanDownloadRegistry.downloads.get(req.getSourceid());
		// An unknown sourceId is refused with result 1 and the connection is closed.
		if (download == null) {
			resp.setResult(1);
			connection.send(resp);
			connection.close();
			return;
		}
		info = download.fileInfo;
		receiveTask = new FileReceiveTask(info, download.context, download.handler, tasks, connection);
		// Starts from the position already recorded in the transfer info, so a resumed transfer
		// adds only new bytes on top of it.
		received = info.position;
		// 每块从本机已写到的位置续收，已满的块不再要
		ArrayList<FileTransPointer> list = new ArrayList<FileTransPointer>();
		for (int i = 0; i < receiveTask.blockCount; i++) {
			MappedByteBuffer buffer = receiveTask.blockBuffers.get("" + i);
			if (buffer != null && buffer.hasRemaining()) {
				FileTransPointer pointer = new FileTransPointer();
				pointer.setBlockId(i);
				// Absolute file offset: with blockLength 65,536, block 2 written up to 1,000 bytes
				// resumes at 132,072.
				pointer.setDownLoadPointer(i * receiveTask.blockLength + buffer.position());
				list.add(pointer);
			}
		}
		resp.setBlockLength((int) receiveTask.blockLength);
		resp.setList(list);
		// This is the number of entries sent, not the total number of blocks.
		resp.setBlockCount(list.size());
		MsgChatActivity.downloadServices.put(info.sourceId, this);
		tasks.put(info.sourceId, receiveTask);
		DelayUtil.execute(receiveTask);
		// The reply goes last, after the task is registered and started.
		connection.send(resp);
	}
}
