/*
 * Reads the system call log newest first and collapses it to one row per number. Each row keeps
 * the newest call's details and counts the calls to that number. Each number is then matched to an
 * enterprise contact or, failing that, a personal one. loadLogs runs on every onResume, so calls
 * made while the screen was away show up. Tapping a row dials the number unless it is the
 * placeholder used for calls without one.
 */
package com.melbevex.ipioffice.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.PhoneAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.model.CallsLog;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import statusbar.StatusBarUtil;

/**
 * 通话记录：每个号码一行（最近一次通话，count 为通话次数），显示企业或个人联系人；点行回拨，点右侧看详情
 */
public class PhoneActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private final List<CallsLog> logs = new ArrayList<CallsLog>();
	private PhoneAdapter adapter;
	private TextView emptyView;

	private void loadLogs() {
		// LinkedHashMap keeps first-seen order, and with the date-desc query that is newest-call
		// order.
		Map<String, CallsLog> byNumber = new LinkedHashMap<String, CallsLog>();
		// The order of the projection fixes the column indexes 0 to 5 read below.
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE,
				CallLog.Calls.DURATION }, null, null, CallLog.Calls.DATE + " desc");
		while (cursor != null && cursor.moveToNext()) {
			// All calls with a blank number merge into a single "未知号码" row.
			String number = StringUtil.isEmpty(cursor.getString(2)) ? "未知号码" : cursor.getString(2);
			CallsLog log = byNumber.get(number);
			// Later cursor rows are older calls to an already seen number, so they only raise the
			// count: three calls to one number give one row with the newest date and count 3.
			if (log != null) {
				log.count++;
				continue;
			}
			log = new CallsLog();
			log._id = cursor.getInt(0);
			log.name = cursor.getString(1);
			log.number = number;
			log.date = cursor.getLong(3);
			log.type = cursor.getInt(4);
			// time holds the call's duration column.
			log.time = cursor.getLong(5);
			log.count = 1;
			// The enterprise lookup goes first; the personal contact is looked up only when it
			// finds nothing.
			log.setGrpContact(app.getGrpContactDao().findContactByNumber(number));
			if (log.getGrpContact() == null) {
				PerContact perContact = app.getPerDao().getPerContactByNumber(number);
				// 不在通讯录中的号码以号码显示，点开为通话记录详情
				log.setPerContact(perContact != null ? perContact : new PerContact());
			}
			byNumber.put(number, log);
		}
		// query may return null, so the cursor is closed only when it exists.
		if (cursor != null) {
			cursor.close();
		}
		logs.clear();
		logs.addAll(byNumber.values());
		// The adapter holds this same list, so its contents are replaced in place and the adapter
		// is notified.
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_log);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("通话记录");
		emptyView = (TextView) findViewById(R.id.tv_empty);
		adapter = new PhoneAdapter(context, logs, app);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadLogs();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String number = logs.get(position).number;
		// The placeholder row has no number that can be dialled.
		if (!"未知号码".equals(number)) {
			CallUtil.call(context, number);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
