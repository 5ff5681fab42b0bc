/*
 * Builds a location to send back to the caller. The coordinates come from the last known fix of
 * the first enabled provider that has one. The user types the name and address. On send, the
 * filled Location goes under "location" with result code 200. formatCoordinate is shared with
 * MapActivity so both pages show coordinates the same way.
 */
package com.melbevex.ipioffice.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.model.Location;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.Locale;

import statusbar.StatusBarUtil;

/**
 * 发送位置（聊天请求 100，返回 200 "location"）。地图 SDK 是替身：不画地图也不反查地址，
 * 坐标取手机最近一次定位，名称和地址由用户填写。
 */
public class LocationActivity extends BaseActivity implements View.OnClickListener {

	private EditText nameInput;
	private EditText addressInput;
	/**
	 * Keeps whatever values it was created with if no provider has a fix.
	 */
	private Location location = new Location();

	/**
	 * Locale.CHINA fixes '.' as the decimal mark and %.6f keeps six places; for example, latitude
	 * 31.2304 prints as 31.230400.
	 */
	static String formatCoordinate(Location location) {
		return String.format(Locale.CHINA, "纬度 %.6f，经度 %.6f", location.latitude, location.longitude);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("位置");
		TextView send = (TextView) findViewById(R.id.tv_activity_right);
		send.setText("发送");
		send.setOnClickListener(this);
		nameInput = (EditText) findViewById(R.id.et_location_name);
		addressInput = (EditText) findViewById(R.id.et_location_address);

		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers. The loop takes the first non-null fix
		// and stops, so provider order decides the source.
		for (String provider : manager.getProviders(true)) {
			android.location.Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				location.latitude = last.getLatitude();
				location.longitude = last.getLongitude();
				break;
			}
		}
		((TextView) findViewById(R.id.tv_location_coordinate)).setText(formatCoordinate(location));
	}

	@Override
	public void onClick(View v) {
		// Any other registered view (the back image or the left area) closes the page without a
		// result.
		if (v.getId() != R.id.tv_activity_right) {
			finish();
			return;
		}
		location.name = nameInput.getText().toString().trim();
		location.address = addressInput.getText().toString().trim();
		// Either field alone is enough; only both empty is rejected.
		if (StringUtil.isEmpty(location.name) && StringUtil.isEmpty(location.address)) {
			Toast.makeText(context, "请输入位置", Toast.LENGTH_SHORT).show();
			return;
		}
		// With only an address, the name copies it. For example, name "" and address "X" send name
		// "X".
		if (StringUtil.isEmpty(location.name)) {
			location.name = location.address;
		}
		Intent data = new Intent();
		data.putExtra("location", location);
		setResult(200, data);
		finish();
	}
}
