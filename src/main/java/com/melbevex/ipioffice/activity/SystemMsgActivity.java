/*
 * A base list screen for one push-message conversation: subclasses override getUid, getTitleName,
 * getFlushAction, getWebType and loadMsgs, and this class does the rest. onCreate builds the list
 * and registers a receiver, so a broadcast on the conversation's flush action reloads it. onResume
 * makes the conversation the current chat target, clears its notification and sets its unread
 * count to zero, broadcasting so that badges elsewhere refresh. onPause resets the chat uid, and
 * onDestroy unregisters the receiver.
 */
package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.SystemMsgDao;
import com.melbevex.ipioffice.model.SystemMsg;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarUtil;

/**
 * 系统消息列表页（会话 -1）：SYSTEM_MSG 中不属于其他会话的消息，新的在前；带链接的消息点开网页。
 * 新邮件（-4）、工作圈动态（-5）列表页只换会话、业务类型、标题和刷新广播。
 */
public class SystemMsgActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Protected so subclasses can query it in loadMsgs; it is created in onCreate before the first
	 * reload.
	 */
	protected SystemMsgDao systemMsgDao;
	private MsgDao msgDao;
	private final List<SystemMsg> msgList = new ArrayList<SystemMsg>();
	private MsgListAdapter adapter;
	private TextView emptyView;
	private BroadcastReceiver flushReceiver;

	/** 会话 uid */
	protected int getUid() {
		return -1;
	}

	/**
	 * Also the fallback row title for a message with neither a title nor an issuer.
	 */
	protected String getTitleName() {
		return "系统消息";
	}

	protected String getFlushAction() {
		return "com.melbevex.ipioffice.action_flush_system_msg_list";
	}

	/** 点开链接时 WebWorkStreamActivity 的页面类型 */
	protected int getWebType() {
		return 0;
	}

	/**
	 * Called on every reload; its result is copied into msgList.
	 */
	protected List<SystemMsg> loadMsgs() {
		return systemMsgDao.queryOtherMsgs();
	}

	private void reloadMessages() {
		msgList.clear();
		// msgList backs the adapter, so it is cleared and refilled rather than replaced.
		msgList.addAll(loadMsgs());
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(msgList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		// Both DAOs must exist before reloadMessages, which reaches systemMsgDao through loadMsgs.
		systemMsgDao = new SystemMsgDao(context);
		msgDao = new MsgDao(context);

		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText(getTitleName());
		emptyView = (TextView) findViewById(R.id.tv_empty);
		adapter = new MsgListAdapter();
		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
		reloadMessages();

		// A receiver registered at runtime runs onReceive on the main thread, so it can reload the
		// adapter directly.
		flushReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reloadMessages();
			}
		};
		registerReceiver(flushReceiver, new IntentFilter(getFlushAction()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 该会话在前台时，新消息不再计为未读（见 NotifyService）
		app.setInBackground(false);
		ChatTargetUtil.setChatTarget(app, getUid());
		ChatTargetUtil.cancelNotification(app, getUid());
		// The count is written and the two broadcasts sent only when it is above zero; reopening
		// an already-read conversation sends nothing.
		if (msgDao.getUnreadCount(getUid()) > 0) {
			msgDao.setUnreadCount(getUid(), 0);
			// Carries the uid so receivers know which conversation's count was reset.
			Intent intent = new Intent("com.melbevex.ipioffice.action_reset_msg_count");
			intent.putExtra("uid", getUid());
			sendBroadcast(intent);
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the chat uid on pause, so this conversation is no longer treated as the one in
		// front.
		app.setChatUid(-999);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the receiver would leak.
		unregisterReceiver(flushReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			finish();
			break;
		default:
			break;
		}
	}

	private class MsgListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id; no stable ids are used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_notice_inform_msg, parent, false);
				// The tag icon is hidden once at inflation, and recycled rows keep it hidden.
				convertView.findViewById(R.id.iv_tag).setVisibility(View.GONE);
			}
			final SystemMsg msg = msgList.get(position);
			// 广播类系统消息没有标题，以发送人代替
			String title = StringUtil.isNotEmpty(msg.title) ? msg.title : StringUtil.isNotEmpty(msg.issuer) ? msg.issuer : getTitleName();
			((TextView) convertView.findViewById(R.id.tv_title)).setText(title);
			((TextView) convertView.findViewById(R.id.tv_content)).setText(msg.msgContent);
			// When formatRecentTime gives an empty string, the date form is used instead.
			String msgTime = StringUtil.formatRecentTime(msg.msgTime);
			if (StringUtil.isEmpty(msgTime)) {
				msgTime = StringUtil.formatRecentDate(msg.msgTime);
			}
			((TextView) convertView.findViewById(R.id.tv_time)).setText("时间: " + msgTime);
			((TextView) convertView.findViewById(R.id.title_time)).setText(msg.receiverTime > 0
					? StringUtil.getTitleTime(StringUtil.formatTime(msg.receiverTime, "yyyyMMddHHmmss")) : "");
			// The listener is set again on every bind, so a recycled row opens the message it
			// currently shows.
			convertView.findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A message without a url does nothing when tapped.
					if (StringUtil.isEmpty(msg.url)) {
						return;
					}
					Intent intent = new Intent(context, WebWorkStreamActivity.class);
					// CLEAR_TOP reuses a WebWorkStreamActivity already in the task instead of
					// stacking another one on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("type", getWebType());
					intent.putExtra("pushUrl", msg.url);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
