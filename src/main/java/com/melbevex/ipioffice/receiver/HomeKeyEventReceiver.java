/*
 * Listens for the close-system-dialogs broadcast. When its reason is the home key or recent-apps
 * key, it sets HomeKeyState's shared static flag and records the press time. While the flag stays
 * set, later presses keep the first timestamp.
 */
package com.melbevex.ipioffice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 广播接收者，用于检测按下了home键或最近任务键，并在首次检测到时记录标志和时间。
 */

public class HomeKeyEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();
        if (actionName.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // A missing reason extra yields null, which TextUtils.equals matches against neither
            // value, so nothing is recorded.
            String reason = intent.getStringExtra("reason");
            if (TextUtils.equals(reason, "homekey")) {
                // Checking the flag first keeps the earliest press time rather than overwriting it
                // on each repeat.
                if (!HomeKeyState.homeKeyPressed) {
                    HomeKeyState.homeKeyPressed = true;
                    HomeKeyState.homeKeyPressedAt = System.currentTimeMillis();
                }
            } else if (TextUtils.equals(reason, "recentapps")) {
                if (!HomeKeyState.homeKeyPressed) {
                    HomeKeyState.homeKeyPressed = true;
                    HomeKeyState.homeKeyPressedAt = System.currentTimeMillis();
                }
            }
        }
    }
}
