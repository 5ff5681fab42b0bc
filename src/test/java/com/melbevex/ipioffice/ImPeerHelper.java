/*
 * A WebSocket client that joins the local IM endpoint as a second contact, so tests can send
 * frames to the app and inspect what it sends back. Text frames go through XorBase64Codec.decode
 * and are parsed as JSON. Binary frames go through xorWithKey. Both kinds are queued for the test
 * thread to take. The constructor blocks until the socket is connected.
 */
package com.melbevex.ipioffice;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevex.ipioffice.util.XorBase64Codec;
import com.melbevex.txl.protocol.message.im.BaseMessage;
import com.melbevex.txl.protocol.message.im.ClientSendImReq;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** another contact on the stand-in's IM channel (Java-WebSocket, frames through XorBase64Codec), */
public class ImPeerHelper extends WebSocketClient {
	/**
	 * Filled by onMessage on the socket thread and drained by next, which throws away every frame
	 * whose cmd does not match.
	 */
	public final BlockingQueue<JsonObject> texts = new LinkedBlockingQueue<JsonObject>();
	/** binary frames (media 312, group 314 ...), uncovered: they start with their int cmd */
	public final BlockingQueue<byte[]> binaries = new LinkedBlockingQueue<byte[]>();
	private final long contactId;

	/** imPort: the LoginServer's port + 1 */
	public ImPeerHelper(int imPort, long contactId) throws Exception {
		super(new URI("ws://127.0.0.1:" + imPort + "/IMServer/1/" + contactId + "/t/8896391982563141749?clientType=0"));
		this.contactId = contactId;
		assertTrue(connectBlocking(5, TimeUnit.SECONDS));
	}

	/** a text (264) to contact {@code to} */
	public void sendText(long to, String content, int seq) {
		ClientSendImReq req = new ClientSendImReq(264);
		req.setSeq(seq);
		// The two ids are put in order, so contacts 2 and 1 both give "1_2" whichever of them
		// sends.
		req.setConversationId(Math.min(to, contactId) + "_" + Math.max(to, contactId));
		req.setRecipientIds(new String[] { "3_" + to, "3_" + contactId });
		req.setContent(content);
		// Combines the sender and the sequence number, e.g. contact 7 with seq 3 gives "7_3_1".
		req.setMsgId(contactId + "_" + seq + "_1");
		send(XorBase64Codec.encode(new Gson().toJson(req)));
	}

	/** a request as a JSON text frame */
	public void send(BaseMessage msg) {
		send(XorBase64Codec.encode(new Gson().toJson(msg)));
	}

	/** the next frame with this cmd */
	public JsonObject next(int cmd) throws InterruptedException {
		// Each poll waits up to 10 seconds, so the loop ends only on a matching frame or after a
		// quiet 10-second gap; frames skipped on the way are lost.
		for (JsonObject m; (m = texts.poll(10, TimeUnit.SECONDS)) != null; ) {
			if (m.get("cmd").getAsInt() == cmd) {
				return m;
			}
		}
		throw new AssertionError("no " + cmd);
	}

	@Override
	public void onMessage(String message) {
		texts.add(JsonParser.parseString(XorBase64Codec.decode(message)).getAsJsonObject());
	}

	@Override
	public void onMessage(ByteBuffer bytes) {
		byte[] data = new byte[bytes.remaining()];
		bytes.get(data);
		binaries.add(XorBase64Codec.xorWithKey(data));
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}
}
