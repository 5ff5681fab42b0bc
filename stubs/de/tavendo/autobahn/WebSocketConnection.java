// Stand-in for the Autobahn Android WebSocket client (not served by any registry). It carries real
// frames through the Java-WebSocket library (org.java_websocket) and hands the events to the
// WebSocketHandler through a Handler on the Looper of the thread that called connect (the main
// Looper if that thread has none). A close sent by the server reaches onClose with the server's
// code; a close from this side uses codes outside the protocol's range (see WebSocketHandler).
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Collections;

public class WebSocketConnection {
	private static final int CLOSE_NORMAL = 1;
	private static final int CLOSE_CANNOT_CONNECT = 2;
	private static final int CLOSE_CONNECTION_LOST = 3;

	private WebSocketClient client;

	public synchronized void connect(String wsUri, final WebSocketHandler wsHandler, WebSocketOptions options)
			throws WebSocketException {
		if (client != null && (client.getReadyState() == ReadyState.NOT_YET_CONNECTED || client.isOpen())) {
			throw new WebSocketException("already connected");
		}
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSockets URI: " + e.getMessage());
		}
		Looper looper = Looper.myLooper();
		final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		// Java-WebSocket has one limit, for a frame and for a message joined from fragments.
		int maxSize = Math.max(options.maxFramePayloadSize, options.maxMessagePayloadSize);
		client = new WebSocketClient(uri, new Draft_6455(Collections.<IExtension>emptyList(), maxSize)) {
			private volatile boolean opened;
			private volatile boolean disconnecting;
			private volatile int serverCode;

			@Override
			public void onOpen(ServerHandshake handshake) {
				opened = true;
				handler.post(new Runnable() {
					public void run() {
						wsHandler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				handler.post(new Runnable() {
					public void run() {
						wsHandler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				final byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				handler.post(new Runnable() {
					public void run() {
						wsHandler.onBinaryMessage(payload);
					}
				});
			}

			@Override
			public void close() {
				disconnecting = true;
				super.close();
			}

			@Override
			public void onClosing(int code, String reason, boolean remote) {
				if (remote && !disconnecting) {
					serverCode = code;
				}
			}

			@Override
			public void onClose(int code, final String reason, boolean remote) {
				final int closeCode = serverCode != 0 ? serverCode
						: disconnecting ? CLOSE_NORMAL : opened ? CLOSE_CONNECTION_LOST : CLOSE_CANNOT_CONNECT;
				handler.post(new Runnable() {
					public void run() {
						wsHandler.onClose(closeCode, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				// Java-WebSocket follows every error that ends the connection with onClose.
			}
		};
		client.connect();
	}

	public synchronized void disconnect() {
		if (client != null) {
			client.close();
		}
	}

	public synchronized boolean isConnected() {
		return client != null && client.isOpen();
	}

	public void sendTextMessage(String payload) {
		client.send(payload);
	}

	public void sendBinaryMessage(byte[] payload) {
		client.send(payload);
	}
}
