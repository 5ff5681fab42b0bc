/*
 * Settings screen with a master reminder switch and eight per-category reminder switches. Each
 * row's layout takes the click while its checkbox is not clickable, so a click flips the box and
 * writes the new value both to the application's in-memory MsgRemind and through MsgRemindDao by
 * field name. A stored 0 means reminders are on and 1 means off. The category rows sit inside
 * parentLayout, which is shown only while the master switch is on. initSettings must run before
 * initViews because initViews reads app.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgRemindDao;
import com.melbevex.ipioffice.util.ActivityStack;

import android.support.v4.content.ContextCompat;

import statusbar.StatusBarUtil;

public class SoundRemindActivity extends Activity implements View.OnClickListener {
	/**
	 * Master switch; the category rows below are only visible while it is checked.
	 */
	private CheckBox remindCheck;//消息提醒
	private CheckBox msgCheck;//短信提醒
    private CheckBox emailCheck;//邮件提醒
    private CheckBox gtasksCheck;//任务提醒
    private CheckBox noticeCheck;//公告提醒
    private CheckBox gzlistCheck;//通讯录提醒
    private CheckBox scheduleCheck;//日程提醒
    private CheckBox voteCheck;//投票提醒
    private CheckBox activityCheck;//活动提醒
    /**
     * Holds the category rows; hidden categories keep their stored values.
     */
    private LinearLayout parentLayout;//父布局，用于设置提醒
    /**
     * Persists each change; the in-memory copy in app is updated alongside it so both agree.
     */
    private MsgRemindDao soundSettings;
    private MainApplication app;

	private void initSettings() {
		soundSettings = new MsgRemindDao(this);// 数据库操作类
		app=(MainApplication)getApplication();

	}

	private void initViews() {
		ImageView leftImage = (ImageView) findViewById(R.id.img_activity_left);// 左侧返回
		leftImage.setImageResource(R.drawable.back_selector);
		leftImage.setOnClickListener(this);

		// Both the back arrow and the surrounding layout finish the screen.
		RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
		leftLayout.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.tv_activity_title);// 标题
		titleView.setText(getString(R.string.remind));
		
		parentLayout = (LinearLayout) findViewById(R.id.layout_parent_msg);
		LinearLayout remindLayout = (LinearLayout) findViewById(R.id.layout_remind);
		remindLayout.setOnClickListener(this);
		
		// 获取消息提醒,根据提醒设置状态的值，如果等于0表示提醒，即消息选项为打开状态；为1时表示消息选项为关闭状态
		remindCheck = (CheckBox) findViewById(R.id.cb_remind);
		// Checked when the stored value is 0.
		remindCheck.setChecked(app.getMsgRemind().getRemindSound()==0);
		// 设置消息前的复选框不可被点击
		remindCheck.setClickable(false);
		// 父布局根据消息选项变化，如果消息选项打开父布局就显示，即先选择消息再选择其它选项
		if (remindCheck.isChecked()) {
			parentLayout.setVisibility(View.VISIBLE);
		} else {
			parentLayout.setVisibility(View.GONE);
		}

		// Each category row repeats this pattern: the layout is the click target, and the box
		// starts checked when its field is 0.
		LinearLayout msgLayout = (LinearLayout) findViewById(R.id.layout_remind_msg);
		msgLayout.setOnClickListener(this);
		msgCheck = (CheckBox) findViewById(R.id.cb_remind_msg);
		// Category states are read on their own, regardless of the master switch.
		msgCheck.setChecked(app.getMsgRemind().getMsgSound()==0);
		msgCheck.setClickable(false);

		LinearLayout emailLayout = (LinearLayout) findViewById(R.id.layout_remind_email);
		emailLayout.setOnClickListener(this);
		emailCheck = (CheckBox) findViewById(R.id.cb_remind_email);
		emailCheck.setChecked(app.getMsgRemind().getEmailSound()==0);
		emailCheck.setClickable(false);

		LinearLayout gtasksLayout = (LinearLayout) findViewById(R.id.layout_remind_gtasks);
		gtasksLayout.setOnClickListener(this);
		gtasksCheck = (CheckBox) findViewById(R.id.cb_remind_gtasks);
		gtasksCheck.setChecked(app.getMsgRemind().getGtasksSound()==0);
		gtasksCheck.setClickable(false);

		LinearLayout noticeLayout = (LinearLayout) findViewById(R.id.layout_remind_notice);
		noticeLayout.setOnClickListener(this);
		noticeCheck = (CheckBox) findViewById(R.id.cb_remind_notice);
		noticeCheck.setChecked(app.getMsgRemind().getNoticeSound()==0);
		noticeCheck.setClickable(false);

		LinearLayout gzlistLayout = (LinearLayout) findViewById(R.id.layout_remind_gzlist);
		gzlistLayout.setOnClickListener(this);
		gzlistCheck = (CheckBox) findViewById(R.id.cb_remind_gzlist);
		gzlistCheck.setChecked(app.getMsgRemind().getGzlistSound()==0);
		gzlistCheck.setClickable(false);

		LinearLayout scheduleLayout = (LinearLayout) findViewById(R.id.layout_remind_schedule);
		scheduleLayout.setOnClickListener(this);
		scheduleCheck = (CheckBox) findViewById(R.id.cb_remind_schedule);
		scheduleCheck.setChecked(app.getMsgRemind().getScheduleSound()==0);
		scheduleCheck.setClickable(false);

		LinearLayout voteLayout = (LinearLayout) findViewById(R.id.layout_remind_vote);
		voteLayout.setOnClickListener(this);
		voteCheck = (CheckBox) findViewById(R.id.cb_remind_vote);
		voteCheck.setChecked(app.getMsgRemind().getVoteSound()==0);
		voteCheck.setClickable(false);

		LinearLayout activityLayout = (LinearLayout) findViewById(R.id.layout_remind_activity);
		activityLayout.setOnClickListener(this);
		activityCheck = (CheckBox) findViewById(R.id.cb_remind_activity);
		activityCheck.setChecked(app.getMsgRemind().getActivitySound()==0);
		activityCheck.setClickable(false);

	}

	@Override
	public void onClick(View v) {
		// rl_left falls through to the back-arrow case, so both finish.
		switch (v.getId()) {
		case R.id.rl_left:
		case R.id.img_activity_left:
			finish();
			break;
		case R.id.layout_remind:
			// The box is flipped first and its new state decides the value, e.g. a checked box
			// becomes unchecked and writes 1 to memory and storage.
			remindCheck.setChecked(!remindCheck.isChecked());
			if (remindCheck.isChecked()) {
				app.getMsgRemind().setRemindSound(0);
				// The string names the field MsgRemindDao updates and must match the setter used
				// on the line before.
				soundSettings.setRemindField("remindSound", 0);
			} else {
				app.getMsgRemind().setRemindSound(1);
				soundSettings.setRemindField("remindSound", 1);
				;
			}
			// 点击变化父布局再根据消息选框的状态设置是否显示
			if (remindCheck.isChecked()) {
				parentLayout.setVisibility(View.VISIBLE);
			} else {
				parentLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.layout_remind_msg:
			// Same flip-then-write pattern for short-message reminders.
			msgCheck.setChecked(!msgCheck.isChecked());
			if (msgCheck.isChecked()) {
				app.getMsgRemind().setMsgSound(0);
				soundSettings.setRemindField("msgSound", 0);
			} else {
				app.getMsgRemind().setMsgSound(1);
				soundSettings.setRemindField("msgSound", 1);
			}
			break;

		case R.id.layout_remind_email:
			// Same pattern for email reminders, stored under "emailSound".
			emailCheck.setChecked(!emailCheck.isChecked());
			if (emailCheck.isChecked()) {
				app.getMsgRemind().setEmailSound(0);
				soundSettings.setRemindField("emailSound", 0);
			} else {
				app.getMsgRemind().setEmailSound(1);
				soundSettings.setRemindField("emailSound", 1);
			}
			break;
		case R.id.layout_remind_gtasks:
			gtasksCheck.setChecked(!gtasksCheck.isChecked());
			if (gtasksCheck.isChecked()) {
				app.getMsgRemind().setGtasksSound(0);
				soundSettings.setRemindField("gtasksSound", 0);
			} else {
				app.getMsgRemind().setGtasksSound(1);
				soundSettings.setRemindField("gtasksSound", 1);
			}
			break;
		case R.id.layout_remind_notice:
			noticeCheck.setChecked(!noticeCheck.isChecked());
			if (noticeCheck.isChecked()) {
				app.getMsgRemind().setNoticeSound(0);
				soundSettings.setRemindField("noticeSound", 0);
			} else {
				app.getMsgRemind().setNoticeSound(1);
				soundSettings.setRemindField("noticeSound", 1);
			}
			break;
		case R.id.layout_remind_gzlist:
			// Same pattern for the contact-list reminder, stored under "gzlistSound".
			gzlistCheck.setChecked(!gzlistCheck.isChecked());
			if (gzlistCheck.isChecked()) {
				app.getMsgRemind().setGzlistSound(0);
				soundSettings.setRemindField("gzlistSound", 0);
			} else {
				app.getMsgRemind().setGzlistSound(1);
				soundSettings.setRemindField("gzlistSound", 1);
			}
			break;
		case R.id.layout_remind_schedule:
			scheduleCheck.setChecked(!scheduleCheck.isChecked());
			if (scheduleCheck.isChecked()) {
				app.getMsgRemind().setScheduleSound(0);
				soundSettings.setRemindField("scheduleSound", 0);
			} else {
				app.getMsgRemind().setScheduleSound(1);
				soundSettings.setRemindField("scheduleSound", 1);
			}
			break;
		case R.id.layout_remind_vote:
			voteCheck.setChecked(!voteCheck.isChecked());
			if (voteCheck.isChecked()) {
				app.getMsgRemind().setVoteSound(0);
				soundSettings.setRemindField("voteSound", 0);
			} else {
				app.getMsgRemind().setVoteSound(1);
				soundSettings.setRemindField("voteSound", 1);
			}
			break;
		case R.id.layout_remind_activity:
			// Same pattern for activity reminders, stored under "activitySound".
			activityCheck.setChecked(!activityCheck.isChecked());
			if (activityCheck.isChecked()) {
				app.getMsgRemind().setActivitySound(0);
				soundSettings.setRemindField("activitySound", 0);
			} else {
				app.getMsgRemind().setActivitySound(1);
				soundSettings.setRemindField("activitySound", 1);
			}
			break;
		// Other view ids are ignored.
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with ActivityStack here and removed in onDestroy.
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_sound_remind);
		StatusBarUtil.setColor(this,ContextCompat.getColor(this, R.color.all_top_bg));
		// Loads app before initViews reads the stored reminder values.
		initSettings();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		// Marks this screen as ActivityStack's current context whenever it returns to the
		// foreground.
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
	}

}
