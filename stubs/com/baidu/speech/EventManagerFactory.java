// Stand-in for the Baidu speech SDK. Speech recognition is not available here: every asr.start is
// answered, on the main thread, by an asr.finish whose params carry a non-zero "error", which the
// listeners treat as a failed recognition. asr.cancel has nothing to stop.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {
	private static final String FINISH_UNAVAILABLE = "{\"error\":1,\"desc\":\"语音识别不可用\"}";

	public static EventManager create(Context context, String name) {
		return new EventManager() {
			private final List<EventListener> listeners = new ArrayList<EventListener>();
			private final Handler handler = new Handler(Looper.getMainLooper());

			public void registerListener(EventListener listener) {
				listeners.add(listener);
			}

			public void unregisterListener(EventListener listener) {
				listeners.remove(listener);
			}

			public void send(String name, String params, byte[] data, int offset, int length) {
				if (!"asr.start".equals(name)) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						for (EventListener l : new ArrayList<EventListener>(listeners)) {
							l.onEvent("asr.finish", FINISH_UNAVAILABLE, null, 0, 0);
						}
					}
				});
			}
		};
	}
}
