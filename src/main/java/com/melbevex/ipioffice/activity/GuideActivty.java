/*
 * Runs the first-launch guide: five inflated pages in a ViewPager, with a row of dots that marks
 * the current page. A tap on the last page's main area records the guide as seen and moves on to
 * login. initPages must run before initPager, because the adapter and the page listener use the
 * pages list and dots array that initPages builds.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.ViewPageAdapter;
import com.melbevex.ipioffice.util.ActivityStack;

import java.util.ArrayList;
import java.util.List;

public class GuideActivty extends Activity implements View.OnClickListener {

	private List<View> pages; // 引导界面
	private ViewPageAdapter pagerAdapter; // 适配器
	private ImageView[] dots; // 圆点数组
	// 引导页面
	private View page1;
	private View page2;
	private View page3;
	private View page4;
	private View page5;

	/**
	 * 初始化引导界面
	 */
	private void initPages() {
		// 引导界面初始化
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		pages = new ArrayList<View>();
		page1 = layoutInflater.inflate(R.layout.guide_01, null);
		pages.add(page1);
		page2 = layoutInflater.inflate(R.layout.guide_02, null);
		pages.add(page2);
		page3 = layoutInflater.inflate(R.layout.guide_03, null);
		pages.add(page3);
		page4 = layoutInflater.inflate(R.layout.guide_04, null);
		pages.add(page4);
		page5 = layoutInflater.inflate(R.layout.guide_05, null);
		pages.add(page5);
		// 监听最后一页的主体，开始进入系统
		RelativeLayout rl = (RelativeLayout) page5.findViewById(R.id.rl_main);
		rl.setOnClickListener(this);

		// 引导界面底部圆点初始化
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_guide);
		// One dot per page, five in all. Only the first starts white, matching the pager's first
		// page.
		dots = new ImageView[pages.size()];
		for (int i = 0; i < dots.length; i++) {
			ImageView imageView = new ImageView(this);
			// The 10 by 10 size and the 10-unit side margins are raw pixels, with no dp
			// conversion.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
			layoutParams.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(layoutParams);
			if (i != 0) {
				imageView.setBackgroundResource(R.drawable.guide_dot_black);
			} else {
				imageView.setBackgroundResource(R.drawable.guide_dot_white);
			}
			dots[i] = imageView;
			linearLayout.addView(imageView);
		}
	}

	/**
	 * 初始化引导界面ViewPage
	 */
	private void initPager() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		pagerAdapter = new ViewPageAdapter(pages);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Repaints every dot on each selection. For example, index 2 makes dot 2 white and
				// dots 0, 1, 3 and 4 black.
				for (int i = 0; i < dots.length; i++) {
					if (i != index) {
						dots[i].setBackgroundResource(R.drawable.guide_dot_black);
					} else {
						dots[i].setBackgroundResource(R.drawable.guide_dot_white);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the guide cannot be left by key; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		// The title feature must be requested before setContentView, which Android enforces by
		// throwing if the order is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.guide_layout);
		initPages();
		initPager();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
	}

	@Override
	public void onClick(View arg0) {
		SharedPreferences pref = getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Stores firstUsed as false with a synchronous commit before leaving. Finishing afterwards
		// removes the guide, so back from the login screen does not return here.
		editor.putBoolean("firstUsed", false);
		editor.commit();
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
