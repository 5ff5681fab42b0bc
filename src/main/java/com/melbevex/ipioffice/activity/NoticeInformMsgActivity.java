/*
 * Lists notice messages read with systemMsgDao.querySystemMsgs(1); tapping a row opens its URL in
 * WebWorkStreamActivity. onCreate runs initData, then initListView, then registerReloadReceiver,
 * because the list view needs msgList to exist. The adapter holds the same list object as msgList,
 * so reloadMessages, triggered by the flush broadcast, refills that list in place and notifies the
 * adapter. onResume marks this screen as the current chat target (-2) and zeroes its unread count,
 * and both exit paths put the app back in background state with chat uid -999.
 */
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.SystemMsgDao;
import com.melbevex.ipioffice.model.SystemMsg;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.List;

/**
 * 公告通知列表页
 */
public class NoticeInformMsgActivity extends BaseActivity implements
		View.OnClickListener {

	private NoticeReceiver reloadReceiver;
	private SystemMsgDao systemMsgDao;
	/**
	 * Shared with the adapter; it must be changed in place, not reassigned, or the adapter keeps
	 * showing the old rows.
	 */
	private List<SystemMsg> msgList;
	private ListView listView;
	private NoticeListAdapter adapter;
	private MsgDao msgDao;

	private void registerReloadReceiver() {
		reloadReceiver = new NoticeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melbevex.ipioffice.action_flush_notice_msg_list");
		registerReceiver(reloadReceiver, filter);
	}
	
	private void initListView() {
		listView = (ListView) findViewById(R.id.listview);
		adapter = new NoticeListAdapter(msgList);
		listView.setAdapter(adapter);
		// Scrolls to the last row; with an empty list the position passed is -1.
		listView.setSelection(msgList.size() - 1);// 滚动到最后一条
		
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.tv_activity_title);
		titleText.setText("\u516c\u544a\u901a\u77e5");
	}
	
	private void initData(){
		app = (MainApplication) getApplication();
		systemMsgDao = new SystemMsgDao(context);
		msgDao = new MsgDao(context);
		msgList = systemMsgDao.querySystemMsgs(1);
	}
	
	private void reloadMessages(){
		// Clearing and refilling keeps the same list instance the adapter holds; a null or empty
		// query leaves the list empty.
		msgList.clear();
		List<SystemMsg> msgs = systemMsgDao.querySystemMsgs(1);
		if (msgs != null && msgs.size() > 0) {
			msgList.addAll(msgs);
		}
		adapter.notifyDataSetChanged();
	}
	
	private class ViewHolder {
		TextView contentView;// 消息内容
		TextView timeView;// 时间
		RelativeLayout contentLayout;
		TextView titleView;
		TextView titleTime;//标题时间
		ImageView tagView;//标签
	}
	
	private class NoticeListAdapter extends BaseAdapter {
		private List<SystemMsg> messages;

		public NoticeListAdapter(List<SystemMsg> messages) {
			this.messages = messages;
		}

		@Override
		public int getCount() {
			// msgList and messages are the same object, so the null check guards the list that
			// size() is called on.
			return msgList == null ? 0 : messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled; a new row caches its child views in a ViewHolder tag so later
			// binds skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_notice_inform_msg, parent, false);
				holder.titleTime = (TextView) convertView.findViewById(R.id.title_time);
				holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_content);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tagView = (ImageView) convertView.findViewById(R.id.iv_tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SystemMsg message = messages.get(position);
			// A title such as "@Meeting" shows as "Meeting" with the tag icon visible; both
			// branches set the icon's visibility because a recycled row may still carry the
			// previous state.
			if (String.valueOf(message.title.charAt(0)).equals("@")) {
				//若是有@需去除并且显示标签
				holder.titleView.setText(message.title.substring(1,message.title.length()));
				holder.tagView.setVisibility(View.VISIBLE);
			}else {
				//没有@的话隐藏标签
				holder.tagView.setVisibility(View.GONE);
				holder.titleView.setText(message.title);
			}
			
			// Both branches set the colour so a recycled row does not keep the colour of an
			// important notice.
			if (message.impFlag == 1) {
				//重要通知的标题使用不同颜色
				holder.titleView.setTextColor(context.getResources().getColor(R.color.exit));
			}else {
				holder.titleView.setTextColor(context.getResources().getColor(R.color.all_headline_background));	
			}
			//标题时间
			String titleTimeValue = StringUtil.formatTime(message.receiverTime,"yyyyMMddHHmmss");
			String titleTime = StringUtil.getTitleTime(titleTimeValue);	
			//发送时间
			String msgTime = StringUtil.formatRecentTime(message.msgTime);
			// When the recent-time format gives an empty string, the date form is shown instead.
			if (StringUtil.isEmpty(msgTime)) {
				msgTime = StringUtil.formatRecentDate(message.msgTime);
			}
			holder.titleTime.setText(titleTime);
			holder.contentView.setText(message.msgContent);
			holder.timeView.setText("\u65f6\u95f4: " + msgTime);
			// A new listener per bind carries this row's message, so a recycled row never opens
			// the URL of the message it showed before.
			holder.contentLayout.setOnClickListener(new NoticeClickListener(message));
			return convertView;
		}
	}
	
	/**
	 * 启动网页的点击事件监听器
	 */
	private class NoticeClickListener implements View.OnClickListener {

		public NoticeClickListener(SystemMsg msg) {
			message = msg;
		}

		private SystemMsg message;

		@Override
		public void onClick(View v) {
			// The notification is cancelled only when its id is in the app's list; the long id is
			// cast to int to match the notification id.
			if (app.getNoticeIdList().contains(message.noticeId)) {
				NotificationManager notificationManager = (NotificationManager) app
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel((int) message.noticeId);// 根据通知的ID来取消对应的通知
			}
			
			Intent intent = new Intent(app.getApplicationContext(),WebWorkStreamActivity.class);
			// If WebWorkStreamActivity is already in the task, activities above it are cleared
			// instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("type", 6);
			intent.putExtra("pushUrl", message.url);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 绑定布局
		setContentView(R.layout.activity_notice_inform_msg);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		
		initData();
		initListView();
		registerReloadReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		// Pairs with the registration in onCreate, so the receiver stops receiving once the
		// activity is destroyed.
		unregisterReceiver(reloadReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
		// -2 is the id this screen uses everywhere in this class for its chat target, uid and
		// unread counter.
		ChatTargetUtil.setChatTarget(app, -2);
		app.setInBackground(false);
		app.setChatUid(-2);
		
		int newMsgCount = msgDao.getUnreadCount(-2);
		// The reset and flush broadcasts go out only when there were unread notices, so revisiting
		// an already-read list sends nothing.
		if (newMsgCount > 0) {
			// 将未读数量清零
			msgDao.setUnreadCount(-2, 0);
			Intent broadIntent = new Intent();
			broadIntent.setAction("com.melbevex.ipioffice.action_reset_msg_count");
			broadIntent.putExtra("uid", -2);
			sendBroadcast(broadIntent);
			
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_msg_count"));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same state change as the back-arrow click, so both ways of leaving clear the chat target
		// in the same way.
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
		default:
			break;
		}
	}

	private class NoticeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadCastIntent) {
			String action = broadCastIntent.getAction();
			if ("com.melbevex.ipioffice.action_flush_notice_msg_list".equals(action)) {
				reloadMessages();
			}
		}
	}
}
