/*
 * Sends a random 300000-byte file through the local LoginServer's file port with FileUploadThread,
 * then receives it with FileReceiveTask and compares the bytes. ChatNetClient is driven the way
 * the chat screen drives it. One test stops a download after 24 KiB and checks that the next
 * download asks only for the rest, using the per-block progress in BlockLengthStore. Another
 * pushes the file to the LAN port of FileThreadManager, where a registered LANDownload receives
 * it. Completion is found by polling: a queue for the upload result, the task map for the
 * receiver, and downState 3 for the stored file.
 */
package com.melbevex.ipioffice.fileThread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.LANDownload;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.util.DelayUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.server.LoginServer;
import com.melbevex.txl.protocol.message.contact.FileTransPointer;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionReq;
import com.melbevex.txl.protocol.message.fileupload.FileUploadBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Chat files over ChatNetClient, FileUploadThread and FileReceiveTask, joined as MsgChatActivity joins them, against the
 * file server stand-in (LoginServer port+2) and the LAN service of FileThreadManager (21025), on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileTransferTest {
	private static final int LENGTH = 300000;
	private LoginServer server;
	private Context context;
	private Handler handler;
	private byte[] content;

	@Before
	public void setUp() throws Exception {
		server = new LoginServer("stubs/server/data.json");
		server.start(0);
		context = RuntimeEnvironment.getApplication();
		// An anonymous subclass attached to the Robolectric context gives code that reads
		// MainApplication.instance a working application, since the configured application is a
		// plain Application.
		MainApplication.instance = new MainApplication() {
			{
				attachBaseContext(context);
			}
		};
		MainApplication.contactId = 1002;
		handler = new Handler(Looper.getMainLooper());
		content = new byte[LENGTH];
		// A fixed seed makes the content identical on every run.
		new Random(7).nextBytes(content);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** the sender's record and file, as the chat keeps them */
	private FileSendInfo sent(long sourceId) throws Exception {
		File file = new File(context.getCacheDir(), "report-" + sourceId + ".bin");
		Files.write(file.toPath(), content);
		FileSendInfo f = new FileSendInfo();
		f.sourceId = sourceId;
		f.fileName = file.getName();
		f.fileLength = LENGTH;
		f.filePath = file.getAbsolutePath();
		return f;
	}

	/** the receiver's record of an offered file, stored as NotifyService stores a 291 offer */
	private FileSendInfo offered(long sourceId) {
		FileSendInfo f = new FileSendInfo();
		f.sourceId = sourceId;
		f.fileName = "report.bin";
		f.fileLength = LENGTH;
		f.optType = 1;
		Chat chat = new Chat();
		chat.setType(-1);
		// Inserts the chat row into conversation 1 together with the file record, then reads the
		// record back by source id, so the test holds exactly what the DAO stored.
		new MsgDao(context).insertChat(1, chat, f);
		return new FileTransferDao(context).getFileSendInfo(sourceId);
	}

	/** connects as startFileTransfer does and sends the handshake; false when the connection fails */
	private static boolean connect(ChatNetClient client, final Object handshake) {
		// The array lets the callback set the flag. connect returns the flag as it stands when
		// start returns, so it reports success only if onConnected ran during start.
		final boolean[] connected = { false };
		client.start(new ChatNetClient.ConnectionCallback() {
			@Override
			public void onConnected(ChatNetClient c) {
				try {
					c.send(handshake);
					connected[0] = true;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void onConnectFailed() {
			}
		});
		return connected[0];
	}

	/** upload handshake, FileUploadThread on 32869, and the 32870 result, as MsgChatActivity sends a file */
	private int upload(final FileSendInfo file, int port) throws Exception {
		final BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(1);
		final ChatNetClient client = new ChatNetClient("127.0.0.1", port);
		client.setListener(new ChatNetClient.ConnectionListener() {
			@Override
			public void handleFileMessage(Object msg) {
				// 32869 brings the server's block list and count, which start FileUploadThread on
				// a background executor; 32870 brings the final result, which is handed to the
				// waiting test thread.
				if (((FileUploadBase) msg).getCmd() == 32869) {
					FileTransactionNoticeResp resp = (FileTransactionNoticeResp) msg;
					DelayUtil.execute(new FileUploadThread(file, resp.getList(), context, handler, client,
							new HashMap<Long, FileUploadThread>(), resp.getBlockCount(), BlockLengthStore.getBlockLength(file.fileLength)));
				} else if (((FileUploadBase) msg).getCmd() == 32870) {
					result.add(((FileTransactionFinishResp) msg).getResult());
				}
			}
		});
		int blockLength = BlockLengthStore.getBlockLength(file.fileLength);
		ArrayList<FileTransPointer> list = new ArrayList<FileTransPointer>();
		// Each block starts at i times the block length; the long cast keeps that product from
		// overflowing int.
		for (int i = 0; i * (long) blockLength < file.fileLength; i++) {
			FileTransPointer p = new FileTransPointer();
			p.setBlockId(i);
			p.setDownLoadPointer(i * (long) blockLength);
			list.add(p);
		}
		FileTransactionNoticeReq req = new FileTransactionNoticeReq();
		req.setCmd(101);
		req.setSourceid(file.sourceId);
		req.setFileName(file.fileName);
		req.setFileLength(file.fileLength);
		req.setBlockLength(blockLength);
		req.setList(list);
		req.setBlockCount(list.size());
		if (!connect(client, req)) {
			return -1;
		}
		Integer r = result.poll(20, TimeUnit.SECONDS);
		client.close();
		return r;
	}

	/**
	 * download handshake with the pointers the chat builds from the stored block progress, FileReceiveTask fed
	 * with the 103 blocks; stops the task and the connection once stopAt bytes are written (0: run to the end).
	 * Returns the bytes the server streamed.
	 */
	private long download(final long sourceId, final long stopAt) throws Exception {
		final FileTransferDao dao = new FileTransferDao(context);
		final FileSendInfo info = dao.getFileSendInfo(sourceId);
		// A block length saved for this source id wins over one computed from the length, so a
		// resumed download splits the blocks the way the first attempt did.
		int blockLength = (int) BlockLengthStore.getSavedLong(context, sourceId + "BlockLength", BlockLengthStore.getBlockLength(LENGTH));
		// Saved block progress counts only while the partly written file still exists; otherwise
		// every block starts again from zero.
		boolean exists = info.realFileName != null && new File(StorageUtil.getFileDir(context), info.realFileName).exists();
		ArrayList<FileTransPointer> list = new ArrayList<FileTransPointer>();
		for (int i = 0; i * (long) blockLength < LENGTH; i++) {
			int done = exists ? BlockLengthStore.getSavedInt(context, "" + sourceId + i, 0) : 0;
			// Only unfinished blocks are requested, and the last one is shorter: with a block
			// length of 65536, the fifth block is 300000 - 262144 = 37856 bytes.
			if (done < Math.min(blockLength, LENGTH - i * blockLength)) {
				FileTransPointer p = new FileTransPointer();
				p.setBlockId(i);
				p.setUploadPointer(i * (long) blockLength + done);
				list.add(p);
			}
		}
		final Map<Long, FileReceiveTask> tasks = new ConcurrentHashMap<Long, FileReceiveTask>();
		final long[] streamed = { 0 };
		final boolean[] started = { false };
		final ChatNetClient client = new ChatNetClient("127.0.0.1", server.getPort() + 2);
		client.setListener(new ChatNetClient.ConnectionListener() {
			@Override
			public void handleFileMessage(Object msg) {
				// Only 103 data frames reach the task. Once stopAt bytes have been counted, later
				// frames are ignored, so streamed stays at what arrived before the stop.
				if (((FileUploadBase) msg).getCmd() != 103 || stopAt > 0 && streamed[0] >= stopAt) {
					return;
				}
				FileTransactionReq req = (FileTransactionReq) msg;
				streamed[0] += req.getFiledata().length;
				// The first block creates the task and hands it that block before the task is
				// scheduled; the test later treats the task's removal from the map as its end.
				if (tasks.get(sourceId) == null) {
					FileReceiveTask task = new FileReceiveTask(info, context, handler, tasks, client);
					task.onBlockReceived(req);
					DelayUtil.execute(task);
					tasks.put(sourceId, task);
					started[0] = true;
				} else {
					tasks.get(sourceId).onBlockReceived(req);
				}
				if (stopAt > 0 && streamed[0] >= stopAt) {
					// Waits until the task has written up to stopAt, so the stored position equals
					// stopAt before the task and the connection are stopped.
					while (info.position < stopAt) {
						DelayUtil.sleep(5);
					}
					tasks.get(sourceId).setStopped(true);
					client.close();
				}
			}
		});
		FileTransactionNoticeResp handshake = new FileTransactionNoticeResp(32869);
		handshake.setSourceid(sourceId);
		handshake.setBlockLength(blockLength);
		handshake.setList(list);
		handshake.setBlockCount(list.size());
		assertTrue(connect(client, handshake));
		// Polls up to 2000 times at 10 ms, about 20 seconds, until a task has started and then
		// left the map.
		for (int i = 0; i < 2000 && (!started[0] || tasks.containsKey(sourceId)); i++) {
			Thread.sleep(10);
		}
		assertTrue("receive task still running", tasks.isEmpty());
		return streamed[0];
	}

	private byte[] received(long sourceId) throws Exception {
		FileSendInfo f = new FileTransferDao(context).getFileSendInfo(sourceId);
		// Rereads the record up to 500 times at 10 ms until downState is 3, then reads the file at
		// its stored path.
		for (int i = 0; i < 500 && f.downState != 3; i++) {
			Thread.sleep(10);
			f = new FileTransferDao(context).getFileSendInfo(sourceId);
		}
		return Files.readAllBytes(new File(f.filePath).toPath());
	}

	@Test
	public void fileUploadedFromOneChatIsDownloadedByTheOtherByteForByte() throws Exception {
		assertEquals(0, upload(sent(71), server.getPort() + 2));
		offered(71);
		assertEquals(LENGTH, download(71, 0));
		assertArrayEquals(content, received(71));
	}

	@Test
	public void interruptedDownloadResumesFromItsStoredBlockPosition() throws Exception {
		assertEquals(0, upload(sent(72), server.getPort() + 2));
		offered(72);
		download(72, 24 * 1024);
		long kept = new FileTransferDao(context).getFileSendInfo(72).position;
		assertEquals(24 * 1024, kept);
		// The resumed download must stream exactly the bytes not yet kept, here 300000 - 24576 =
		// 275424.
		assertEquals(LENGTH - kept, download(72, 0));
		assertArrayEquals(content, received(72));
	}

	@Test
	public void filePushedToAPhoneOnTheLanArrivesWhole() throws Exception {
		FileSendInfo incoming = offered(73);
		// The LANDownload is registered under source id 73, the same source id the upload below
		// sends.
		LanDownloadRegistry.downloads.put(73L, new LANDownload(context, incoming, handler));
		new Thread() {
			@Override
			public void run() {
				FileThreadManager.getInstance().start();
			}
		}.start();
		int result = -1;
		// Retries every 20 ms, up to 100 times, because the LAN service starts on its own thread;
		// until it listens, connect returns false and upload gives -1.
		for (int i = 0; i < 100 && result == -1; i++) {
			Thread.sleep(20);
			result = upload(sent(73), FileThreadManager.PORT);
		}
		assertEquals(0, result);
		assertArrayEquals(content, received(73));
	}
}
