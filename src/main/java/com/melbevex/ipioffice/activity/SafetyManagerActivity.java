/*
 * Privacy-space settings for the current contact: a main switch turns the space on or off, and
 * three switches set the gesture flags for group, OA and personal content. Each switch writes 1 or
 * 0 to the GesturePwdDao record for MainApplication.contactId and copies the same boolean into a
 * static AppConfig field. loadSettings must run before initViews, because the boxes and the
 * open-options panel are drawn from the loaded flags. Changes to the main sign are announced with
 * the update_open broadcast, and an update_show broadcast from elsewhere makes this screen reload
 * the sign.
 */
package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.GesturePwdDao;
import com.melbevex.ipioffice.model.GestureInfo;
import statusbar.StatusBarUtil;

public class SafetyManagerActivity extends BaseActivity implements
		View.OnClickListener {

	private CheckBox homeBox, groupBox, oaBox, personBox;
	/**
	 * Each flag is true only when the matching stored field equals 1.
	 */
	private boolean privacyOpen, groupOn, oaOn, personOn;
	private LinearLayout openLayout;
	private boolean isNexus;
	private GesturePwdDao store;
	private UpdateShowReceiver showReceiver;

	private void registerShowReceiver() {
		showReceiver = new UpdateShowReceiver();
		IntentFilter showFilter = new IntentFilter();
		showFilter.addAction("com.melbevex.ipioffice.action_update_show");
		registerReceiver(showReceiver, showFilter);
	}

	private void loadSettings() {
		store = new GesturePwdDao(context);
		GestureInfo info = store.getGestureInfo(MainApplication.contactId);
		if (info.safety_sign == 1) {
			privacyOpen = true;
		} else {
			privacyOpen = false;
		}
		if (info.gesture_group == 1) {
			groupOn = true;
		} else {
			groupOn = false;
		}
		if (info.gesture_oa == 1) {
			oaOn = true;
		} else {
			oaOn = false;
		}
		if (info.gesture_person == 1) {
			personOn = true;
		} else {
			personOn = false;
		}

		Intent intent = getIntent();
		// isNexus defaults to true when the extra is missing; SafetyMainActivity passes false when
		// it opens this screen directly.
		isNexus = intent.getBooleanExtra("isNexus", true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 is the NexusActivity launch in onClick, and any result is acted on. The
		// sign is reloaded from the store, because privacyOpen was flipped before the gesture was
		// set.
		if (requestCode == 100) {
			if (store.getSafetySign(MainApplication.contactId) == 1) {
				privacyOpen = true;
			} else {
				privacyOpen = false;
			}
			homeBox.setChecked(privacyOpen);
			AppConfig.safetyEnabled = privacyOpen;
			if (privacyOpen) {
				openLayout.setVisibility(View.VISIBLE);
			} else {
				openLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initViews() {

		ImageView closeImg = (ImageView) findViewById(R.id.img_activity_left);
		closeImg.setImageResource(R.drawable.back_selector);
		closeImg.setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		TextView titleTxt = ((TextView) findViewById(R.id.tv_activity_title));
		titleTxt.setText(getString(R.string.privacy_space));

		homeBox = (CheckBox) findViewById(R.id.cb_open_private_home);
		homeBox.setChecked(privacyOpen);
		homeBox.setOnClickListener(this);

		groupBox = (CheckBox) findViewById(R.id.cb_privacy_space_group);
		groupBox.setChecked(groupOn);
		groupBox.setOnClickListener(this);

		oaBox = (CheckBox) findViewById(R.id.cb_privacy_space_oa);
		oaBox.setChecked(oaOn);
		oaBox.setOnClickListener(this);

		personBox = (CheckBox) findViewById(R.id.cb_privacy_space_person);
		personBox.setChecked(personOn);
		personBox.setOnClickListener(this);

		LinearLayout resetLayout = (LinearLayout) findViewById(R.id.ll_privacy_space_reset_pass);
		resetLayout.setOnClickListener(this);

		openLayout = (LinearLayout) findViewById(R.id.ll_is_open);
		if (privacyOpen) {
			openLayout.setVisibility(View.VISIBLE);
		} else {
			openLayout.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_left:
		case R.id.img_activity_left:
			finish();
			break;
		case R.id.cb_open_private_home:
			// The flag is flipped before the password check, and the CheckBox has already toggled
			// itself on click. Turning the space on with no stored gesture password opens
			// NexusActivity with safety_sign 1 and writes nothing here; onActivityResult then
			// resets the box and flag from whatever sign the store holds.
			privacyOpen = !privacyOpen;
			// 如果之前还未设置过密码但是点击开关想打开,则跳转到设置界面
			boolean pwd_empty = TextUtils.isEmpty(store
					.getGesturePwd(MainApplication.contactId));
			if (pwd_empty && privacyOpen) {
				Intent nexusIntent = new Intent(this, NexusActivity.class);
				nexusIntent
						.putExtra("safety_sign", 1);
				startActivityForResult(nexusIntent, 100);
			} else {
				AppConfig.safetyEnabled = privacyOpen;
				if (privacyOpen) {
					store.setSafetySign(1, MainApplication.contactId);
					openLayout.setVisibility(View.VISIBLE);
				} else {
					store.setSafetySign(0, MainApplication.contactId);
					// Turning the space off also clears the stored gesture password to an empty
					// string, so turning it on again goes through the gesture setup branch above.
					store.setGesturePwd("", MainApplication.contactId);
					openLayout.setVisibility(View.INVISIBLE);
				}
				// This broadcast is sent only when the sign was written here; SafetyMainActivity
				// listens for it and refreshes its label from the store.
				sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_open"));
			}
			break;
		case R.id.ll_privacy_space_reset_pass:
			// Opens NexusActivity with safety_sign 3 without waiting for a result.
			isNexus = false;
			Intent nexusIntent = new Intent(this, NexusActivity.class);
			nexusIntent
					.putExtra("safety_sign", 3);
			startActivity(nexusIntent);
			break;
		case R.id.cb_privacy_space_group:
			// The three content switches follow one pattern: flip the field, copy it to AppConfig,
			// then store 1 or 0. None of them checks whether the privacy space is on or whether a
			// password exists.
			groupOn = !groupOn;
			AppConfig.groupGestureEnabled = groupOn;
			if (groupOn) {
				store.setGestureGroup(1, MainApplication.contactId);
			} else {
				store.setGestureGroup(0, MainApplication.contactId);
			}
			break;
		case R.id.cb_privacy_space_oa:
			oaOn = !oaOn;
			AppConfig.oaGestureEnabled = oaOn;
			if (oaOn) {
				store.setGestureOa(1, MainApplication.contactId);
			} else {
				store.setGestureOa(0, MainApplication.contactId);
			}
			break;
		case R.id.cb_privacy_space_person:
			personOn = !personOn;
			AppConfig.personGestureEnabled = personOn;
			if (personOn) {
				store.setGesturePerson(1, MainApplication.contactId);
			} else {
				store.setGesturePerson(0, MainApplication.contactId);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safety_manager);
		//设置状态栏的颜色
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

		loadSettings();
		initViews();
		// The receiver is registered last, after homeBox and openLayout exist, since onReceive
		// updates both; onDestroy unregisters it.
		registerShowReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(showReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	class UpdateShowReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This does the same refresh as onActivityResult: the box, AppConfig.safetyEnabled and
			// the panel visibility are all reset from the sign in the store.
			if (intent.getAction().equals("com.melbevex.ipioffice.action_update_show")) {
				if (store.getSafetySign(MainApplication.contactId) == 1) {
					privacyOpen = true;
				} else {
					privacyOpen = false;
				}
				homeBox.setChecked(privacyOpen);
				AppConfig.safetyEnabled = privacyOpen;
				if (privacyOpen) {
					openLayout.setVisibility(View.VISIBLE);
				} else {
					openLayout.setVisibility(View.INVISIBLE);
				}
			}
		}

	}
}
