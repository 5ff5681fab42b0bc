/*
 * Shows a received location's name, address and coordinates. The coordinates are formatted the
 * same way as on the sending page.
 */
package com.melbevex.ipioffice.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.model.Location;

import statusbar.StatusBarUtil;

/**
 * 聊天中收到的位置。地图 SDK 是替身：不画地图，只显示 "location" 携带的名称、地址和坐标。
 */
public class MapActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("位置");
		// The caller must supply this extra; if it is missing, location is null and the next lines
		// throw NullPointerException.
		Location location = (Location) getIntent().getSerializableExtra("location");
		((TextView) findViewById(R.id.tv_location_name)).setText(location.name);
		((TextView) findViewById(R.id.tv_location_address)).setText(location.address);
		((TextView) findViewById(R.id.tv_location_coordinate)).setText(LocationActivity.formatCoordinate(location));
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
