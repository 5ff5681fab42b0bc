/*
 * Sends one file over an established connection, block by block, starting from the positions the
 * receiver asked for and reading 8K pieces with seek and readFully. A single positions array and
 * the done count drive both the progress messages and what gets saved. The loop checks stopped
 * between pieces, so setStopped(true) takes effect after the current piece. On success only the
 * finish message is sent; on a stop or an I/O error, each block's offset and the overall total are
 * saved for a later resume.
 */
package com.melbevex.ipioffice.fileThread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.txl.protocol.message.contact.FileTransPointer;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionReq;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 上传线程：从上传握手应答（32869）给出的各块位置起，把文件数据分片以 103 发出，发完发 102，
 * 由对方的 32870 确认完成。进度以 what 5 发给 handler（isComming=false）；连接中断时保存各块进度，
 * 以 what 6 通知界面从已传位置续传。
 */
public class FileUploadThread implements Runnable {
	/** 每个 103 分片的数据长度 */
	private static final int PIECE_LENGTH = 8 * 1024;
	private final String tag = FileUploadThread.class.getName();
	private final FileSendInfo file;
	private final List<FileTransPointer> pointers;
	private final Context context;
	private Handler handler;
	private final ChatNetClient connection;
	private final Map<Long, FileUploadThread> tasks;
	private final int blockCount;
	private final long blockLength;
	private volatile boolean stopped;

	public FileUploadThread(FileSendInfo file, List<FileTransPointer> pointers, Context context, Handler handler,
			ChatNetClient connection, Map<Long, FileUploadThread> tasks, int blockCount, long blockLength) {
		this.file = file;
		this.pointers = pointers;
		this.context = context;
		this.handler = handler;
		this.connection = connection;
		this.tasks = tasks;
		this.blockCount = blockCount;
		this.blockLength = blockLength;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	@Override
	public void run() {
		// pointers must hold at least blockCount entries, since entry i is read for every i. done
		// starts as the bytes the receiver already holds: the file length minus what remains in
		// each listed block. Example: a 200,000-byte file with blockLength 65,536, block 1 at
		// 100,000 and block 3 at 196,608 leaves 31,072 and 3,392 bytes, so done is 165,536.
		long[] positions = new long[blockCount];
		long done = file.fileLength;
		for (int i = 0; i < blockCount; i++) {
			positions[i] = pointers.get(i).getDownLoadPointer();
			done -= blockEnd(pointers.get(i)) - positions[i];
		}
		RandomAccessFile input = null;
		try {
			input = new RandomAccessFile(file.filePath, "r");
			byte[] buffer = new byte[PIECE_LENGTH];
			for (int i = 0; i < blockCount && !stopped; i++) {
				FileTransPointer pointer = pointers.get(i);
				long end = blockEnd(pointer);
				while (positions[i] < end && !stopped) {
					// The last piece of a block is shorter: with 3,392 bytes left, one 3,392-byte
					// piece is sent.
					int n = (int) Math.min(PIECE_LENGTH, end - positions[i]);
					input.seek(positions[i]);
					input.readFully(buffer, 0, n);
					FileTransactionReq req = new FileTransactionReq();
					req.setCmd(103);
					req.setSeq(SeqGenerator.getInstance().nextSeq());
					req.setSourceid(file.sourceId);
					req.setBlockId(pointer.getBlockId());
					req.setFiledata(Arrays.copyOf(buffer, n));
					connection.send(req);
					positions[i] += n;
					done += n;
					// 100 由 32870 确认后再报
					if (done < file.fileLength) {
						Message m = Message.obtain(handler);
						Bundle b = new Bundle();
						b.putLong("sourceId", file.sourceId);
						b.putBoolean("isComming", false);
						// Integer division keeps this below 100 here; for example, 165,536 of
						// 200,000 gives 82.
						b.putInt("progress", (int) (done * 100 / file.fileLength));
						m.what = 5;
						m.setData(b);
						handler.sendMessage(m);
					}
				}
			}
			if (!stopped) {
				FileTransactionFinishReq finish = new FileTransactionFinishReq(102);
				finish.setSeq(SeqGenerator.getInstance().nextSeq());
				finish.setSourceid(file.sourceId);
				connection.send(finish);
				// Returning here skips the progress save below; the finally block still closes the
				// file.
				return;
			}
		} catch (IOException e) {
			LogUtil.e(tag, "文件上传中断: " + e);
			tasks.remove(file.sourceId);
			// The message carries done, the total sent so far, as the position to resume from.
			Message m = Message.obtain(handler, 6);
			Bundle b = new Bundle();
			b.putLong("sourceId", file.sourceId);
			b.putLong("position", done);
			m.setData(b);
			handler.sendMessage(m);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
		}
		// 停止或中断时保存各块已传字节数和总进度，续传时据此构建块位置
		for (int i = 0; i < blockCount; i++) {
			// Stores the offset within the block rather than within the file: block 1 at 110,000
			// with blockLength 65,536 stores 44,464.
			BlockLengthStore.put(context, "" + file.sourceId + pointers.get(i).getBlockId(),
					(int) (positions[i] - pointers.get(i).getBlockId() * blockLength));
		}
		new FileTransferDao(context).updatePosition(done, file.sourceId);
	}

	/** 块的结束位置（不含），最后一块到文件末尾 */
	private long blockEnd(FileTransPointer pointer) {
		// A blockLength of 0 means a single block covering the whole file. Otherwise the end is
		// clipped to the file length, so block 3 of 65,536 in a 200,000-byte file ends at 200,000,
		// not 262,144.
		return blockLength == 0 ? file.fileLength : Math.min(file.fileLength, (pointer.getBlockId() + 1) * blockLength);
	}
}
