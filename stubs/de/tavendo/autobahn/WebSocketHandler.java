// Stand-in for the Autobahn Android WebSocket client: the events of a connection, delivered on the
// thread of the Looper that called WebSocketConnection.connect. Override the ones needed.
package de.tavendo.autobahn;

public class WebSocketHandler {
	public void onOpen() {
	}

	/** code: the server's close code when the server closed; otherwise 1 (closed by disconnect),
	 *  2 (could not connect) or 3 (connection lost). */
	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
