/*
 * Sends and receives fileupload messages as length-prefixed frames over one TCP socket. A client
 * is built either from host and port and then connected with start, or from an already accepted
 * socket. Both paths go through open, which keeps the output stream used by send and starts one
 * reader thread. That thread loops readFrame, decode and the listener until the stream fails.
 * send, the reader thread and close share the socket and the closed flag, and a close from either
 * side ends both directions. writeFrame and readFrame are static, so they work on any stream.
 */
package com.melbevex.ipioffice.net;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.txl.protocol.message.fileupload.FileDownloadResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionFinishResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionNoticeResp;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionReq;
import com.melbevex.txl.protocol.message.fileupload.FileTransactionResp;

import org.apache.http.ConnectionClosedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 文件传输连接（文件服务器或局域网内对方手机）。
 * 帧格式：int 帧长（其后的字节数）| int JSON 头长度 | JSON 头（UTF-8，消息的各字段，字节数组除外）| 原始数据。
 * 原始数据为文件块 103 的 filedata，或云盘文件块（应答 26，命令字 32794）。
 * 收到的帧按命令字还原为 fileupload 消息（云盘文件块为 byte[]），在读线程上交给 ConnectionListener。
 */
public class ChatNetClient {
	private static final String TAG = "ChatNetClient";
	/** 云盘文件块：cmd 26 FileDownloadReq 的应答 */
	public static final int CMD_CLOUD_CHUNK = 26 | 0x8000;
	/**
	 * byte[] fields are left out of the JSON header so that raw bytes never appear twice; they
	 * travel only in the data part after the header.
	 */
	private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getDeclaredClass() == byte[].class;
		}

		@Override
		public boolean shouldSkipClass(Class<?> c) {
			return false;
		}
	}).create();

	private final String host;
	private final int port;
	/**
	 * socket and out are set once in open; send treats a null out as not yet connected.
	 */
	private Socket socket;
	private DataOutputStream out;
	private ConnectionListener listener;
	/**
	 * closed is volatile because close may run on a sender thread while the reader thread checks
	 * it.
	 */
	private volatile boolean closed;

	public interface ConnectionCallback {
		void onConnected(ChatNetClient client);

		void onConnectFailed();
	}

	public interface ConnectionListener {
		void handleFileMessage(Object msg);
	}

	/** 一帧：JSON 头和其后的原始数据 */
	public static class Frame {
		public final JsonObject header;
		public final byte[] data;

		Frame(JsonObject header, byte[] data) {
			this.header = header;
			this.data = data;
		}
	}

	public ChatNetClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** 局域网服务收到的连接，立即开始读 */
	public ChatNetClient(Socket socket, ConnectionListener listener) throws IOException {
		this(socket.getInetAddress().getHostAddress(), socket.getPort());
		this.listener = listener;
		// The reader thread starts here, so the listener is passed in first and frames are
		// delivered from the very first one.
		open(socket);
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * 连接（在调用线程上），成功回调 onConnected，失败回调 onConnectFailed
	 */
	public void start(ConnectionCallback callback) {
		Socket s = new Socket();
		try {
			// Blocks the calling thread for up to 10 seconds; onConnected is called only after
			// open has started the reader thread.
			s.connect(new InetSocketAddress(host, port), 10000);
			open(s);
		} catch (IOException e) {
			LogUtil.e(TAG, "连接 " + host + ":" + port + " 失败: " + e);
			try {
				// The socket that failed is closed before the callback, so the failure leaves no
				// open socket behind.
				s.close();
			} catch (IOException ignored) {
			}
			callback.onConnectFailed();
			return;
		}
		callback.onConnected(this);
	}

	private void open(Socket s) throws IOException {
		socket = s;
		// Output is buffered; each frame ends with a flush, so nothing waits in the buffer between
		// sends.
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		new Thread("ChatNetClient-" + host + ":" + port) {
			@Override
			public void run() {
				try {
					while (true) {
						Object msg = decode(readFrame(in));
						// With start, the reader begins before setListener is usually called, so
						// frames that arrive while the listener is null are decoded and dropped.
						if (msg != null && listener != null) {
							listener.handleFileMessage(msg);
						}
					}
				} catch (IOException e) {
					// After our own close, the IOException from the closed socket is expected, so
					// it is only logged when the peer or the network ended the connection.
					if (!closed) {
						LogUtil.e(TAG, "连接 " + host + ":" + port + " 已断开: " + e);
					}
				} finally {
					// A RuntimeException from decode or the listener also leaves the loop, and
					// this finally still closes the socket.
					close();
				}
			}
		}.start();
	}

	/**
	 * 发送一条消息（fileupload 消息或 FileDownloadReq）；连接未建立或已关闭时抛 ConnectionClosedException
	 */
	public synchronized void send(Object msg) throws IOException {
		// synchronized keeps the two ints, the header and the data of one frame together when
		// several threads send.
		if (out == null || closed) {
			throw new ConnectionClosedException("文件连接已关闭");
		}
		try {
			// Only a FileTransactionReq carries raw bytes (its filedata); every other message is
			// sent as a header-only frame.
			writeFrame(out, msg, msg instanceof FileTransactionReq ? ((FileTransactionReq) msg).getFiledata() : null);
		} catch (IOException e) {
			// After a failed write the connection is closed, so later sends throw
			// ConnectionClosedException instead of writing to a broken stream.
			close();
			throw e;
		}
	}

	public void close() {
		// closed is set before the socket is closed, so the reader's resulting IOException is
		// recognised as expected and not logged.
		closed = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "关闭连接出错: " + e);
		}
	}

	/** 写一帧；msg 可以是任何消息对象或 JsonObject，data 为其后的原始数据（可为 null） */
	public static void writeFrame(OutputStream os, Object msg, byte[] data) throws IOException {
		byte[] header = GSON.toJson(msg).getBytes("UTF-8");
		int dataLength = data == null ? 0 : data.length;
		DataOutputStream dos = new DataOutputStream(os);
		// The length counts the 4-byte header-length int, the header and the data, but not itself.
		// For example, a 50-byte header with 1000 data bytes writes 1054, then 50.
		dos.writeInt(4 + header.length + dataLength);
		dos.writeInt(header.length);
		dos.write(header);
		if (data != null) {
			dos.write(data);
		}
		// Flushing the wrapper also flushes os, which pushes the buffered out of send onto the
		// socket.
		dos.flush();
	}

	public static Frame readFrame(DataInputStream in) throws IOException {
		int length = in.readInt();
		int headerLength = in.readInt();
		// The length must cover at least the header-length int, and the header must fit inside it.
		// For example, length 1054 with header 50 leaves 1000 data bytes; length 10 with header 7
		// is rejected.
		if (length < 4 || headerLength < 0 || headerLength > length - 4) {
			throw new IOException("帧长度无效: " + length + "/" + headerLength);
		}
		byte[] header = readBytes(in, headerLength);
		byte[] data = readBytes(in, length - 4 - headerLength);
		// The header must be a JSON object, otherwise getAsJsonObject throws an
		// IllegalStateException, which the reader loop does not catch.
		return new Frame(JsonParser.parseString(new String(header, "UTF-8")).getAsJsonObject(), data);
	}

	/** 按实际收到的字节逐块读取 n 个字节 */
	private static byte[] readBytes(DataInputStream in, int n) throws IOException {
		// The buffer starts at no more than 8192 bytes and grows only as bytes arrive, so a large
		// declared length does not allocate its full size up front.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(n, 8192));
		byte[] buf = new byte[8192];
		while (n > 0) {
			int r = in.read(buf, 0, Math.min(n, buf.length));
			if (r < 0) {
				// A stream that ends before n bytes are read raises EOFException, an IOException,
				// which ends the reader loop.
				throw new EOFException();
			}
			bos.write(buf, 0, r);
			n -= r;
		}
		return bos.toByteArray();
	}

	/** 按命令字还原消息；未知命令字返回 null */
	static Object decode(Frame frame) {
		Class<?> type;
		// Responses use the request command with bit 0x8000 set: 32869 = 101|0x8000, 32870 =
		// 102|0x8000, 32871 = 103|0x8000 and 32872 = 104|0x8000. A header without "cmd" throws a
		// NullPointerException here.
		switch (frame.header.get("cmd").getAsInt()) {
		case CMD_CLOUD_CHUNK:
			// A cloud chunk is delivered as its bare byte[]; the rest of its header is not used.
			return frame.data;
		case 101:
			type = FileTransactionNoticeReq.class;
			break;
		case 32869:
			type = FileTransactionNoticeResp.class;
			break;
		case 102:
			type = FileTransactionFinishReq.class;
			break;
		case 32870:
			type = FileTransactionFinishResp.class;
			break;
		case 103:
			FileTransactionReq req = GSON.fromJson(frame.header, FileTransactionReq.class);
			// filedata was left out of the JSON by the exclusion strategy, so it is put back from
			// the frame's data part.
			req.setFiledata(frame.data);
			return req;
		case 32871:
			type = FileTransactionResp.class;
			break;
		case 32872:
			type = FileDownloadResp.class;
			break;
		default:
			LogUtil.e(TAG, "未知的文件消息: " + frame.header);
			return null;
		}
		// The remaining types are header-only, so the frame's data is ignored for them.
		return GSON.fromJson(frame.header, type);
	}
}
