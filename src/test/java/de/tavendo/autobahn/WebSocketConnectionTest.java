package de.tavendo.autobahn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The autobahn stand-in against a Java-WebSocket server on loopback: frames both ways, events on the caller's looper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebSocketConnectionTest {
	private final List<String> events = new ArrayList<String>();
	private final Thread caller = Thread.currentThread();

	private void event(String e) {
		events.add(Thread.currentThread() == caller ? e : "off the caller's thread: " + e);
	}

	@Test
	public void carriesTextAndBinaryBothWaysAndPassesTheServersCloseCode() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onStart() { started.countDown(); }
			public void onOpen(WebSocket conn, ClientHandshake handshake) {}
			public void onMessage(WebSocket conn, String message) {
				if (message.equals("kick")) conn.close(1008, "kicked"); else conn.send("echo " + message);
			}
			public void onMessage(WebSocket conn, ByteBuffer message) { conn.send(message); }
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
			public void onError(WebSocket conn, Exception ex) {}
		};
		server.start();
		started.await(5, TimeUnit.SECONDS);
		WebSocketConnection connection = new WebSocketConnection();
		WebSocketOptions options = new WebSocketOptions();
		options.setMaxFramePayloadSize(1024 * 1024);
		options.setMaxMessagePayloadSize(1024 * 1024);
		connection.connect("ws://127.0.0.1:" + server.getPort() + "/IMServer/1", new WebSocketHandler() {
			public void onOpen() { event("open"); }
			public void onTextMessage(String payload) { event("text " + payload); }
			public void onBinaryMessage(byte[] payload) { event("binary " + Arrays.toString(payload)); }
			public void onClose(int code, String reason) { event("close " + code + " " + reason); }
		}, options);
		awaitEvents(1);
		connection.sendTextMessage("hi");
		awaitEvents(2);
		connection.sendBinaryMessage(new byte[] { 1, 2, 3 });
		awaitEvents(3);
		connection.sendTextMessage("kick");
		awaitEvents(4);
		server.stop();
		assertEquals(Arrays.asList("open", "text echo hi", "binary [1, 2, 3]", "close 1008 kicked"), events);
		assertFalse(connection.isConnected());
	}

	private void awaitEvents(int count) throws InterruptedException {
		for (int i = 0; i < 500 && events.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
