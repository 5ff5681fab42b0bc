/*
 * Shows the installed app's icon and label, both read from its ApplicationInfo through the
 * PackageManager, and a version line built by AppHelper. The page has no state of its own: it
 * fills the views once in onCreate, and every listened-to click just closes it.
 */
package com.melbevex.ipioffice.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.util.AppHelper;

import statusbar.StatusBarUtil;

/**
 * 关于：应用图标、名称和版本号
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		// The back image and the left area share this listener, and both close the page.
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("关于");
		((ImageView) findViewById(R.id.iv_about_icon)).setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
		((TextView) findViewById(R.id.tv_about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.tv_about_version)).setText("版本 " + AppHelper.readVersionName(context, app));
	}

	/**
	 * Only the two back views are registered, so no id check is needed before finishing.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}
}
