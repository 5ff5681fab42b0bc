/*
 * Posts and cancels status-bar notifications through the shared instance; the same id ties a
 * notify call to its PendingIntent and to a later cancel.
 */
package com.melbevex.ipioffice.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.melbevex.ipioffice.R;

/**
 * 状态栏通知：发出（需要时响铃并震动）和取消
 */
public class NotificationHelper {

	private static final NotificationHelper instance = new NotificationHelper();

	public static NotificationHelper getInstance() {
		return instance;
	}

	/**
	 * 发出通知，点击打开 intent；ring 为 true 时播放系统通知音并震动
	 */
	@SuppressWarnings("deprecation")
	public void notify(Context context, int id, String title, String text, Intent intent, boolean ring) {
		// id doubles as the request code, so each notification id gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces its extras when the same id is posted again.
		PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.logo).setContentTitle(title)
				.setContentText(text).setTicker(text).setContentIntent(pending).setAutoCancel(true).getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
		// Sound plays only if a default notification ringtone exists; the vibration pattern waits
		// 0 ms, buzzes 200 ms, pauses 100 ms, buzzes 200 ms, and -1 means no repeat.
		if (ring) {
			Ringtone ringtone = RingtoneManager.getRingtone(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 200, 100, 200 }, -1);
		}
	}

	public void cancel(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
}
