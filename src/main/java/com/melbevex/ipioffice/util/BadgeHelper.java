/*
 * Sends the app's icon badge count in one of two ways: as a BADGE_COUNT_UPDATE broadcast naming
 * the package and launcher activity, or by setting the count on a MIUI notification through
 * reflection and then posting that notification.
 */
package com.melbevex.ipioffice.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标
 */
public class BadgeHelper {

	/**
	 * 支持 BADGE_COUNT_UPDATE 广播的桌面（三星、LG、索尼等）
	 */
	public static void setBadgeCount(Context context, int count, Notification notification) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launcher activity there is no class name to put in the broadcast, so nothing
		// is sent.
		if (launch == null || launch.getComponent() == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}

	/**
	 * 小米桌面：角标数随通知发出（MIUI 的 extraNotification.setMessageCount）
	 */
	public static void showBadge(Notification notification, Context context, int count, int notifId) {
		try {
			Object extra = notification.getClass().getDeclaredField("extraNotification").get(notification);
			// A reflection failure is only logged; the notification is still posted below, just
			// without a count.
			extra.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(extra, count);
		} catch (Exception e) {
			LogUtil.e("BadgeHelper", "setMessageCount: " + e);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifId, notification);
	}
}
