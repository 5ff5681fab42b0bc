/*
 * Settings screen that saves an auto-sync switch, runs a manual incremental sync, opens reminder
 * settings, and wipes all local user data before returning to login. Manual sync is a chain of
 * callbacks. SyncThread shows a progress dialog through the main-thread handler and requests the
 * contact increment with AutoSyncTask as its callback. AutoSyncTask then requests the department
 * increment with ManualSyncTask, which closes the dialog, sends an acknowledgement over the
 * WebSocket and broadcasts refreshes. The progress dialog is shared state, guarded by synchronized
 * methods and a two-minute Timer timeout. Clearing data runs on a worker thread after a confirm
 * dialog.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import statusbar.StatusBarUtil;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dao.UserDataCleaner;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.sync.ContactDeptSyncHandler;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.txl.protocol.message.im.Response;
import com.melbevex.txl.protocol.message.im.StatusChangeReq;

import java.util.Timer;
import java.util.TimerTask;

public class SetMainActivity extends Activity implements View.OnClickListener {

    private CheckBox autoSyncCheck;
    private SharedPreferences prefs;
    private MainApplication app;

    /**
     * Non-null exactly while a dialog from showProgress is up; isProgressShowing checks only this
     * field, not the dialog's own isShowing.
     */
    private LoadingDialog progressDialog;
    /**
     * Created on the main thread when the activity is constructed, so anything posted to it from
     * SyncThread or the Timer runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Runs the progress timeouts. It is cancelled in onDestroy, which drops any timeout still
     * pending.
     */
    private Timer timer;

    private long contactId;
    private WebSocketManager syncClient;

    private Context context = this;

    /**
     * Must run before initViews, which reads prefs to set the auto-sync checkbox.
     */
    private void initFields() {
        app = (MainApplication)getApplication();
        prefs = getSharedPreferences("config", MODE_PRIVATE);
        contactId = MainApplication.contactId;
        timer = new Timer();
        syncClient = WebSocketManager.getInstance();
    }

    /**
     * 向服务器发送状态改变请求
     */
    private void sendStatus(int status) {
        // The status is stored in the application first and the request reads it back, so the
        // value sent is whatever getCurrStatus returns after the update.
        app.setCurrStatus( status );

        StatusChangeReq statusChange = new StatusChangeReq();
        statusChange.setCmd(266);
        statusChange.setSeq(SeqGenerator.getInstance().nextSeq());
        statusChange.setContactId(contactId);
        statusChange.setStatus(app.getCurrStatus());
        statusChange.setToken(0);

        Gson gson = new Gson();
        // The request is serialized with Gson and sent as text; this method does not wait for a
        // reply.
        String json = gson.toJson(statusChange);
        syncClient.sendText(json);
    }

    private void saveConfig( String key, boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, flag);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }

    /**
     * If a dialog is already up, the existing one is returned without scheduling another timeout,
     * so repeated calls do not stack dialogs or timers.
     */
    private synchronized LoadingDialog showProgress(String hint, boolean timeout) {
        if (!isProgressShowing()) {
            progressDialog = new LoadingDialog(this, hint, false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            if (timeout) {
                // The timer task compares against this captured instance, so a timeout left over
                // from an earlier dialog cannot close a newer one shown after it.
                final LoadingDialog shownDialog = progressDialog;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Fires after 2 * 60 * 1000 = 120,000 ms, and acts only if the same dialog
                        // is still current and showing. A sync that finished earlier has already
                        // set progressDialog to null, so nothing happens.
                        if (progressDialog != null && progressDialog == shownDialog && progressDialog.isShowing()) {
                            dismissProgress();
                            handler.post(new Runnable() {//在主线程中显示Toast,使用handler
                                @Override
                                public void run() {
                                    Toast.makeText(SetMainActivity.this,
                                                    "增量同步超时", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        }
                    }
                }, 2 * 60 * 1000);
            }
        }

        return progressDialog;
    }

    private void initViews() {
        ImageView imgLeft = (ImageView) findViewById(R.id.img_activity_left);
        imgLeft.setImageResource(R.drawable.back_selector);
        imgLeft.setOnClickListener(this);

        RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.rl_left);
        rlLayout.setOnClickListener(this);

        TextView tv = (TextView) findViewById(R.id.tv_activity_title);
        String title = getString(R.string.setting);
        tv.setText(title);

        // 自动同步
        LinearLayout autoSync = (LinearLayout) findViewById(R.id.linear_set_group_automate);
        autoSync.setOnClickListener(this);

        autoSyncCheck = (CheckBox) autoSync.findViewById(R.id.cb_set_automate);
        autoSyncCheck.setChecked(prefs.getBoolean("autoSync", false));
        autoSyncCheck.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so clickability is switched off afterwards.
        // Taps then reach the row's listener, which flips the box.
        autoSyncCheck.setClickable(false);

        // 手动同步
        LinearLayout manualSync = (LinearLayout) findViewById(R.id.linear_set_group_manual);
        manualSync.setOnClickListener(this);

        LinearLayout clearData = (LinearLayout) findViewById(R.id.linear_set_clear_data);
        clearData.setOnClickListener(this);

        //提醒设置
        LinearLayout remindSetLine = (LinearLayout)findViewById(R.id.linear_set_group_remind);
        remindSetLine.setOnClickListener(this);
    }

    /**
     * Final step of the manual sync chain. It dismisses the progress dialog first, so the dialog
     * closes on both success and failure.
     */
    class ManualSyncTask extends NetTask {

        @Override
        public void run() {
            dismissProgress();
            if (isSuccess()) {
                Response response = new Response();
                // On success, an acknowledgement Response with cmd 33029, seq 0 and result 1 is
                // sent over the WebSocket, followed by the refresh broadcasts and the success
                // toast.
                response.setCmd( 33029 );
                response.setSeq( 0 );
                response.setResult( 1 );
                Gson gson = new Gson();
                String requestString = gson.toJson( response );
                syncClient.sendText(requestString);

                sendUpdateBroadcasts();
                DialogUtil.showToast( SetMainActivity.this, "同步成功" );
            } else {
                DialogUtil.showToast( SetMainActivity.this, "同步失败" );
            }
        }
    }

    /**
     * 联系人增量同步后继续部门增量同步的网络请求任务
     */
    private class AutoSyncTask extends NetTask {

        @Override
        public void run() {
            if (isSuccess()) {
                // Chains the department increment with ManualSyncTask as its callback, leaving the
                // progress dialog open for ManualSyncTask to close. If the request does not start,
                // the dialog is closed here instead.
                ContactDeptSyncHandler syncHandler = new ContactDeptSyncHandler( app, new ManualSyncTask());
                boolean actionOk = syncHandler.requestDeptIncrement();
                if (!actionOk) {
                    dismissProgress();
                    DialogUtil.showToast( SetMainActivity.this, "同步失败" );
                }
            } else {
                dismissProgress();
                DialogUtil.showToast( SetMainActivity.this, "同步失败" );
            }
        }
    }

    /**
     * Starts the requests off the main thread; every UI change it makes is posted through handler.
     */
    private class SyncThread extends Thread {

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress("正在同步", true);
                }
            });
            // Set to 0 before the contact increment request starts this sync chain.
            GlobalState.pendingSyncRequests = 0;
            ContactDeptSyncHandler syncHandler = new ContactDeptSyncHandler(app, new AutoSyncTask());
            // On false, the dialog is closed and a connection-failure message is shown, both
            // posted to the main thread. Handler posts run in order, so the showProgress post
            // above always runs before this dismissal.
            boolean actionOk = syncHandler.requestContactIncrement();
            if (!actionOk) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        DialogUtil.showToast(SetMainActivity.this, getString( R.string.unConnectToServer) );
                    }
                });
            }
        }

    }

    /**
     * Runs on the worker thread started by confirmClearData, while the dialog from showProgress is
     * up with no timeout.
     */
    private void clearAllData() {
        app.setClearDataFlag( true );
        UserDataCleaner cleaner = new UserDataCleaner(context);
        cleaner.clearAllUserData();

        //清同步配置
        SharedPreferences.Editor editor = getSharedPreferences("dataversin", MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        //清除配置
        final SharedPreferences.Editor configEditor = getSharedPreferences("config", MODE_PRIVATE).edit();
        // An editor applies clear before any puts in the same commit, so firstUsed=false and
        // showBackgroundDialog=true are kept and are the only config keys left.
        configEditor.clear();
        configEditor.putBoolean("firstUsed", false);
        //后台处理登录行为
        configEditor.putBoolean("showBackgroundDialog", true);
        configEditor.commit();

        app.getMyFileMap().clear();
        app.getNoticeSeq().clear();

        // Status 0 is sent through syncClient before logout() and BaseNetHandler.closeAll() are
        // called.
        sendStatus( 0 );//发状态通知下线

        syncClient.logout();
        BaseNetHandler.closeAll();

        NotificationManager barManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        barManager.cancelAll();
        dismissProgress();

        //关闭所有页面
        ActivityStack.getInstance().finishAll();

        //进入登录界面
        Intent intent = new Intent(SetMainActivity.this, LoginActivity.class);
        startActivity( intent );
    }

    //通知所有页面刷新
    private void sendUpdateBroadcasts() {
        // The same Intent object is reused, with its action changed before each of the five
        // sendBroadcast calls.
        Intent intent = new Intent();

        intent.setAction( "com.melbevex.ipioffice.action_update_all_dept");
        sendBroadcast( intent );

        intent.setAction( "com.melbevex.ipioffice.action_update_user_dept");
        sendBroadcast( intent );

        intent.setAction( "com.melbevex.ipioffice.action_flush_name");
        sendBroadcast( intent );

        intent.setAction( "com.melbevex.ipioffice.action_update_all_contact");
        sendBroadcast( intent );

        intent.setAction( "com.melbevex.ipioffice.action_show_backups_dialog");
        sendBroadcast( intent );

        // Also refreshes the application's cached user name from the contact store for contactId.
        String userName = app.getGrpContactDao().getName( contactId );
        app.setUserName( userName );
    }

    private synchronized void dismissProgress() {
        if (isProgressShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A dialog closed some other way still counts as showing until dismissProgress clears the
     * field.
     */
    private synchronized boolean isProgressShowing() {
        return progressDialog != null;
    }

    private void confirmClearData() {
        final ConfirmDialog dialog = new ConfirmDialog(context, "将清除本地缓存的所有信息", "确定", "取消");
        dialog.show();
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // No timeout here; the dialog is closed at the end of clearAllData.
                showProgress("正在清除数据，请稍候...", false);
                // Clearing runs off the main thread while the non-cancelable dialog blocks the
                // screen.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        clearAllData();
                    }
                }).start();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    // 点击事件处理
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_activity_left:
            case R.id.rl_left:
                finish();
                break;

            case R.id.linear_set_group_automate:
            case R.id.cb_set_automate:
                // The box state is flipped by hand and saved at once under "autoSync", the key
                // initViews reads the next time the screen opens.
                autoSyncCheck.setChecked(!autoSyncCheck.isChecked());
                saveConfig("autoSync", autoSyncCheck.isChecked());
                break;

            case R.id.linear_set_group_manual:
                // Each tap starts a new thread. showProgress ignores a second call while a dialog
                // is up, but each thread still sends its own sync requests.
                SyncThread syncThread = new SyncThread();
                syncThread.start();
                break;

            case R.id.linear_set_clear_data:
                confirmClearData();
                break;

            case R.id.linear_set_group_remind:
                Intent remindSet = new Intent(this, com.melbevex.ipioffice.activity.RemindSetActivity.class);
                startActivity(remindSet);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that finishAll in clearAllData can close this screen; onDestroy
        // unregisters it.
        ActivityStack.getInstance().addActivity( this );
        setContentView(R.layout.set_main);

        // 设置状态栏颜色一致
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

        initFields();
        initViews();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity( this );
        // Cancels pending timeout tasks so none fires after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        ActivityStack.getInstance().setCurrentContext( this );
        super.onResume();
    }
}
