/*
 * Runs on an incoming-SMS broadcast. It joins the parts of a message, and if the blacklist says
 * the sender should be intercepted, it stores the message as an intercept record and aborts the
 * broadcast. Unless the "intercept_notify" preference is off, it then shows a notification that
 * opens AvoidDisturbActivity.
 */
package com.melbevex.ipioffice.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.AvoidDisturbActivity;
import com.melbevex.ipioffice.dao.InterceptRecordDao;
import com.melbevex.ipioffice.model.InterceptedSMS;
import com.melbevex.ipioffice.util.BlacklistChecker;

/**
 * 短信拦截：黑名单号码发来的短信记入拦截记录，并通知，点击打开免打扰的短信页。
 */
public class SmsInterceptReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A broadcast without a "pdus" extra is ignored.
		if (bundle == null || bundle.get("pdus") == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		String mobile = null;
		StringBuilder content = new StringBuilder();
		// A long message arrives as several PDUs; their bodies are joined in order, and the sender
		// is taken from the last part.
		for (int i = 0; i < pdus.length; i++) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
			mobile = message.getOriginatingAddress();
			content.append(message.getMessageBody());
		}
		// With no PDUs, mobile stays null, and like a sender that is not blacklisted, the message
		// is left alone.
		if (mobile == null || !new BlacklistChecker(context).shouldIntercept(mobile)) {
			return;
		}
		InterceptedSMS sms = new InterceptedSMS();
		sms.setPhoneNumber(mobile);
		sms.setContent(content.toString());
		// The record is written before the broadcast is aborted, so an intercepted message is
		// always stored.
		new InterceptRecordDao(context).insertSms(sms);
		// 有序广播（Android 4.4 以前）到此为止
		abortBroadcast();
		// Notifying is on by default, when the preference was never set.
		if (context.getSharedPreferences("avoidDisturb", Context.MODE_PRIVATE).getBoolean("intercept_notify", true)) {
			Intent open = new Intent(context, AvoidDisturbActivity.class);
			open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			open.putExtra("from_which_notification", "from_sms_notification");
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.logo);
			builder.setAutoCancel(true);
			builder.setContentTitle("拦截到短信,点击查看");
			builder.setContentText("拦截到来自" + mobile + "的短信");
			// FLAG_CANCEL_CURRENT replaces an earlier pending intent with request code 0, so the
			// extras always come from this message. Notification id 2 means each new intercept
			// replaces the previous notification.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_CANCEL_CURRENT));
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, builder.getNotification());
		}
	}
}
