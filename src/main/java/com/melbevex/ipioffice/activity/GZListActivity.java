/*
 * Shows a titled page for the work circle with nothing else on it. Its only behaviour is closing
 * on the back views.
 */
package com.melbevex.ipioffice.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;

import statusbar.StatusBarUtil;

/**
 * 工作圈（办公应用 7）。代码中只有这个页面的名字，没有它的数据或接口，所以只是带标题的空页面。
 */
public class GZListActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gz_list);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("工作圈");
	}

	/**
	 * Only the back image and the left area are registered, so any click closes the page.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}
}
