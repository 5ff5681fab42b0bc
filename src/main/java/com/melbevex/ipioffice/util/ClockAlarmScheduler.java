/*
 * Schedules a single wake-up broadcast through AlarmManager for clock-in and clock-out reminders.
 * A lazily created singleton keeps one Calendar. Each public scheduling method first moves it to
 * the target day, then sets the hour and minute through setClockTime before scheduleAlarm hands
 * its time to the system. The PendingIntent built there is kept so that cancelAlarm can cancel it.
 * Times arrive as "HH:mm" strings and are joined with today's date through StringUtil.
 */
package com.melbevex.ipioffice.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melbevex.ipioffice.model.ClockRemind;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 闹钟设定类
 */
public class ClockAlarmScheduler {

	// 时间
	private Calendar calendar = null;

	/**
	 * Set by scheduleAlarm and cleared by cancelAlarm; null means this instance knows of no
	 * pending alarm.
	 */
	private PendingIntent alarmIntent = null;

	private static ClockAlarmScheduler instance = null;

	/**
	 * Created on the first call, without locking.
	 */
	public static ClockAlarmScheduler getInstance() {
		if (null == instance) {
			instance = new ClockAlarmScheduler();
		}
		return instance;
	}

	private ClockAlarmScheduler() {
		calendar = Calendar.getInstance();
	}

	/**
	 * 设置闹钟时间
	 */
	private void setClockTime(String clock) {
		// Expects "HH:mm"; a string without a colon throws ArrayIndexOutOfBoundsException. Only
		// the hour, minute, second and millisecond change, so the date already in calendar is
		// kept.
		String time = clock.split(":")[0];
		int hour = parseTimeNumber(time);
		time = clock.split(":")[1];
		int minute = parseTimeNumber(time);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private String buildTodayDateTime(String time) {
		// Keeps only the date part of the current time, so "08:30" becomes today's date followed
		// by " 08:30:00".
		String date = StringUtil.formatNow("yyyy-MM-dd HH:mm:ss").split(" ")[0];
		return date + " " + time + ":00";
	}


	/**
	 * 开启闹钟
	 * 
	 * @param context
	 */
	private void scheduleAlarm(Context context) {
		// 指定广播Action
		Intent intentAlarm = new Intent();
		intentAlarm.setAction("com.melbevex.ipioffice.ALARM_RECEIVER");
		// 创建PendingIntent
		alarmIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
		// 设置AlarmManager
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Every call builds a PendingIntent with the same action, request code and flags, so
		// AlarmManager replaces any earlier alarm and only one reminder is pending at a time.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
	}

	/**
	 * 
	 * 解析时间
	 */
	private int parseTimeNumber(String clock) {
		// Drops one leading zero before parsing, so "08" gives 8 and "00" gives 0.
		if (clock.startsWith("0")) {
			clock = clock.substring(1, clock.length());
		}
		return Integer.parseInt(clock);
	}

	/**
	 * 取消闹钟
	 * 
	 * @param context
	 */
	public void cancelAlarm(Context context) {
		if(null != alarmIntent){
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(alarmIntent);
			alarmIntent = null;
		}
	}

	/**
	 * 指定分钟执行闹钟
	 * 
	 * @param context
	 * @param minutes
	 */
	public void scheduleAfterMinutes(Context context, int minutes,
			String startTime) {
		String date = buildTodayDateTime(startTime);
		String[] dateTimes = StringUtil.addMillis(date, minutes * 60 * 1000).split(" ");
		// The calendar becomes the start time plus the offset. For start "08:30" and 45 minutes it
		// lands on 09:15, and a sum past midnight moves it to the next day. setClockTime then
		// reapplies the hour and minute taken from the addMillis result.
		calendar.setTimeInMillis(StringUtil.parseTime(date, "yyyy-MM-dd HH:mm:ss") + minutes * 60 * 1000L);
		setClockTime(dateTimes[1]);
		scheduleAlarm(context);
	}

	/**
	 * 定时打卡
	 * 
	 * @param context
	 */
	public void scheduleClockReminder(Context context, ClockRemind clock) {
		// Resetting to now makes the day additions below start from today rather than from an
		// earlier call's target.
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());
		// Now is re-parsed from a string formatted to the second, so it compares on the same
		// footing as the parsed clock times.
		long now = StringUtil.parseTime(
				StringUtil.formatNow("yyyy-MM-dd HH:mm:ss"),
				"yyyy-MM-dd HH:mm:ss");

		String clockIn = clock.getClockInTime();
		long clockInTime = StringUtil.parseTime(
				buildTodayDateTime(clockIn), "yyyy-MM-dd HH:mm:ss");
		String clockOut = clock.getClockOutTime();
		long clockOutTime = StringUtil.parseTime(
				buildTodayDateTime(clockOut), "yyyy-MM-dd HH:mm:ss");

		// A nonzero getClockIn or getClockOut value turns that reminder on.
		boolean clockInFlag = clock.getClockIn() != 0;
		boolean clockOutFlag = clock.getClockOut() != 0;
		// Before clock-in time, the target is today's clock-in, or today's clock-out if clock-in
		// is off. Between the two times, it is today's clock-out, or tomorrow's clock-in if
		// clock-out is off. After clock-out time, it is tomorrow's clock-in, or else tomorrow's
		// clock-out.
		if(now <= clockInTime){
			//当前时间小于上班时间，则设定上班点闹钟时间
			if(clockInFlag){
				setClockTime(clockIn);
			}else{
				setClockTime(clockOut);
			}
		}else if(now <= clockOutTime){
			//当前时间小于下班时间，则设定下班点闹钟时间
			if(clockOutFlag){
				setClockTime(clockOut);
			}else{
				calendar.add(Calendar.DATE, 1);
				setClockTime(clockIn);
			}
		}else{
			//时间超过了下班时间，则设定次日上班点闹钟
			if(clockInFlag){
				calendar.add(Calendar.DATE, 1);
				setClockTime(clockIn);
			}else if(clockOutFlag){
				calendar.add(Calendar.DATE, 1);
				setClockTime(clockOut);
			}
		}

		// With both flags zero nothing is scheduled, even though calendar may have been moved
		// above.
		if(clockInFlag || clockOutFlag){
			scheduleAlarm(context);
		}
	}

}
