// Stand-in for the Autobahn Android WebSocket client: the payload limits of a connection.
package de.tavendo.autobahn;

public class WebSocketOptions {
	int maxFramePayloadSize = Integer.MAX_VALUE;
	int maxMessagePayloadSize = Integer.MAX_VALUE;

	public void setMaxFramePayloadSize(int size) {
		maxFramePayloadSize = size;
	}

	public void setMaxMessagePayloadSize(int size) {
		maxMessagePayloadSize = size;
	}
}
