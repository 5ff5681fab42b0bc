/*
 * Security settings screen for the current contact (MainApplication.contactId). It shows whether
 * the privacy space is on, toggles the saved "savePwd" preference, and opens the password,
 * do-not-disturb and privacy screens. onCreate must run initState, then loadPrivacyState, then
 * initViews, because the DAO is needed to read the sign and the status label is filled from
 * privacyOpen. A receiver for the update_open broadcast refreshes the label when another screen
 * changes the sign, and it is unregistered in onDestroy.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.GesturePwdDao;
import com.melbevex.ipioffice.util.ActivityStack;
import statusbar.StatusBarUtil;

public class SafetyMainActivity extends Activity implements View.OnClickListener {
	private MainApplication app;
	private GesturePwdDao gestureInfoStore;
	private TextView statusText;
	/**
	 * True when the stored safety sign for the contact is 1; false for any other value, or when no
	 * record existed.
	 */
	private boolean privacyOpen;
	private CheckBox savePwdBox;
	private SharedPreferences prefs;
	private UpdateOpenReceiver updateReceiver;

	private void loadPrivacyState() {
		if (gestureInfoStore.hasGesture(MainApplication.contactId)) {
			if (gestureInfoStore.getSafetySign(MainApplication.contactId) == 1) {
				privacyOpen = true;
			} else {
				privacyOpen = false;
			}
		} else {
			// When no record exists yet, a default one is inserted and privacyOpen keeps its false
			// default, so the label starts empty.
			gestureInfoStore.insertDefaultRecord(MainApplication.contactId);
		}
	}

	private void registerUpdateReceiver(){
		updateReceiver = new UpdateOpenReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melbevex.ipioffice.action_update_open");
		registerReceiver(updateReceiver, filter);
	}
	
	private void initState() {
		app = (MainApplication) getApplication();
		gestureInfoStore = new GesturePwdDao(this);

		prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	// 初始化相关视图
	private void initViews() {
		((TextView) findViewById(R.id.tv_activity_title)).setText(getString(R.string.safety_set));
		ImageView closeImg = (ImageView) findViewById(R.id.img_activity_left);
		closeImg.setImageResource(R.drawable.back_selector);
		closeImg.setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);

		findViewById(R.id.ll_safety_privacy_space).setOnClickListener(this);
		statusText = (TextView) findViewById(R.id.is_open);
		if (privacyOpen) {
			statusText.setText("已开启");
		} else {
			statusText.setText("");
		}
		LinearLayout updateLayout = (LinearLayout) findViewById(R.id.linear_set_group_update);
		updateLayout.setOnClickListener(this);
		LinearLayout saveLayout = (LinearLayout) findViewById(R.id.linear_set_group_save);
		saveLayout.setOnClickListener(this);
		savePwdBox = (CheckBox) saveLayout
				.findViewById(R.id.cb_set_save_password);
		savePwdBox.setChecked(prefs.getBoolean("savePwd", false));
		savePwdBox.setOnClickListener(this);
		// The box itself is not clickable, so taps land on the row. The row's click then flips the
		// box and saves the new state under "savePwd" in the "config" preferences.
		savePwdBox.setClickable(false);
		findViewById(R.id.ll_avoid_disturb_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_left:
		case R.id.img_activity_left:
			finish();
			break;
		case R.id.ll_safety_privacy_space:
			// If the privacy space is already on, the gesture screen opens first with safety_sign
			// 4; otherwise the manager opens directly with isNexus false.
			if (privacyOpen) {
				Intent nexusIntent = new Intent(this, NexusActivity.class);
				nexusIntent
						.putExtra("safety_sign", 4);
				startActivity(nexusIntent);
			} else {
				Intent nexusIntent = new Intent(this, SafetyManagerActivity.class);
				nexusIntent.putExtra("isNexus", false);
				startActivity(nexusIntent);
			}
			break;
		case R.id.linear_set_group_update:
			Intent pwdIntent = new Intent(this,
					com.melbevex.ipioffice.activity.ModifyPasswordActivity.class);
			pwdIntent.putExtra("entId", app.getEntId());
			startActivity(pwdIntent);
			break;
		case R.id.linear_set_group_save:
		case R.id.cb_set_save_password:
			// The visible state is flipped first, and that new state is then written with commit,
			// which saves synchronously.
			savePwdBox.setChecked(!savePwdBox.isChecked());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("savePwd", savePwdBox.isChecked());
			editor.commit();
			break;
		case R.id.ll_avoid_disturb_layout:
			startActivity(new Intent(this, AvoidDisturbActivity.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 入栈
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.safety_main);
		//设置状态栏的颜色
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

		initState();
		loadPrivacyState();
		initViews();
		// The receiver is registered after initViews so that statusText exists when a broadcast
		// arrives.
		registerUpdateReceiver();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
		unregisterReceiver(updateReceiver);
	}

	@Override
	protected void onResume() {
		// 设置运行上下文
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
	}

	class UpdateOpenReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sign is re-read from the store, not from the Intent, so a sender only has to
			// write the store before broadcasting. SafetyManagerActivity does this when its main
			// switch changes.
			if (intent.getAction().equals("com.melbevex.ipioffice.action_update_open")) {
				if (gestureInfoStore.getSafetySign(MainApplication.contactId) == 1) {
					privacyOpen = true;
				} else {
					privacyOpen = false;
				}
				if (privacyOpen) {
					statusText.setText("已开启");
				} else {
					statusText.setText("");
				}
			
			}
		}
	}
}
