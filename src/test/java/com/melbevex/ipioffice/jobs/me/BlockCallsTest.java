/*
 * Adds a number to the black list through the Me tab's safety screens, then fakes a ringing call
 * and an incoming SMS from that number and checks the hang-up count, the two notifications and the
 * intercept records. The fake Phone is registered as the "phone" binder service before sign-in, so
 * hang-ups land in its counter. call drives a call-state change and deliverPdu builds the raw SMS
 * bytes; both reach the app only as broadcasts. The same number is then white-listed from a seeded
 * contact, after which a second ringing call must leave the hang-up count and the call record
 * count unchanged.
 */
package com.melbevex.ipioffice.jobs.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ITelephony;
import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.AvoidDisturbActivity;
import com.melbevex.ipioffice.activity.AvoidDisturbSettingActivity;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.SafetyMainActivity;
import com.melbevex.ipioffice.activity.WhiteNumberActivity;
import com.melbevex.ipioffice.dao.InterceptRecordDao;
import com.melbevex.ipioffice.jobs.contacts.PhoneProvidersHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;

/** A call from a number on the black list is hung up, recorded and notified; once picked onto the white list it rings */
public class BlockCallsTest extends AppTestBase {

	/** the hidden phone service that PhoneCallReceiver hangs up through */
	static class Phone implements ITelephony {
		/**
		 * Counts endCall invocations; it starts at zero, is never reset, and is read after each
		 * faked ringing call.
		 */
		int ended;

		/**
		 * Only counts the hang-up and reports success; no real call state changes.
		 */
		public boolean endCall() {
			ended++;
			return true;
		}

		public IBinder asBinder() {
			return null;
		}
	}

	/**
	 * Sets the shadow TelephonyManager's state and number before broadcasting, so a receiver that
	 * reads the manager sees the same values as the intent extra. Idling the main looper runs the
	 * queued broadcast before the caller asserts; without it, ended could still be 0.
	 */
	static void call(Context context, int state, String number) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** an SMS-DELIVER PDU (GSM 03.40) from this number, its text in UCS-2 */
	static byte[] deliverPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The address length byte counts digits, not bytes, so it takes from.length() before any
		// padding.
		pdu.write(new byte[] { 0, 0x04, (byte) from.length(), (byte) 0x81 }); // no SMSC, SMS-DELIVER, address
		// Semi-octet encoding needs an even digit count, so an odd number gets an F filler nibble:
		// "13900000009" (11 digits) becomes 12.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written low digit first: "13" becomes byte 0x31, and the trailing "9F"
			// becomes 0xF9.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(new byte[] { 0, 0x08, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x23 }); // PID, UCS-2, time stamp
		// UCS-2 for these characters matches UTF-16 big-endian, two bytes per character, so a
		// two-character text gives a 4-byte body.
		byte[] body = text.getBytes("UTF-16BE");
		// The user-data length is one byte holding the body's byte count; write(int) keeps only
		// the low 8 bits, so the text must stay under 128 characters.
		pdu.write(body.length);
		pdu.write(body);
		return pdu.toByteArray();
	}

	@Test
	public void blockedThenAllowed() throws Exception {
		// Seeds one phone contact carrying the blocked number, so the white-list picker later
		// shows it as its first row.
		PhoneProvidersHelper.install().contact("老王", false, "139 0000 0009");
		Phone phone = new Phone();
		// Registered before sign-in, so the hang-up during the faked call reaches this counter.
		ShadowServiceManager.addBinderService("phone", ITelephony.class, phone);
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		// Tab 3 hosts the Me screen, which is reached through the tab host's local activity
		// manager.
		main.getTabHost().setCurrentTab(3);
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.safety_layout).performClick();
		SafetyMainActivity safety = next(me, SafetyMainActivity.class);
		safety.findViewById(R.id.ll_avoid_disturb_layout).performClick();
		AvoidDisturbActivity disturb = next(safety, AvoidDisturbActivity.class);
		disturb.findViewById(R.id.tv_activity_right).performClick();
		AvoidDisturbSettingActivity setting = next(disturb, AvoidDisturbSettingActivity.class);
		((EditText) setting.findViewById(R.id.et_black_number)).setText("13900000009");
		setting.findViewById(R.id.tv_add_black).performClick();
		// One list row confirms the number was stored before any call is faked.
		assertEquals(1, ((ListView) setting.findViewById(R.id.lv_black_number)).getCount());

		// A ringing call from the listed number must be ended exactly once.
		call(main, TelephonyManager.CALL_STATE_RINGING, "13900000009");
		assertEquals(1, phone.ended);
		// Notification id 1 carries the blocked-call text; the SMS below is checked under id 2.
		Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("拦截到来自13900000009的电话", shadowOf(n).getContentText());
		// Builds the screen the notification's PendingIntent would open, from its saved intent, to
		// check the record is listed there.
		disturb = Robolectric.buildActivity(AvoidDisturbActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		ViewGroup pager = (ViewGroup) disturb.findViewById(R.id.viewPager);
		ListView calls = (ListView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.listView); // 电话页
		assertEquals(1, calls.getCount());

		// 同一号码的短信：记入拦截记录，通知打开短信页
		main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { deliverPdu("13900000009", "推销") }));
		// Runs the SMS broadcast before the notification and the DAO are read.
		shadowOf(Looper.getMainLooper()).idle();
		n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		// The extra marks the tap as coming from the SMS notification, which selects the SMS page.
		assertEquals("from_sms_notification", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("from_which_notification"));
		// Index 0 is the only intercepted SMS so far.
		assertEquals("推销", new InterceptRecordDao(main).getSmsList().get(0).getContent());

		// 从手机联系人加入白名单
		setting.findViewById(R.id.tv_white_number).performClick();
		WhiteNumberActivity white = next(setting, WhiteNumberActivity.class);
		white.findViewById(R.id.tv_activity_right).performClick();
		// The add button opens a popup window, so the contacts entry is found in that window's
		// content view.
		shadowOf(white.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_add_from_contacts).performClick();
		// In the picker, row 0 is the single seeded contact.
		ChooseContactActivity choose = next(white, ChooseContactActivity.class);
		((ListView) choose.findViewById(R.id.contact_list)).performItemClick(null, 0, 0);
		choose.findViewById(R.id.tv_activity_right).performClick();
		// Hands the picker's result code and data back to the white-list screen by hand, since no
		// activity stack delivers results here.
		shadowOf(white).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals(1, ((ListView) white.findViewById(R.id.listView)).getCount());

		// With the number white-listed, the counter stays at 1 and no second call record is
		// written.
		call(main, TelephonyManager.CALL_STATE_RINGING, "13900000009");
		assertEquals(1, phone.ended);
		assertEquals(1, new InterceptRecordDao(main).getPhoneList().size());
		// Returns the shadow phone to idle with no number, ending the faked call.
		call(main, TelephonyManager.CALL_STATE_IDLE, null);
	}
}
