/*
 * Raises a clock-in or clock-out reminder when an alarm broadcast arrives on a date that
 * MainApplication.getClockList() contains. It starts a repeating vibration and the looping default
 * alarm sound. It then shows a non-cancelable dialog whose buttons close the reminder or snooze it
 * for 10, 20 or 30 minutes through ClockAlarmScheduler. The screen state picks the dialog's owner:
 * with the keyguard up it also starts ClockLockScreenActivity, with the app in the background it
 * also posts a notification, and otherwise it uses the top activity from ActivityStack. onReceive,
 * the button listeners and a 30-second timeout share the vibrator, mediaPlayer and dialog fields;
 * stopAlarm and dismissDialog null them, so whichever runs second finds nothing left to act on.
 */
package com.melbevex.ipioffice.receiver;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.ClockLockScreenActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ClockRemindDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.BadgeHelper;
import com.melbevex.ipioffice.util.ClockAlarmScheduler;
import com.melbevex.ipioffice.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive and cleared by stopAlarm; null means the vibration has already been
     * cancelled.
     */
    private Vibrator vibrator;
    /**
     * Created for each reminder; stopAlarm stops it and drops the reference only while it is
     * playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Both dismissDialog and the timeout task null this, and the timeout checks for null to tell
     * whether a button already answered the reminder.
     */
    private Dialog dialog;
    /**
     * Assigned in showClockNotification, which must run before notifyWithId uses it.
     */
    private NotificationManager notificationManager;

    /**
     * Can run more than once: after the first call both fields are null and the checks skip
     * everything.
     */
    private void stopAlarm() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer = null;
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * When Build.MANUFACTURER matches the one name tested, the notification is not posted here but
     * passed to BadgeHelper.showBadge with the unread message count from MsgDao, and only when
     * that count is at least 1; on all other devices it is posted under the given id.
     */
    private void notifyWithId(int id, Notification notification, Context context) {
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            MsgDao msgDao = new MsgDao(context);
            int msgCount = msgDao.getUnreadCount();
            if (msgCount >= 1) {
                BadgeHelper.showBadge(notification, context, msgCount, id);
            }
        } else {
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Builds an auto-cancelling notification whose tap opens MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and hands it to notifyWithId under id 1000; getNotification is the
     * deprecated builder call behind the suppressed warning.
     */
    @SuppressWarnings("deprecation")
    private void showClockNotification(Context context) {
        notificationManager = (NotificationManager) MainApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(MainApplication.instance.getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.logo);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);

        Intent mIntent = new Intent(MainApplication.instance.getApplicationContext(), MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same
        // intent and refreshes its extras rather than creating another.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(MainApplication.instance.getApplicationContext(),
                0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentTitle("今天请不要忘记打卡哦");
        mBuilder.setContentText("点击查看详情");

        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.getNotification();
        notifyWithId(1000, notification, context);
    }

    /**
     * The field is nulled only when a showing dialog was actually dismissed; that null tells the
     * timeout task the reminder was already handled.
     */
    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * inKeyguardRestrictedInputMode is true while the lock screen is up, which decides whether the
     * reminder first launches the lock-screen activity.
     */
    private boolean isKeyguardLocked(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The reminder fires only if today's date, the yyyy-MM-dd part of the current time, is in
        // the application's clock list; any other broadcast does nothing.
        List<String> list = MainApplication.instance.getClockList();
        String time = StringUtil.formatNow("yyyy-MM-dd HH:mm");
        String date = time.split(" ")[0];
        if (list.contains(date)) {
            // The HH:mm part, for example "08:30", is matched against the stored clock-in and
            // clock-out times and passed along with each snooze.
            final String concreteTime = time.split(" ")[1];
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {200, 500, 200, 1000};
            // The pattern waits 200 ms, vibrates 500, waits 200 and vibrates 1000; repeat index 0
            // loops the whole pattern until stopAlarm cancels it.
            vibrator.vibrate(pattern, 0);

            Uri alertPushFile = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            mediaPlayer = new MediaPlayer();
            // A failed data source or prepare is only logged, so the dialog still appears with
            // vibration alone.
            try {
                mediaPlayer.setDataSource(context, alertPushFile);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final ClockRemindDao clockRemindDao = new ClockRemindDao(context);
            String gongzuoTime = clockRemindDao.getClockInTime();
            String xiabanTime = clockRemindDao.getClockOutTime();
            boolean isLockScreen = isKeyguardLocked(context);

            // This branch decides both which context owns the dialog and whether a lock-screen
            // activity or a notification goes with it.
            if (isLockScreen) {
                Intent i = new Intent(context, ClockLockScreenActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                dialog = new Dialog(MainActivity.activityContext, R.style.customDialog);
            } else {
                boolean isApplicationBrought = AppHelper.isAppInBackground(context);
                if (isApplicationBrought) {
                    dialog = new Dialog(MainActivity.activityContext, R.style.customDialog);
                    showClockNotification(context);
                } else {
                    dialog = new Dialog(ActivityStack.getInstance().currentActivity(), R.style.customDialog);
                }
            }
            dialog.setContentView(R.layout.dialog_clock_remind);
            // Not cancelable, so the reminder ends only through one of the four buttons or the
            // timeout.
            dialog.setCancelable(false);
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
            // A minute that matches neither stored time, such as a snoozed 08:40 against an 08:30
            // clock-in, leaves the layout's default title.
            if (gongzuoTime.equals(concreteTime)) {
                tvTitle.setText(context.getString(R.string.clock_in_remind));
            } else if (xiabanTime.equals(concreteTime)) {
                tvTitle.setText(context.getString(R.string.clock_out_remind));
            }
            TextView tv_time = (TextView) dialog.findViewById(R.id.tv_time);
            tv_time.setText(concreteTime);

            TextView tv_close_remind = (TextView) dialog.findViewById(R.id.tv_close_remind);
            tv_close_remind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopAlarm();
                    // Closing stops the sound and re-arms the regular reminder from the stored
                    // settings instead of scheduling a snooze.
                    ClockAlarmScheduler.getInstance().scheduleClockReminder(context, clockRemindDao.getClockRemind());
                    dismissDialog();
                }
            });

            TextView tv_delay_10 = (TextView) dialog.findViewById(R.id.tv_delay_10);
            tv_delay_10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopAlarm();
                    // Each snooze passes the minute this reminder fired together with the delay in
                    // minutes.
                    ClockAlarmScheduler.getInstance().scheduleAfterMinutes(context, 10, concreteTime);
                    dismissDialog();
                }
            });

            TextView tv_delay_20 = (TextView) dialog.findViewById(R.id.tv_delay_20);
            tv_delay_20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopAlarm();
                    ClockAlarmScheduler.getInstance().scheduleAfterMinutes(context, 20, concreteTime);
                    dismissDialog();
                }
            });

            TextView tv_delay_30 = (TextView) dialog.findViewById(R.id.tv_delay_30);
            tv_delay_30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopAlarm();
                    ClockAlarmScheduler.getInstance().scheduleAfterMinutes(context, 30, concreteTime);
                    dismissDialog();
                }
            });
            dialog.show();

            // Unanswered reminders are stopped after 30 seconds and snoozed for 10 minutes
            Timer timer = new Timer();
            // Runs on the Timer's own thread 30 000 ms after the dialog shows; if a button was
            // pressed first, dialog is already null, so only the no-op stopAlarm runs and no
            // second snooze is scheduled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopAlarm();
                    if (dialog != null && dialog.isShowing()) {
                        ClockAlarmScheduler.getInstance().scheduleAfterMinutes(context, 10, concreteTime);
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            }, 30 * 1000);
        }
    }

}
