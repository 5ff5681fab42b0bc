/*
 * Robolectric tests of three phone features, driven through their screens: the SMS conversation
 * (reading, replying, and keeping a draft), the caller-ID window that appears on incoming and
 * outgoing calls, and the call log list with its detail screens. Contacts are put on the phone
 * with phone.contact, and call-log rows are added through the ContentResolver by call. SmsService
 * shadows SmsManager so that sending reaches a proxy service instead of failing. The caller-ID
 * tests drive the app's receiver by setting the TelephonyManager shadow's call state, sending the
 * matching broadcast, and then idling the main looper.
 */
package com.melbevex.ipioffice.jobs.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.activity.GroupMainActivity;
import com.melbevex.ipioffice.activity.PersonContactActivity;
import com.melbevex.ipioffice.activity.PhoneActivity;
import com.melbevex.ipioffice.activity.PhoneCallLogDetail;
import com.melbevex.ipioffice.activity.PhoneDetailActivity;
import com.melbevex.ipioffice.activity.SmsActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.GroupContactDao;
import com.melbevex.ipioffice.dao.SMSDao;
import com.melbevex.ipioffice.model.SMS;
import com.melbevex.ipioffice.receiver.PhoneCallReceiver;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/** SMS, caller ID on calls in and out, the call log */
public class PhoneTest extends ContactsTestBase {
	/**
	 * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000. Used to date calls and messages in
	 * the past.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

	/**
	 * Every call is logged with a fixed duration of 60 seconds; only the number, date and type
	 * (incoming, outgoing or missed) vary.
	 */
	private void call(String number, long date, int type) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, 60);
		values.put(CallLog.Calls.TYPE, type);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** the phone's SMS service (Robolectric has none on this SDK): answers 0 / false to what SmsManager asks */
	@Implements(SmsManager.class)
	public static class SmsService extends ShadowSmsManager {
		/**
		 * Through the proxy, any ISms method declared to return int answers 0 and any declared to
		 * return boolean answers false. All other methods, including void ones, get null. The
		 * casts to Object keep the two numeric and boolean branches boxed rather than unified to a
		 * primitive.
		 */
		@Implementation
		protected static ISms getISmsServiceOrThrow() {
			return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					return method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null;
				}
			});
		}
	}

	/** the caller-ID window among the windows shown */
	private View overlay() {
		// Walks the views added to the shadowed window manager and picks the one containing
		// call_status_txt. It returns null when no such window is shown, which the tests use to
		// check that the window was removed.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (window.findViewById(R.id.call_status_txt) != null) {
				return window;
			}
		}
		return null;
	}

	@Test
	@Config(shadows = SmsService.class)
	public void smsThreadReadRepliedAndItsDraftKept() throws Exception {
		phone.contact("陈静", false, "13800000005");
		// The thread id comes from the mms-sms lookup, so the reply and the stored messages below
		// use the same thread.
		long thread = SmsThreadUtil.getThreadId(app, "13800000005");
		ContentValues in = new ContentValues();
		in.put("thread_id", thread);
		in.put("address", "13800000005");
		in.put("body", "明天见");
		in.put("date", System.currentTimeMillis() - DAY);
		// Type 1 is an inbox (received) message; the reply checked below is stored as type 2, a
		// sent message.
		in.put("type", 1);
		app.getContentResolver().insert(SMSDao.CONTENT_URI, in);

		PersonContactActivity contacts = Robolectric.buildActivity(PersonContactActivity.class).setup().get();
		tap(loaded(contacts, 1), 0).findViewById(R.id.item_btn_sms).performClick();
		// The same intent is reused later to reopen the conversation, so both SmsActivity
		// instances show the same thread.
		Intent open = shadowOf(contacts).getNextStartedActivity();
		ActivityController<SmsActivity> screen = Robolectric.buildActivity(SmsActivity.class, open).setup();
		SmsActivity sms = screen.get();
		ListView messages = (ListView) sms.findViewById(R.id.chat_list);
		assertEquals(1, messages.getCount());
		assertEquals("明天见", ((SMS) messages.getItemAtPosition(0)).body);

		((EditText) sms.findViewById(R.id.et_sms_input)).setText("好的");
		sms.findViewById(R.id.btn_sms_send).performClick();
		// Sending goes through SmsManager's multipart path; the shadow records its parameters, and
		// the destination must be the contact's number.
		assertEquals("13800000005", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(2, messages.getCount());
		List<SMS> stored = SMSDao.getInstance().loadMessages(app, thread, 0);
		assertEquals("好的", stored.get(1).body);
		assertEquals(2, stored.get(1).type);

		((EditText) sms.findViewById(R.id.et_sms_input)).setText("再说"); // left as a draft
		// Taking the screen through pause, stop and destroy is what gives the activity the chance
		// to save the unsent text, which the new instance below must show again.
		screen.pause().stop().destroy();
		sms = Robolectric.buildActivity(SmsActivity.class, open).setup().get();
		assertEquals("再说", ((EditText) sms.findViewById(R.id.et_sms_input)).getText().toString());
		assertEquals(2, ((ListView) sms.findViewById(R.id.chat_list)).getCount());
	}

	@Test
	public void callerIdOnCallsInAndOut() throws Exception {
		phone.contact("陈静", false, "13800000005");
		long last = System.currentTimeMillis() - DAY;
		call("13800000005", last, CallLog.Calls.INCOMING_TYPE);
		tab(2); // 登录并同步通讯录
		PhoneCallReceiver.pendingContactId = PhoneCallReceiver.pendingDeptId = 0; // 之前的测试从通讯录拨号留下的
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// Each call-state change is made in two steps: set the state on the TelephonyManager
		// shadow, then send the phone-state broadcast. Idling the main looper afterwards runs the
		// receiver and any work it posts before the window is inspected.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000005");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800000005"));
		shadowOf(Looper.getMainLooper()).idle();
		View overlay = overlay();
		assertEquals("陈静", ((TextView) overlay.findViewById(R.id.name)).getText().toString());
		// The last-call time shown must be the logged call of one day ago, formatted with this
		// exact pattern.
		assertEquals(StringUtil.formatTime(last, "yyyy.MM.dd HH:mm:ss"), ((TextView) overlay.findViewById(R.id.lastPhoneTime)).getText().toString());
		// A contact's own number carries no spam mark, so the mark line is hidden.
		assertEquals(View.GONE, overlay.findViewById(R.id.mark_content).getVisibility());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// After the call state returns to idle, the caller-ID window must be gone.
		assertEquals(null, overlay());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "400-800-1234"); // a marked number
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "400-800-1234"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("128人标记为骚扰电话", ((TextView) overlay().findViewById(R.id.mark_content)).getText().toString());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();

		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000002"));
		// idleFor advances the main looper's clock by 600 ms, so work the receiver posts with a
		// delay up to that time also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		overlay = overlay();
		// Outgoing number 13800000002 is not one of the phone's contacts; the window shows
		// enterprise contact 1002's name, department and position.
		assertEquals("李娜", ((TextView) overlay.findViewById(R.id.name)).getText().toString());
		assertEquals("市场部", ((TextView) overlay.findViewById(R.id.dept)).getText().toString());
		assertEquals("经理", ((TextView) overlay.findViewById(R.id.position)).getText().toString());
		assertTrue(new GroupContactDao(app).containsContact(1002, 2)); // 记为常用联系人
		overlay.findViewById(R.id.img_add_call).performClick();
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(ChooseContactActivity.class.getName(), picker.getComponent().getClassName());
		// msg_type 5 is the caller that PickerTest expects to end in SmsActivity when the picker
		// is opened with choose_type 3.
		assertEquals(5, picker.getIntExtra("msg_type", 0));
	}

	@Test
	public void callLog() throws Exception {
		long chen = phone.contact("陈静", false, "13800000005");
		long now = System.currentTimeMillis();
		call("13800000005", now - 2 * DAY, CallLog.Calls.OUTGOING_TYPE);
		call("13800000005", now - DAY, CallLog.Calls.INCOMING_TYPE);
		// Three calls are logged: an outgoing and an incoming call from the contact two days ago
		// and one day ago, and a missed call from another number now.
		call("4008001234", now, CallLog.Calls.MISSED_TYPE); // in the number-marking stand-in's table
		GroupMainActivity group = Robolectric.buildActivity(GroupMainActivity.class).setup().get();
		group.findViewById(R.id.iv_float_show).performClick();
		PhoneActivity log = next(group, PhoneActivity.class);
		ListView rows = (ListView) log.findViewById(R.id.listview);
		// Three calls give two rows, because the contact's two calls share one row. The newest
		// call's row comes first, so row 0 is the unknown number and row 1 is the contact.
		assertEquals(2, rows.getCount());
		View unknown = rows.getAdapter().getView(0, null, rows);
		View known = rows.getAdapter().getView(1, null, rows);
		assertEquals("陈静", ((TextView) known.findViewById(R.id.phoneName)).getText().toString());
		assertEquals("骚扰电话", ((TextView) unknown.findViewById(R.id.phoneNum)).getText().toString());

		tap(rows, 1);
		// Tapping a row dials that row's number.
		assertEquals("tel:13800000005", started(log).getDataString());
		known.findViewById(R.id.phone_dial).performClick();
		// The dial button on the contact's row opens the contact's details with the raw contact id
		// that phone.contact returned.
		assertEquals(chen, next(log, PhoneDetailActivity.class).getIntent().getLongExtra("raw_contact_id", 0));
		unknown.findViewById(R.id.phone_dial).performClick();
		PhoneCallLogDetail detail = next(log, PhoneCallLogDetail.class);
		assertEquals(1, ((ListView) detail.findViewById(R.id.lv_call_log)).getCount());
		// The number and its mark label are shown on two lines in the detail header.
		assertEquals("4008001234\n骚扰电话", ((TextView) detail.findViewById(R.id.tv_call_number)).getText().toString());
		detail.findViewById(R.id.tv_detail_call).performClick();
		assertEquals("tel:4008001234", started(detail).getDataString());
	}
}
