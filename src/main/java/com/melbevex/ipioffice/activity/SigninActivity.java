/*
 * Lets the user sign in for attendance and lists today's sign-ins held in the app object. Tapping
 * sign first checks the network. It then either asks LocationActivity for a location, when address
 * checks are on, or submits at once. signIn builds a signed JSON request, posts it on a background
 * thread and hands the parsed reply to onSignResult on the UI thread. onSignResult re-enables the
 * button and, on resultCode "200", records the sign-in and refreshes the list.
 */
package com.melbevex.ipioffice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.Location;
import com.melbevex.ipioffice.model.SignInInfo;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SignUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarUtil;

/**
 * 签到：向 OA 接口（/oa_api，signIn）提交签到，记入 app 的签到信息。
 * 企业要求校验签到地点（signAddrCheck 为 "1"）时先选取位置；今天是否工作日取考勤同步的工作日列表。
 * 右上角进入打卡提醒设置。
 */
public class SigninActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to find the location picker's reply.
	 */
	private static final int REQUEST_LOCATION = 100;

	private final List<String> records = new ArrayList<String>();
	private ArrayAdapter<String> recordAdapter;
	private TextView signButton;

	private void showRecords() {
		// signTime is written as "yyyy-MM-dd HH:mm:ss" in onSignResult. A record matches today by
		// its date prefix, and substring(11) skips the 10 date characters and the space, leaving
		// only "HH:mm:ss".
		String today = StringUtil.formatNow("yyyy-MM-dd");
		records.clear();
		for (SignInInfo info : app.getSignInInfoList()) {
			if (info.signTime != null && info.signTime.startsWith(today)) {
				records.add(info.signTime.substring(11) + (StringUtil.isNotEmpty(info.address) ? "  " + info.address : ""));
			}
		}
		recordAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("签到");
		TextView remind = (TextView) findViewById(R.id.tv_activity_right);
		remind.setText("提醒");
		remind.setOnClickListener(this);
		String today = StringUtil.formatNow("yyyy-MM-dd");
		((TextView) findViewById(R.id.tv_sign_date)).setText(today + (app.getClockList().contains(today) ? "  工作日" : "  休息日"));
		signButton = (TextView) findViewById(R.id.tv_sign_in);
		signButton.setOnClickListener(this);
		recordAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, records);
		((ListView) findViewById(R.id.lv_sign_records)).setAdapter(recordAdapter);
		showRecords();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_activity_right:
			startActivity(new Intent(context, ClockRemindActivity.class));
			break;
		case R.id.tv_sign_in:
			// A network type of -1 stops the sign-in before any request is made.
			if (-1 == NetworkUtil.getNetworkType(context)) {
				Toast.makeText(context, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
			} else if ("1".equals(app.getSignAddrCheck())) {
				startActivityForResult(new Intent(context, LocationActivity.class), REQUEST_LOCATION);
			} else {
				signIn(null);
			}
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sign-in goes ahead only when the picker returns 200; any other result, including backing
		// out, leaves the user not signed in.
		if (requestCode == REQUEST_LOCATION && resultCode == 200) {
			signIn((Location) data.getSerializableExtra("location"));
		}
	}

	private void signIn(final Location location) {
		// The button stays disabled until onSignResult, so a second tap cannot send a duplicate
		// request.
		signButton.setEnabled(false);
		final JSONObject param = new JSONObject();
		param.put("requestInter", "signIn");
		param.put("channel", "ipioa_android");
		param.put("token", app.getSSOToken());
		param.put("eid", String.valueOf(app.getEntId()));
		param.put("contactId", String.valueOf(MainApplication.contactId));
		param.put("version", app.getVersionName());
		param.put("source", "wap");
		// Address and coordinates are added only when a location was picked.
		if (location != null) {
			param.put("address", location.address);
			param.put("latitude", location.latitude);
			param.put("longitude", location.longitude);
		}
		// The field list given to SignUtil names seven fields and leaves out address, latitude and
		// longitude.
		param.put("sign", SignUtil.sign(param, "requestInter,channel,token,eid,contactId,version,source", "OA_IPI"));
		new Thread() {
			@Override
			public void run() {
				// The HTTP post runs on this worker thread, off the UI thread.
				String result = HttpUtil.post(app.getOaServerUrl() + "/oa_api", JSON.toJSONString(param));
				JSONObject json = null;
				try {
					// An empty or unparsable reply becomes null, which onSignResult treats as a
					// failure.
					json = StringUtil.isEmpty(result) ? null : JSON.parseObject(result);
				} catch (RuntimeException e) {
				}
				final JSONObject reply = json;
				// The result goes back to the UI thread because it touches views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSignResult(reply, location);
					}
				});
			}
		}.start();
	}

	private void onSignResult(JSONObject reply, Location location) {
		signButton.setEnabled(true);
		// A null reply or any resultCode other than "200" is a failure; the button has already
		// been re-enabled above.
		if (reply == null || !"200".equals(reply.getString("resultCode"))) {
			Toast.makeText(context, "签到失败，请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		SignInInfo info = new SignInInfo();
		// The record uses the device's local time, not a time from the server.
		info.signTime = StringUtil.formatNow("yyyy-MM-dd HH:mm:ss");
		info.address = location == null ? null : location.address;
		app.getSignInInfoList().add(info);
		// Stored as epoch milliseconds.
		app.setLastSignInTime(System.currentTimeMillis());
		showRecords();
		Toast.makeText(context, "签到成功", Toast.LENGTH_SHORT).show();
	}
}
