/*
 * Shows a full-screen reminder above the lock screen and turns the display on. onCreate sets the
 * window flags, builds the view and registers UserPresentReceiver, which closes the activity once
 * the user unlocks the device; onDestroy unregisters it. Tapping the screen sets the application's
 * lock-screen flag, opens MainActivity and closes this screen.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;

/*
 * 闹钟锁屏界面
*/

public class ClockLockScreenActivity extends Activity implements View.OnClickListener {

    private Context context;
    private MainApplication application;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private RelativeLayout rootLayout;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private UserPresentReceiver userPresentReceiver;//用户解锁广播接收器

    /*注册用户解锁广播接收器*/
    private void registerUserPresentReceiver() {
        userPresentReceiver = new UserPresentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(userPresentReceiver, filter);
    }

    // 初始化界面
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_layout);
        rootLayout.setOnClickListener(this);
    }

    // 初始化数据
    private void initData() {
        // context is this activity and must be set before onClick uses it to start MainActivity.
        context = this;
        application = (MainApplication) getApplication();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_layout:
                // The flag is stored on the shared MainApplication, so it outlives this activity.
                application.setLockScreen(true);
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SHOW_WHEN_LOCKED lets this window appear over the keyguard, and FLAG_TURN_SCREEN_ON
        // switches the display on when it is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_clock_lock_screen);

        initData();
        initViews();

        registerUserPresentReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(userPresentReceiver);
    }

    /*用户解锁广播接收器*/
    private class UserPresentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reminder is no longer needed once the user has unlocked the device.
            ClockLockScreenActivity.this.finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // When a new intent arrives while the screen is off, acquiring with ACQUIRE_CAUSES_WAKEUP
        // turns the display on; the lock is released at once, so the screen then times out
        // normally.
        if (!powerManager.isScreenOn()) {
            // 唤醒屏幕    
            wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
