/*
 * Runs the work home screen, which has a paging banner of recent work notifications and two
 * four-column grids of tiles: a fixed list of office apps and a list of approval shortcuts fetched
 * from the server. onCreate builds the lists and adapters first, then the views, then a broadcast
 * receiver that toggles badge flags on two office tiles. Both network tasks post signed JSON to
 * the server's /oa_api path on a background executor and apply results on the main thread. A
 * 5-second timer advances the banner, and a 10-minute timer reloads the notifications. onResume
 * also reloads both remote sections, and onDestroy cancels the timers and unregisters the
 * receiver.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.ViewPageAdapter;
import com.melbevex.ipioffice.adapter.WorkAdapter;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.OfficeAppInfo;
import com.melbevex.ipioffice.model.RspWorkApprove;
import com.melbevex.ipioffice.model.RspWorkNotification;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SignUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class WorkActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private final String TAG = WorkActivity.class.getName();
	public static boolean resumed = false;
	/**
	 * Set in the constructor to the activity itself, so inner listeners and tasks can use it as a
	 * Context.
	 */
	private Context context;
	private ImageView defaultImage;
	private LayoutInflater inflater;
	private GridView officeAppGrid;
	private GridView approveGrid;
	private LinearLayout pointLayout;
	private List<OfficeAppInfo> officeAppList;
	private List<OfficeAppInfo> approveList;
	private WorkAdapter officeAppAdapter;
	private WorkAdapter approveAdapter;
	/**
	 * Holds one indicator dot per banner page; showTopBanners rebuilds it and onPageSelected reads
	 * it, so both must index the same pages.
	 */
	private ImageView[] pointImages;

	private List<View> topViews = new ArrayList<View>();
	private ViewPager topPager;
	private ViewPageAdapter topPagerAdapter;
	/**
	 * Written on the scroll timer's thread and read later in the runnable it posts to the main
	 * thread.
	 */
	private int currentPage;
	private List<RspWorkNotification.Data> notifications = new ArrayList<RspWorkNotification.Data>();
	private MainApplication app;
	/**
	 * Shared field written by checkNewEmail's background thread; if signing throws, it keeps the
	 * value from an earlier call, or null on the first call.
	 */
	private String requestSign;
	/**
	 * True only while two or more banners are shown; the scroll timer checks it on every tick.
	 */
	private boolean autoScrollEnabled = false;
	private FlushReceiver flushReceiver;
	/**
	 * Kept so onDestroy can cancel it; it drives banner auto-scroll.
	 */
	private Timer scrollTimer;
	/**
	 * Kept so onDestroy can cancel it; it drives the periodic notification reload.
	 */
	private Timer refreshTimer;

	public WorkActivity() {
		context = this;
	}

	/**
	 * Rebuilds every banner page and indicator dot from list, turns auto-scroll on or off, and
	 * resets the pager to the first page. It is called on the main thread with the activity's own
	 * notifications list after a successful fetch.
	 */
	private void showTopBanners(List<RspWorkNotification.Data> list) {
		// Asks the adapter to drop each page currently shown before the backing list is cleared
		// and refilled.
		for (int i = 0; i < topViews.size(); i++) {
			topPagerAdapter.destroyItem(topPager, i, null);
		}

		topViews.clear();

		for (int i = 0; i < list.size(); i++) {
			RspWorkNotification.Data item = list.get(i);
			View view = inflater.inflate(R.layout.item_work_top, null);
			RelativeLayout rv_item = (RelativeLayout) view
					.findViewById(R.id.view_layout);
			rv_item.setOnClickListener(new BannerClickListener(item));
			ImageView iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
			// Any itemType other than "1", "2" or "3" keeps the image set in the item layout.
			if (item.itemType.equals("1")) {
				iv_pic.setImageResource(R.drawable.wait_done_case);
			} else if (item.itemType.equals("2")) {
				iv_pic.setImageResource(R.drawable.notice_inform);
			} else if (item.itemType.equals("3")) {
				iv_pic.setImageResource(R.drawable.new_email);
			}
			((TextView) view.findViewById(R.id.tv_title))
					.setText(item.itemTypeName);
			((TextView) view.findViewById(R.id.tv_time))
					.setText(item.itemTime);
			TextView tv_content = ((TextView) view
					.findViewById(R.id.tv_content));
			tv_content.setText(item.itemTile);
			// impFlag 1 colours the content text with the exit colour; every other value uses the
			// headline background colour.
			if (item.impFlag == 1) {
				tv_content.setTextColor(getResources().getColor(R.color.exit));
			} else {
				tv_content.setTextColor(getResources().getColor(
						R.color.all_headline_background));
			}
			topViews.add(view);
		}

		pointImages = new ImageView[topViews.size()];
		pointLayout.removeAllViews();
		for (int i = 0; i < pointImages.length; i++) {
			ImageView imageView = new ImageView(this);
			// LinearLayout.LayoutParams sizes are in pixels, so each dot is 15×15 px with 10 px on
			// the left and right.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);
			layoutParams.setMargins(10, 0, 10, 0);
			imageView.setLayoutParams(layoutParams);
			// Only the first dot starts selected, matching setCurrentItem(0) at the end of this
			// method.
			if (i != 0) {
				imageView
						.setBackgroundResource(R.drawable.img_work_point_select_un);
			} else {
				imageView
						.setBackgroundResource(R.drawable.img_work_point_select);
			}

			pointImages[i] = imageView;
			pointLayout.addView(imageView);
		}

		// With a single banner there is nothing to cycle through, so auto-scroll is off and the
		// dots are hidden; with two or more, both are enabled.
		if (topViews.size() >= 2) {
			autoScrollEnabled = true;
			pointLayout.setVisibility(View.VISIBLE);
		} else {
			autoScrollEnabled = false;
			pointLayout.setVisibility(View.GONE);
		}

		topPagerAdapter.notifyDataSetChanged();

		// Skipped when the list is empty so that no page index is set on an empty pager.
		if (topViews.size() > 0) {
			topPager.setCurrentItem(0);
		}
	}
	
	/**
	 * 广播接收器,用来接受更新
	 */
	private void registerFlushReceiver(){
		flushReceiver = new FlushReceiver();
		IntentFilter filter = new IntentFilter();
		// Only these two actions reach FlushReceiver; it is unregistered in onDestroy.
		filter.addAction("com.melbevex.ipioffice.action_flush_img_tip_for_gzlist");
		filter.addAction("com.melbevex.ipioffice.action_flush_img_tip_for_email");
		registerReceiver(flushReceiver, filter);
	}

	/**
	 * Needs initData to have run first, because it attaches the adapters built there and sizes the
	 * grids from the list sizes.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.tv_activity_title))
				.setText(getString(R.string.work_title));
		((TextView) findViewById(R.id.tv_approve_manager))
				.setOnClickListener(this);
		defaultImage = (ImageView) findViewById(R.id.iv_default);
		pointLayout = (LinearLayout) findViewById(R.id.ll_point);

		officeAppGrid = (GridView) findViewById(R.id.gv_office_app);
		officeAppGrid.setAdapter(officeAppAdapter);
		officeAppGrid.setOnItemClickListener(this);
		// Rows are the tile count divided by 4, rounded up, and each row is a square one quarter
		// of the screen wide. The 9 office apps give 9/4+1 = 3 rows; on a 1080-px screen that is 3
		// × 270 = 810 px.
		int gridCount = 0;
		int officeAppCount = officeAppList.size();
		if (officeAppCount % 4 == 0) {
			gridCount = officeAppCount / 4;
		} else {
			gridCount = officeAppCount / 4 + 1;
		}
		officeAppGrid.getLayoutParams().height = gridCount
				* (DensityUtil.getScreenWidth(context) / 4);

		approveGrid = (GridView) findViewById(R.id.gv_work_approve);
		approveGrid.setAdapter(approveAdapter);
		approveGrid.setOnItemClickListener(this);
		int approveCount;
		int approveGrids = 0;
		// The approval list starts with two tiles, so this gives one row until ApproveListTask
		// resizes the grid.
		approveCount = approveList.size();
		if (approveCount % 4 == 0) {
			approveGrids = approveCount / 4;
		} else {
			approveGrids = approveCount / 4 + 1;
		}
		approveGrid.getLayoutParams().height = approveGrids
				* (DensityUtil.getScreenWidth(context) / 4);

		topPager = (ViewPager) findViewById(R.id.vp_top);
		topPagerAdapter = new ViewPageAdapter(topViews);
		topPager.setAdapter(topPagerAdapter);
		topPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// Highlights only the dot at the selected position. This works for both manual
				// swipes and timer-driven moves.
				for (int i = 0; i < pointImages.length; i++) {
					if (i != position) {
						pointImages[i]
								.setBackgroundResource(R.drawable.img_work_point_select_un);
					} else {
						pointImages[i]
								.setBackgroundResource(R.drawable.img_work_point_select);
					}
				}
			}
		});

		// The java.util.Timer runs on its own thread: the first tick comes after 5 s, then one
		// every 5 s.
		Timer timer = new Timer();
		scrollTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (autoScrollEnabled && topViews.size() != 0) {
					// Wraps back to the start: with 3 banners on page 2, (2 + 1) % 3 = 0.
					currentPage = (topPager.getCurrentItem() + 1)
							% topViews.size();
					// The ViewPager must be changed on the main thread, so the page change is
					// posted to the main looper instead of run on the timer thread.
					Handler handler = new Handler(getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							topPager.setCurrentItem(currentPage);
						}
					});
				}
			}
		}, 5000L, 5000L);
	}

	/**
	 * Builds both tile lists and their adapters and starts the 10-minute notification reload. The
	 * first timed reload comes after 600000 ms; the visible data before that comes from onResume.
	 */
	private void initData() {
		app = ((MainApplication) getApplication());

		inflater = LayoutInflater.from(this);

		approveList = new ArrayList<OfficeAppInfo>();
		approveList.add(AppHelper.getOfficeAppInfo(1, app));
		// A trailing "添加" tile with id 0 follows the first approval tile; ApproveListTask re-adds
		// it only while fewer than four tiles exist.
		approveList.add(AppHelper.getApproveAppInfo("添加", 0L));

		approveAdapter = new WorkAdapter(context, approveList);

		officeAppList = new ArrayList<OfficeAppInfo>();
		// Order matters: FlushReceiver updates the badges by index, with index 0 for this first
		// tile and index 5 for the tile built with 7.
		officeAppList.add(AppHelper.getOfficeAppInfo(2, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(9, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(4, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(5, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(6, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(7, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(8, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(11, app));
		officeAppList.add(AppHelper.getOfficeAppInfo(10, app));

		officeAppAdapter = new WorkAdapter(context, officeAppList);

		Timer timer = new Timer();
		refreshTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshNotifications();
			}
		}, 600000L, 600000L);

	}

	/**
	 * On a fresh cached thread pool, sends a signed NoticeReceiveMainInter request. When the reply
	 * has resultCode "200" and newEmailNum above 0, it sets MainActivity.firstRun. Any Throwable
	 * is written to the crash log, and nothing touches the UI.
	 */
	private void checkNewEmail() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					JSONObject jsonInput = new JSONObject();
					jsonInput.put("requestInter", "NoticeReceiveMainInter");
					jsonInput.put("channel", "ipioa_android");
					jsonInput.put("token", app.getSSOToken());
					jsonInput.put("eid", app.getEntId() + "");
					jsonInput.put("contactId", MainApplication.contactId);
					jsonInput.put("version", app.getVersionName());
					jsonInput.put("source", "wap");
					// The signature covers the listed fields in that order with the key name
					// "OA_IPI"; if signing throws, the error is only logged and the request is
					// still sent.
					try {
						requestSign = SignUtil
								.sign(
										jsonInput,
										"requestInter,channel,token,eid,contactId,version,source",
										"OA_IPI");
					} catch (JSONException e) {
						LogUtil.e(TAG, "JSONException" + e);
					} catch (Exception e) {
						LogUtil.e(TAG, "Exception" + e);
					}
					// The sign field is added after signing, so it is not part of the signed
					// fields.
					jsonInput.put("sign", requestSign);
					String input = JSON.toJSONString(jsonInput);
					String json = HttpUtil.post(
							app.getOaServerUrl() + "/oa_api",
							input);
					LogUtil.debug(TAG, "通知OAWEB收取新邮件返回结果：" + json);
					if (StringUtil.isNotEmpty(json)) {
						JSONObject resultObject = JSON.parseObject(json);
						String resultCode = resultObject
								.getString("resultCode");
						if (StringUtil.isNotEmpty(resultCode)
								&& "200".equals(resultCode)) {
							// fastjson's getIntValue gives 0 for a missing key, so a reply without
							// newEmailNum leaves firstRun unchanged.
							if (resultObject
									.getIntValue("newEmailNum") > 0) {
								MainActivity.firstRun = true;
							}
						}
					}
				} catch (Throwable t) {
					CrashHandler.getInstance().saveCrashLog(t);
				}

				return null;
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * 刷新工作模块头部通知
	 * */
	public void refreshNotifications() {
		// Each call makes a new cached thread pool for one task; the refresh timer calls this from
		// its own thread as well as from onResume.
		new NotificationTask(this)
				.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Static task holding the activity by WeakReference so the main-thread step can tell if the
	 * activity is gone. The background step uses the activity captured in the constructor, and the
	 * parsed reply passes to the main-thread step through notificationResponse rather than the
	 * return value.
	 */
	private static class NotificationTask extends
			AsyncTask<Void, Void, String> {
		private WeakReference<WorkActivity> activityRef;
		private WorkActivity activity;
		private RspWorkNotification notificationResponse;

		NotificationTask(WorkActivity activity) {
			this.activityRef = new WeakReference<WorkActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Asks for the latest work items with itemType "0". If HttpUtil.post yields null, Gson
		 * returns null, and showNotifications then exits early.
		 */
		protected String requestNotifications(Void... params) {
			try {
				JSONObject jsonInput = new JSONObject();
				jsonInput.put("requestInter", "getUpToDateWorkItem");
				jsonInput.put("channel", "ipioa_android");
				jsonInput.put("eid", activity.app.getEntId() + "");
				jsonInput.put("contactId",
						MainApplication.contactId + "");
				jsonInput.put("token", activity.app.getSSOToken());
				jsonInput.put("itemType", "0");
				try {
					String requestSign = SignUtil
							.sign(
									jsonInput,
									"requestInter,channel,eid,contactId,token,itemType",
									"OA_IPI");
					jsonInput.put("sign", requestSign);
				} catch (JSONException e) {
					LogUtil.e(activity.TAG, "JSONException:" + e);
				} catch (Exception e) {
					LogUtil.e(activity.TAG, "Exception:" + e);
				}
				String input = JSON.toJSONString(jsonInput);
				String json = HttpUtil.post(
						activity.app.getOaServerUrl()
								+ "/oa_api", input);

				LogUtil.debug(activity.TAG, "获取工作模块头部信息返回结果：" + json);
				notificationResponse = new Gson().fromJson(json,
						RspWorkNotification.class);
			} catch (Throwable t) {
				CrashHandler.getInstance().saveCrashLog(t);
			}

			// The result is always null; showNotifications ignores its argument.
			return null;
		}

		/**
		 * Runs on the main thread from onPostExecute. It does nothing if the activity is collected
		 * or finishing, or if no reply was parsed.
		 */
		protected void showNotifications(String result) {
			WorkActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()
					|| notificationResponse == null) {
				return;
			}

			if (StringUtil.isNotEmpty(notificationResponse.resultCode)
					&& "200".equals(notificationResponse.resultCode)) {

				// Copies the data into the activity's own list, which showTopBanners then renders.
				activity.notifications.clear();
				activity.notifications.addAll(notificationResponse.data);

				// An empty reply shows the placeholder image, and showTopBanners then clears all
				// pages and turns auto-scroll off.
				if (notificationResponse.data.size() > 0) {
					activity.defaultImage.setVisibility(View.GONE);
				} else {
					activity.defaultImage.setVisibility(View.VISIBLE);
				}
				activity.showTopBanners(activity.notifications);

			} else {
				// A non-200 reply only shows the placeholder and leaves the existing banners as
				// they were.
				activity.defaultImage.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return requestNotifications(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showNotifications(result);
		}
	}

	/**
	 * Inner class that uses the outer activity's context. A tap opens the item's URL in
	 * WebWorkStreamActivity, or shows a toast when NetworkUtil reports -1.
	 */
	class BannerClickListener implements View.OnClickListener {
		private RspWorkNotification.Data item;

		public BannerClickListener(RspWorkNotification.Data item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			int nType = -1;
			nType = NetworkUtil.getNetworkType(context);
			if (-1 == nType) {
				Toast.makeText(context,
						"网络异常，请检查网络", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent(context,
						WebWorkStreamActivity.class);
				// Maps itemType 1, 2, 3 to type extras 1, 6, 2; any other number adds no type
				// extra, and a non-numeric itemType makes parseInt throw.
				switch (Integer.parseInt(item.itemType)) {
				case 1:
					intent.putExtra("type", 1);
					break;
				case 2:
					intent.putExtra("type", 6);
					break;
				case 3:
					intent.putExtra("type", 2);
					break;
				}
				intent.putExtra("pushUrl", item.itemUrl);
				context.startActivity(intent);
			}
		}

	}

	/**
	 * Called from onResume; like refreshNotifications, it uses a new cached thread pool for each
	 * call.
	 */
	public void refreshApproveList() {
		new ApproveListTask(this)
				.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Same weak-reference pattern as NotificationTask; the parsed reply reaches showApproveList
	 * through approveResponse.
	 */
	private static class ApproveListTask extends
			AsyncTask<Void, Void, String> {
		private WeakReference<WorkActivity> activityRef;
		private WorkActivity activity;
		private RspWorkApprove approveResponse;

		ApproveListTask(WorkActivity activity) {
			this.activityRef = new WeakReference<WorkActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Signs only requestInter, channel, contactId and token, in that order, with the key name
		 * "OA_IPI".
		 */
		protected String requestApproveList(Void... params) {
			try {
				JSONObject jsonInput = new JSONObject();
				jsonInput.put("requestInter", "getFastWorkItems");
				jsonInput.put("channel", "ipioa_android");
				jsonInput.put("contactId", MainApplication.contactId);
				jsonInput.put("token", activity.app.getSSOToken());
				try {
					String requestSign = SignUtil
							.sign(
									jsonInput,
									"requestInter,channel,contactId,token",
									"OA_IPI");
					jsonInput.put("sign", requestSign);
				} catch (JSONException e) {
					LogUtil.e(activity.TAG, "JSONException:" + e);
				} catch (Exception e) {
					LogUtil.e(activity.TAG, "Exception:" + e);
				}
				String input = JSON.toJSONString(jsonInput);
				String json = HttpUtil.post(
						activity.app.getOaServerUrl()
								+ "/oa_api", input);
				LogUtil.e("===", "获取工作审批列表返回结果：" + json);
				approveResponse = new Gson().fromJson(json,
						RspWorkApprove.class);
			} catch (Throwable t) {
				CrashHandler.getInstance().saveCrashLog(t);
			}

			return null;
		}

		/**
		 * On a "200" reply, rebuilds the list as the fixed first tile plus one tile per
		 * fastworkItem, adds the "添加" tile only if fewer than four result, and then resizes the
		 * grid. For example, 2 fetched items give 1 + 2 = 3 tiles, so "添加" makes 4 and one row; 3
		 * fetched items already give 4, so no "添加" tile is added.
		 */
		protected void showApproveList(String result) {
			WorkActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()
					|| approveResponse == null) {
				return;
			}

			if (StringUtil.isNotEmpty(approveResponse.resultCode)
					&& "200".equals(approveResponse.resultCode)) {
				activity.approveList.clear();
				activity.approveList.add(AppHelper.getOfficeAppInfo(
						1, activity.app));
				for (int i = 0; i < approveResponse.fastworkItems.size(); i++) {
					activity.approveList
							.add(AppHelper.getApproveAppInfo(
									approveResponse.fastworkItems.get(i).viewitemName,
									approveResponse.fastworkItems.get(i).itemId));
				}

				if (activity.approveList.size() < 4) {
					activity.approveList.add(AppHelper.getApproveAppInfo("添加", 0L));
				}

				// Uses the same rounded-up four-per-row sizing as initViews, so the grid height
				// follows the new tile count.
				int gridCount = 0;
				int approveCount = activity.approveList.size();
				if (approveCount % 4 == 0) {
					gridCount = approveCount / 4;
				} else {
					gridCount = approveCount / 4 + 1;
				}
				activity.approveGrid.getLayoutParams().height = gridCount
						* (DensityUtil.getScreenWidth(activity.context) / 4);
				activity.approveAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return requestApproveList(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showApproveList(result);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_approve_manager:
			Intent intent = new Intent();
			intent.setClass(context, WebWorkStreamActivity.class);
			intent.putExtra("type", -1);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work);
		ActivityStack.getInstance().addActivity(WorkActivity.this);
		initData();
		initViews();
		registerFlushReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(WorkActivity.this);
		WorkActivity.this.unregisterReceiver(flushReceiver);
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int nType = -1;
		nType = NetworkUtil.getNetworkType(context);
		if (-1 == nType) {
			Toast.makeText(context, "网络异常，请检查网络",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			switch (parent.getId()) {
			case R.id.gv_office_app:
				OfficeAppInfo app = officeAppList.get(position);
				switch (app.type) {
				case 1:
					intent.setClass(context, WebWorkStreamActivity.class);
					intent.putExtra("type", app.type);
					break;
				case 2:
					// Starts the background new-mail check alongside opening the screen; the
					// check's result does not hold up the navigation.
					checkNewEmail();
					intent.setClass(context, WebWorkStreamActivity.class);
					intent.putExtra("type", app.type);
					break;
				case 4:
					intent.setClass(context, YunFileFragmentActivity.class);
					break;
				case 5:
					intent.setClass(context, SigninActivity.class);
					break;
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
					intent.setClass(context, WebWorkStreamActivity.class);
					intent.putExtra("type", app.type);
					break;
				case 7:
					intent.setClass(context, GZListActivity.class);
					break;
				}
				startActivity(intent);
				break;
			case R.id.gv_work_approve:
				OfficeAppInfo approveApp = approveList.get(position);
				intent.setClass(context, WebWorkStreamActivity.class);
				intent.putExtra("type", approveApp.type);
				intent.putExtra("itemId",
						approveApp.itemId);
				startActivity(intent);
				break;
			}
		}
	}
	
	/**
	 * 不调用父类并返回false，按键（包括返回键）不会关闭此页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	protected void onResume() {
		// Runs each time the screen becomes visible, so both the banner and the approval grid are
		// reloaded then.
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
		refreshNotifications();
		refreshApproveList();
	}
	
	/**
	 * Runs on the main thread and updates the hasNewMsg flag on a tile, then redraws the office
	 * grid. For the gzlist action, the index-5 tile's badge follows isHasUpdate while the app is
	 * in the foreground; in the background, the flag and badge are cleared. For the email action,
	 * the index-0 tile's badge follows isHasNewEmail, and a set flag also starts checkNewEmail,
	 * unless getType_activity returns 2; in that case the flag and badge are cleared.
	 */
	private class FlushReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.melbevex.ipioffice.action_flush_img_tip_for_gzlist")) {
				OfficeAppInfo gzApp = officeAppList.get(5);
				if (!ActivityStack.getInstance().isInBackground()) {
					if (app.isHasUpdate()) {
						gzApp.hasNewMsg = true;
					}else{
						gzApp.hasNewMsg = false;
					}
				}else{
					app.setHasUpdate(false);
					gzApp.hasNewMsg = false;
				}
				officeAppAdapter.notifyDataSetChanged();
			}else if(intent.getAction().equals("com.melbevex.ipioffice.action_flush_img_tip_for_email")){
				OfficeAppInfo emailApp = officeAppList.get(0);
				if(app.getType_activity()!=2){
					if (app.isHasNewEmail()) {
						emailApp.hasNewMsg = true;
						checkNewEmail();
					} else {
						emailApp.hasNewMsg = false;
					}
				}else{
					app.setHasNewEmail(false);
					emailApp.hasNewMsg = false;
				}
				officeAppAdapter.notifyDataSetChanged();
			}
		}
	}
}
