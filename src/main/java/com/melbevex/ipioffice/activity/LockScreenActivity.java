/*
 * Lists, above the lock screen, recent sessions whose unread value is above zero, and wakes the
 * screen. One receiver closes the page on unlock and reloads the list on the two message-list
 * broadcasts. It is registered in onCreate and unregistered in onDestroy. Any click on the layout,
 * the open button or a row goes through openMain, which sets the lock-screen flag on the
 * application and opens MainActivity.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.LockScreenMsgAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Recent;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁屏弹屏：锁屏且弹屏开启（或@我的消息）时由 NotifyService 打开，列出有未读消息的会话。
 * 点击进入消息页，用户解锁后自行关闭。
 */
public class LockScreenActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Used only to set the lock-screen flag before MainActivity starts.
     */
    private MainApplication application;
    private MsgDao msgDao;
    /**
     * Filtered copy of the recent list; the adapter holds this same object.
     */
    private final List<Recent> recents = new ArrayList<Recent>();
    private LockScreenMsgAdapter adapter;
    private BroadcastReceiver receiver;

    /** 有未读消息的会话 */
    private void loadRecents() {
        recents.clear();
        for (Recent recent : msgDao.getRecentList(MainApplication.contactId)) {
            // Only entries whose getRead() is above zero stay. For example, values 0, 2, 0 leave a
            // single row.
            if (recent.getRead() > 0) {
                recents.add(recent);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SHOW_WHEN_LOCKED lets the window appear over the keyguard, and FLAG_TURN_SCREEN_ON
        // wakes the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_lock_screen);
        application = (MainApplication) getApplication();
        msgDao = new MsgDao(this);
        adapter = new LockScreenMsgAdapter(this, recents, msgDao);
        ListView listView = (ListView) findViewById(R.id.lv_lock_msg);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.rl_layout).setOnClickListener(this);
        findViewById(R.id.tv_lock_open).setOnClickListener(this);
        // The adapter must exist first, since loadRecents notifies it.
        loadRecents();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_USER_PRESENT arrives when the user unlocks, so the page removes itself;
                // the other actions only refresh the list.
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    finish();
                } else {
                    loadRecents();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.melbevex.ipioffice.action_flush_msg_list");
        filter.addAction("com.melbevex.ipioffice.action_update_msg_list");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /** 与闹钟锁屏相同：记下从锁屏进入，MainActivity 切到消息页 */
    private void openMain() {
        // The flag is set before MainActivity starts, so it is already set when MainActivity reads
        // it.
        application.setLockScreen(true);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps this page from staying over MainActivity.
        finish();
    }

    @Override
    public void onClick(View v) {
        openMain();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is ignored; every row opens the same main page.
        openMain();
    }
}
