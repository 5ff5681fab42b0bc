/*
 * Settings screen for the clock-in and clock-out reminders, backed by a ClockRemindDao record.
 * onCreate loads the ClockRemind model first and then builds the views from it. Each checkbox
 * change, or time picked in ClockRemindSetActivity, is written to three places: the view, the
 * in-memory model and the database field. After a change the existing alarm is cancelled and, when
 * MainActivity.userType is 0 and a reminder is still enabled, scheduled again from the model.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ClockRemindDao;
import com.melbevex.ipioffice.model.ClockRemind;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.ClockAlarmScheduler;

import statusbar.StatusBarUtil;

/*
 * 考勤提醒设置Activity
 */

public class ClockRemindActivity extends Activity implements View.OnClickListener {

    private MainApplication application;

    private ClockRemindDao store; // 数据库操作对象
    /**
     * Loaded once in initData and kept in step with the database, so the scheduler always receives
     * the current times and switches.
     */
    private ClockRemind clockRemind; // 考勤提醒模型

    private CheckBox clockInCheck;
    private CheckBox clockOutCheck;
    private TextView clockInTimeView;
    private TextView clockOutTimeView;

    // 初始化界面
    private void initViews() {
        ImageView imageView = (ImageView) findViewById(R.id.img_activity_left);
        imageView.setImageResource(R.drawable.back_selector);
        imageView.setOnClickListener(this);
        RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
        leftLayout.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.tv_activity_title);
        titleView.setText(getString(R.string.remind_new));

        // 上班考勤提醒
        RelativeLayout clockInLayout = (RelativeLayout) findViewById(R.id.rl_clock_in_remind);
        clockInLayout.setOnClickListener(this);
        clockInTimeView = (TextView) findViewById(R.id.tv_clock_in_time);
        // initViews reads clockRemind, so initData has to run first, as onCreate does.
        clockInTimeView.setText(clockRemind.getClockInTime());
        clockInCheck = (CheckBox) findViewById(R.id.cb_clock_in);
        clockInCheck.setOnClickListener(this);
        // The switches are stored as ints: 1 means enabled, and any other value leaves the box
        // unchecked.
        if (clockRemind.getClockIn() == 1) {
            clockInCheck.setChecked(true);
        } else {
            clockInCheck.setChecked(false);
        }

