// Stand-in for the file server (channel C: TCP, ChatNetClient frames), for runs and tests on 127.0.0.1
// only; it is not the real server. LoginServer starts it on port+2. Uploads (101 handshake -> 32869
// with the blocks still wanted, 103 pieces acked with 32871, 102 -> 32870) are kept in memory by
// sourceid; a download handshake (32869 from the receiver) streams the stored bytes from each pointer
// as 103 pieces, waiting for pieces still being uploaded, then sends 102. Cloud-disk files ("cloudFiles"
// in the data file, bytes from the "files" directory) go out one 32 KB chunk (cmd 32794) per 26 request.
package com.melbevex.server;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melbevex.ipioffice.net.ChatNetClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileServer {
	private static final int PIECE = 8 * 1024;
	private static final int CLOUD_CHUNK = 32 * 1024;
	/** a download waits this long for a piece that is still being uploaded */
	private static final long WAIT_MS = 30000;

	private final JSONObject data;
	private final Map<Long, Stored> files = new ConcurrentHashMap<Long, Stored>();
	private final Set<Socket> clients = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
	private ServerSocket serverSocket;

	public FileServer(JSONObject data) {
		this.data = data;
	}

	public void start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		LoginServer.accept(serverSocket, "FileServer", clients, new LoginServer.Serve() {
			@Override
			public void serve(Socket s) {
				new Connection(s).serve();
			}
		});
	}

	public void stop() throws IOException {
		serverSocket.close();
		for (Socket s : clients) {
			s.close();
		}
	}

	private static void log(String text) {
		System.out.println("[FileServer] " + text);
	}

	/** an uploaded file: its bytes and, per block, how many bytes have arrived */
	private static class Stored {
		final String name;
		final int blockLength;
		final byte[] bytes;
		final int[] received;

		Stored(String name, long length, int blockLength) {
			this.name = name;
			this.blockLength = blockLength;
			bytes = new byte[(int) length];
			received = new int[blockLength == 0 ? 1 : (int) ((length + blockLength - 1) / blockLength)];
		}

		long start(int block) {
			return (long) block * blockLength;
		}

		long end(int block) {
			return blockLength == 0 ? bytes.length : Math.min(bytes.length, start(block) + blockLength);
		}

		synchronized void write(int block, byte[] piece) {
			// a block sent again (a second uploader) finds it full: what is past its end is dropped
			int n = (int) Math.min(piece.length, end(block) - start(block) - received[block]);
			System.arraycopy(piece, 0, bytes, (int) (start(block) + received[block]), n);
			received[block] += n;
			notifyAll();
		}

		/** the end of the bytes of this block that have arrived, waiting up to WAIT_MS for more than from */
		synchronized long available(int block, long from) throws InterruptedException {
			long deadline = System.currentTimeMillis() + WAIT_MS;
			while (start(block) + received[block] <= from && System.currentTimeMillis() < deadline) {
				wait(deadline - System.currentTimeMillis());
			}
			return start(block) + received[block];
		}

		synchronized boolean complete() {
			for (int i = 0; i < received.length; i++) {
				if (start(i) + received[i] < end(i)) {
					return false;
				}
			}
			return true;
		}
	}

	private class Connection {
		private final Socket socket;
		private OutputStream out;
		private int seq;
		/** cloud file id -> the offset of its next chunk on this connection */
		private final Map<Long, Long> cloudOffsets = new HashMap<Long, Long>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new BufferedOutputStream(socket.getOutputStream());
				while (true) {
					ChatNetClient.Frame frame = ChatNetClient.readFrame(in);
					handle(frame.header, frame.data);
				}
			} catch (IOException e) {
				clients.remove(socket);
			}
		}

		private synchronized void send(JsonObject header, byte[] bytes) throws IOException {
			ChatNetClient.writeFrame(out, header, bytes);
		}

		private JsonObject reply(int cmd, JsonObject request) {
			JsonObject h = new JsonObject();
			h.addProperty("cmd", cmd);
			h.addProperty("seq", request.has("seq") ? request.get("seq").getAsInt() : ++seq);
			return h;
		}

		private void handle(JsonObject req, byte[] bytes) throws IOException {
			int cmd = req.get("cmd").getAsInt();
			long sourceid = req.has("sourceid") ? req.get("sourceid").getAsLong() : 0;
			switch (cmd) {
			case 101: {
				Stored s = files.get(sourceid);
				if (s == null) {
					s = new Stored(req.get("fileName").getAsString(), req.get("fileLength").getAsLong(), req.get("blockLength").getAsInt());
					files.put(sourceid, s);
				}
				JsonArray list = new JsonArray();
				for (JsonElement e : req.getAsJsonArray("list")) {
					int block = e.getAsJsonObject().get("blockId").getAsInt();
					if (s.start(block) + s.received[block] < s.end(block)) {
						JsonObject p = new JsonObject();
						p.addProperty("blockId", block);
						p.addProperty("downLoadPointer", s.start(block) + s.received[block]);
						list.add(p);
					}
				}
				JsonObject rsp = reply(32869, req);
				rsp.addProperty("result", 0);
				rsp.addProperty("sourceid", sourceid);
				rsp.addProperty("blockLength", s.blockLength);
				rsp.addProperty("blockCount", list.size());
				rsp.add("list", list);
				log("101 upload " + sourceid + " \"" + s.name + "\" " + s.bytes.length + " bytes: " + list.size() + " block(s) wanted");
				send(rsp, null);
				break;
			}
			case 103: {
				int block = req.get("blockId").getAsInt();
				files.get(sourceid).write(block, bytes);
				JsonObject ack = reply(32871, req);
				ack.addProperty("sourceid", sourceid);
				ack.addProperty("blockId", block);
				ack.addProperty("result", 0);
				send(ack, null);
				break;
			}
			case 102: {
				Stored s = files.get(sourceid);
				JsonObject rsp = reply(32870, req);
				rsp.addProperty("sourceid", sourceid);
				rsp.addProperty("result", s != null && s.complete() ? 0 : 1);
				log("102 upload " + sourceid + " finished: result " + rsp.get("result"));
				send(rsp, null);
				break;
			}
			case 32869: {
				final Stored s = files.get(sourceid);
				if (s == null) {
					downloadFailed(req, sourceid);
					break;
				}
				final long id = sourceid;
				final JsonArray list = req.getAsJsonArray("list");
				log("32869 download " + sourceid + ": " + list.size() + " block(s)");
				// streamed on its own thread so that this one keeps reading the receiver's acks
				new Thread("FileServer-download") {
					@Override
					public void run() {
						stream(s, id, list);
					}
				}.start();
				break;
			}
			case 26: {
				long fileId = req.get("fileId").getAsLong();
				byte[] file = cloudFile(fileId);
				if (file == null) {
					downloadFailed(req, fileId);
					break;
				}
				long from = cloudOffsets.containsKey(fileId) ? cloudOffsets.get(fileId) : 0;
				int n = (int) Math.max(0, Math.min(CLOUD_CHUNK, file.length - from));
				cloudOffsets.put(fileId, from + n);
				JsonObject chunk = reply(ChatNetClient.CMD_CLOUD_CHUNK, req);
				chunk.addProperty("fileId", fileId);
				send(chunk, Arrays.copyOfRange(file, (int) from, (int) from + n));
				break;
			}
			default:
				// 32871 block acks and 32870 answers of receivers need no reply
				break;
			}
		}

		private void downloadFailed(JsonObject req, long sourceid) throws IOException {
			log("download of unknown file " + sourceid + ": 32872 result 1");
			JsonObject rsp = reply(32872, req);
			rsp.addProperty("sourceid", sourceid);
			rsp.addProperty("result", 1);
			send(rsp, null);
		}

		private void stream(Stored s, long sourceid, JsonArray list) {
			try {
				for (JsonElement e : list) {
					JsonObject p = e.getAsJsonObject();
					int block = p.get("blockId").getAsInt();
					long pos = Math.max(p.has("uploadPointer") ? p.get("uploadPointer").getAsLong() : 0,
							p.has("downLoadPointer") ? p.get("downLoadPointer").getAsLong() : 0);
					while (pos < s.end(block)) {
						long available = s.available(block, pos);
						if (available <= pos) {
							log("download " + sourceid + ": block " + block + " not uploaded in time");
							return;
						}
						int n = (int) Math.min(PIECE, available - pos);
						JsonObject piece = new JsonObject();
						piece.addProperty("cmd", 103);
						piece.addProperty("seq", ++seq);
						piece.addProperty("sourceid", sourceid);
						piece.addProperty("blockId", block);
						send(piece, Arrays.copyOfRange(s.bytes, (int) pos, (int) pos + n));
						pos += n;
					}
				}
				JsonObject finish = new JsonObject();
				finish.addProperty("cmd", 102);
				finish.addProperty("seq", ++seq);
				finish.addProperty("sourceid", sourceid);
				send(finish, null);
			} catch (IOException e) {
				log("download " + sourceid + " interrupted: " + e);
			} catch (InterruptedException e) {
				log("download " + sourceid + " interrupted");
			}
		}

		/** the bytes of the cloud file with this id, or null */
		private byte[] cloudFile(long id) throws IOException {
			for (Object o : data.getJSONArray("cloudFiles")) {
				JSONObject f = (JSONObject) o;
				if (f.getLongValue("id") == id) {
					return Files.readAllBytes(new File(data.getString("fileDir"), f.getString("file")).toPath());
				}
			}
			return null;
		}
	}
}
