/*
 * Shows a detail screen for one phone number passed in as "phoneNum": the number with its mark
 * name when it has one, buttons to call it or open its SMS conversation, and the call-log entries
 * for that number. A click on anything other than the call and SMS buttons closes the screen.
 */
package com.melbevex.ipioffice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.PhoneCallAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.MarkNumberUtils;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.StringUtil;

import statusbar.StatusBarUtil;

/**
 * 不在通讯录中的号码的通话记录详情：号码（有标记时显示标记）、呼叫、短信和与它的全部通话
 */
public class PhoneCallLogDetail extends BaseActivity implements View.OnClickListener {

	private String phoneNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_call_log_detail);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		phoneNum = getIntent().getStringExtra("phoneNum");
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("通话记录");
		String mark = MarkNumberUtils.getMarkName(phoneNum);
		((TextView) findViewById(R.id.tv_call_number)).setText(StringUtil.isNotEmpty(mark) ? phoneNum + "\n" + mark : phoneNum);
		findViewById(R.id.tv_detail_call).setOnClickListener(this);
		findViewById(R.id.tv_detail_sms).setOnClickListener(this);
		((ListView) findViewById(R.id.lv_call_log)).setAdapter(new PhoneCallAdapter(context, app.getPerDao().getCallLogs(phoneNum)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_detail_call:
			CallUtil.call(context, phoneNum);
			break;
		case R.id.tv_detail_sms:
			try {
				Intent intent = new Intent(context, SmsActivity.class);
				// An IllegalArgumentException from the thread lookup or from starting the screen
				// is caught below and turned into a permission hint instead of a crash.
				intent.putExtra("thread_id", SmsThreadUtil.getThreadId(context, phoneNum));
				intent.putExtra("address", phoneNum);
				// The number itself is passed as the person, since this screen has no contact
				// name.
				intent.putExtra("person", phoneNum);
				startActivity(intent);
			} catch (IllegalArgumentException e) {
				Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			finish();
			break;
		}
	}
}