        // 下班考勤提醒
        RelativeLayout clockOutLayout = (RelativeLayout) findViewById(R.id.rl_clock_out_remind);
        clockOutLayout.setOnClickListener(this);
        clockOutTimeView = (TextView) findViewById(R.id.tv_clock_out_time);
        clockOutTimeView.setText(clockRemind.getClockOutTime());
        clockOutCheck = (CheckBox) findViewById(R.id.cb_clock_out);
        clockOutCheck.setOnClickListener(this);
        if (clockRemind.getClockOut() == 1) {
            clockOutCheck.setChecked(true);
        } else {
            clockOutCheck.setChecked(false);
        }
    }

    // 初始化数据
    private void initData() {
        store = new ClockRemindDao(this);
        application = (MainApplication) getApplication();
        clockRemind = store.getClockRemind();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result 200 is acted on; any other result code leaves the settings unchanged.
        if (resultCode == 200) {
            // time[1] is the second space-separated part, so a "time" value of "day 08:30" stores
            // "08:30".
            String[] time = data.getStringExtra("time").split(" ");
            // Request codes match onClick: 1 was started for clock-in and 2 for clock-out.
            if (requestCode == 1) { // 上班考勤提醒
                clockInTimeView.setText(time[1]);
                clockRemind.setClockInTime(time[1]);
                store.updateStringField("clock_in_time", time[1]);
            } else if (requestCode == 2) { // 下班考勤提醒
                clockOutTimeView.setText(time[1]);
                clockRemind.setClockOutTime(time[1]);
                store.updateStringField("clock_out_time", time[1]);
            }

            // The alarm is rebuilt only while a reminder is enabled; with both boxes off the new
            // time is saved but the alarm state is left as it was.
            if (clockInCheck.isChecked() || clockOutCheck.isChecked()) {
                // 先取消定时器
                ClockAlarmScheduler.getInstance().cancelAlarm(this);

                // 设置定时器，开启考勤提醒
                if (MainActivity.userType == 0) {
                    // Scheduling happens only for userType 0; other user types still get their
                    // settings saved.
                    ClockAlarmScheduler.getInstance().scheduleClockReminder(this, clockRemind);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_activity_left:
            case R.id.rl_left:
                finish();
                break;
            case R.id.rl_clock_in_remind:
                Intent clockIntent = new Intent();
                // clockType 0 asks ClockRemindSetActivity for the clock-in time and 1 for
                // clock-out; the matching request code routes the answer in onActivityResult.
                clockIntent.putExtra("clockType", 0);
                clockIntent.setClass(this, ClockRemindSetActivity.class);
                startActivityForResult(clockIntent, 1);
                break;
            case R.id.rl_clock_out_remind:
                Intent clockOutIntent = new Intent();
                clockOutIntent.putExtra("clockType", 1);
                clockOutIntent.setClass(this, ClockRemindSetActivity.class);
                startActivityForResult(clockOutIntent, 2);
                break;
            case R.id.cb_clock_in: // 上班考勤
                // A CheckBox toggles itself before its click listener runs, so isChecked() here
                // already gives the new state.
                clockInCheck.setChecked(clockInCheck.isChecked());
                if (clockInCheck.isChecked()) {
                    clockRemind.setClockIn(1);
                    // The model and database are updated before scheduling, so
                    // scheduleClockReminder sees clock-in as 1.
                    store.updateIntField("clock_in", 1);
                    // 先取消定时器
                    ClockAlarmScheduler.getInstance().cancelAlarm(this);
                    // 设置定时器，开启考勤提醒
                    if (MainActivity.userType == 0) {
                        ClockAlarmScheduler.getInstance().scheduleClockReminder(this, clockRemind);
                    }
                } else {
                    // Unchecking cancels the alarm and reschedules it only while clock-out is still on.
                    clockRemind.setClockIn(0);
                    store.updateIntField("clock_in", 0);
                    // 先取消定时器
                    ClockAlarmScheduler.getInstance().cancelAlarm(this);
                    if (clockOutCheck.isChecked() && MainActivity.userType == 0) {
                        ClockAlarmScheduler.getInstance().scheduleClockReminder(this, clockRemind);
                    }
                }
                break;
            case R.id.cb_clock_out: // 下班考勤
                // Same handling as clock-in, with the roles of the two boxes swapped.
                clockOutCheck.setChecked(clockOutCheck.isChecked());
                if (clockOutCheck.isChecked()) {
                    clockRemind.setClockOut(1);
                    store.updateIntField("clock_out", 1);
                    // 先取消定时器
                    ClockAlarmScheduler.getInstance().cancelAlarm(this);
                    // 设置定时器，开启考勤提醒
                    if (MainActivity.userType == 0) {
                        ClockAlarmScheduler.getInstance().scheduleClockReminder(this, clockRemind);
                    }
                } else {
                    // Turning clock-out off still leaves a reminder scheduled while clock-in
                    // remains checked.
                    clockRemind.setClockOut(0);
                    store.updateIntField("clock_out", 0);
                    // 先取消定时器
                    ClockAlarmScheduler.getInstance().cancelAlarm(this);
                    if (clockInCheck.isChecked() && MainActivity.userType == 0) {
                        ClockAlarmScheduler.getInstance().scheduleClockReminder(this, clockRemind);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_clock_remind);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

        // 初始化数据
        initData();

        // 初始化界面
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Paired with addActivity in onCreate, so the stack holds no destroyed activity.
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Marks this activity as the current context in ActivityStack whenever it comes back to
        // the foreground.
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }

}
