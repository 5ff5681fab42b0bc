package com.melbevex.ipioffice.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.SystemMsgDao;
import com.melbevex.ipioffice.model.SystemMsg;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.ActivityStack;
import statusbar.StatusBarUtil;

import java.util.List;

public class WaitDoneMsgActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * The adapter is built over this same list, and reloadMessages clears and refills it in place,
	 * so the adapter needs no rebuild.
	 */
	private List<SystemMsg> msgList;
	private ListView listView;
	private TodoListAdapter adapter;
	private SystemMsgDao systemMsgDao;
	private MsgDao msgDao;

	private FlushReceiver flushReceiver;

	private void registerFlushReceiver() {
		flushReceiver = new FlushReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melbevex.ipioffice.action_flush_waitdone_msg_list");
		registerReceiver(flushReceiver, intentFilter);
	}

	private void initViews() {

		listView = (ListView) findViewById(R.id.listview);

		adapter = new TodoListAdapter(msgList);
		listView.setAdapter(adapter);
		// Scrolls to the newest row at the end. For 12 messages it selects position 11.
		listView.setSelection(msgList.size() - 1);

		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("待办事项");

	}

	private void initData() {
		// app is assigned here, and onBackPressed, onClick and onResume read it later.
		app = (MainApplication) getApplication();
		systemMsgDao = new SystemMsgDao(context);
		msgDao = new MsgDao(context);

		// initViews calls size() on this list, so it must be loaded before initViews runs.
		msgList = systemMsgDao.querySystemMsgs(3);
	}

	private class FlushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melbevex.ipioffice.action_flush_waitdone_msg_list".equals(action)) {
				reloadMessages();
			}
		}
	}

	public void reloadMessages() {
		msgList.clear();
		List<SystemMsg> mlist = systemMsgDao.querySystemMsgs(3);
		// A null or empty result leaves the list empty, and the adapter is still notified so stale
		// rows disappear.
		if (mlist != null && mlist.size() > 0) {
			msgList.addAll(mlist);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Does the same app-state changes as the title back button in onClick.
		super.onBackPressed();
		app.setInBackground(true);
		app.setChatUid(-999);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.img_activity_left:
		case R.id.rl_left:
			app.setInBackground(true);
			app.setChatUid(-999);
			finish();
			break;
		}
	}

	private class TodoListAdapter extends BaseAdapter {
		private List<SystemMsg> msgs;

		public TodoListAdapter(List<SystemMsg> msgs) {
			this.msgs = msgs;
		}

		@Override
		public int getCount() {
			return msgList == null ? 0 : msgs.size();
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Rows are inflated against the parent without attaching, and the holder is cached
				// in the tag so recycled rows skip the view lookups.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_wait_done_msg, parent,false);
				holder.titleTimeView = (TextView) convertView.findViewById(R.id.title_time);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SystemMsg msg = msgs.get(position);
			holder.titleView.setText(msg.msgContent);
			// impFlag 1 uses the exit color, and any other value uses the headline color.
			if (msg.impFlag == 1) {
				holder.titleView.setTextColor(context.getResources()
						.getColor(R.color.exit));
			} else {
				holder.titleView
						.setTextColor(context.getResources().getColor(
								R.color.all_headline_background));
			}
			// receiverTime is first formatted as yyyyMMddHHmmss, then turned into the title time.
			String receiver_time = StringUtil.getTitleTime(
					StringUtil.formatTime(msg.receiverTime, "yyyyMMddHHmmss"));
			String msgTime = StringUtil.formatRecentTime(msg.msgTime);
			// When formatRecentTime returns empty, the date form of the same msgTime is shown
			// instead.
			if (StringUtil.isEmpty(msgTime)) {
				msgTime = StringUtil.formatRecentDate(msg.msgTime);
			}
			holder.titleTimeView.setText(receiver_time);
			holder.timeView.setText("时间: " + msgTime);
			
			// A new listener is set on every bind, so a recycled row always opens its current
			// message.
			holder.contentLayout.setOnClickListener(new MsgClickListener(msg));

			return convertView;
		}

		private class ViewHolder {
			TextView titleTimeView;
			TextView titleView;
			TextView timeView;

			RelativeLayout contentLayout;
		}
	}

	private class MsgClickListener implements OnClickListener {
		private SystemMsg msg;

		public MsgClickListener(SystemMsg msg) {
			this.msg = msg;
		}

		@Override
		public void onClick(View v) {
			// The system notification is cancelled only when its notice id is in the app's list.
			// The id is narrowed to int for NotificationManager.
			if (app.getNoticeIdList().contains(msg.noticeId)) {
				((NotificationManager) app
						.getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel((int) msg.noticeId);
			}

			Intent intent = new Intent(app.getApplicationContext(),
					WebWorkStreamActivity.class);
			// Opens the message URL as type 1 and clears any activities above an existing
			// WebWorkStreamActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("type", 1);
			intent.putExtra("pushUrl", msg.url);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wait_done_msg);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

		initData();
		initViews();
		registerFlushReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		// Unregisters the receiver that registerFlushReceiver added in onCreate.
		unregisterReceiver(flushReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);

		app.setInBackground(false);

		// Clears any pending notification for uid -3 before recording it as the current chat uid.
		ChatTargetUtil.cancelNotification(app, -3);

		app.setChatUid(-3);

		// Reset the unread count of the to-do entry (uid -3)
		if (msgDao.getUnreadCount(-3) > 0) {
			// The broadcasts are sent only when the count was above zero, so resuming with nothing
			// unread sends nothing.
			msgDao.setUnreadCount(-3, 0);
			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_reset_msg_count");
			intent.putExtra("uid", -3);
			sendBroadcast(intent);
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));
		}
	}
}
