/*
 * Lists the stored account logins with the current contact pinned first, and lets the user log
 * out, swipe an account's stored record away, or switch to another account. Switching to an
 * account whose login status is 1 rewrites the app-wide identity, reminders, gesture flags and
 * both preference files, reorders the list, starts background caching, broadcasts refresh actions
 * and starts a quick login on a new thread. Quick login results flow through NetTask callbacks: a
 * reported failure goes to the login screen, other failures retry after 10 seconds on the shared
 * Timer, and success chains through server URLs and a token to a WebSocket connect that closes the
 * wait dialog. The destroyed flag and the Timer share the activity's monitor, so nothing is
 * scheduled once onDestroy has run.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.sync.ServerUrlRequest;
import com.melbevex.ipioffice.sync.TokenRequest;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ClockRemindDao;
import com.melbevex.ipioffice.dao.DataVersionDao;
import com.melbevex.ipioffice.dao.GesturePwdDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.MsgRemindDao;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.model.ClockRemind;
import com.melbevex.ipioffice.model.EntLoginInfo;
import com.melbevex.ipioffice.model.GestureInfo;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.ClockAlarmScheduler;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import statusbar.StatusBarUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenu;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuCreator;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuItem;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuListView;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuView;
import com.melbevex.txl.protocol.message.im.StatusChangeReq;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 账号管理页面
 */
public class AccountManageActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

    /**
     * Tag passed to every LogUtil.debug call in this activity.
     */
    private String tag = AccountManageActivity.class.getName();
    private Context context = this;
    private MainApplication app;
    private WebSocketManager sender;

    private ConfirmDialog confirmDialog;
    private SharedPreferences configPrefs; // 本地的配置数据
    private SharedPreferences dataVersionPrefs; // 数据版本
    /**
     * Copied from MainApplication.contactId in initData and replaced when switching accounts. It
     * decides which row is pinned first and shows the select mark, and which row ignores taps.
     */
    private long currentContactId; // 当前用户联系人

    //账号列表
    private List<EntLoginInfo> entLoginInfos;
    /**
     * Built over the same list instance as entLoginInfos, so any change to that list followed by
     * notifyDataSetChanged shows up in the ListView.
     */
    private EntLoginAdapter adapter;
    /**
     * Set only while an account switch is in progress. The 30 s timer compares against it by
     * identity, and dismissWaitDialog nulls it.
     */
    private LoadingDialog waitDialog;

    /**
     * Reads the stored login records with queryLoginInfos(1) and deletes one by contact id when
     * its row is swiped away.
     */
    private DataVersionDao entLoginInfoDao;
    private ClockRemindDao clockRemindDao; // 默认9点到6点打卡

    /**
     * Created lazily by schedule and shared by the quick login retries and the 30 s wait dialog
     * timeout, so both run on one Timer thread.
     */
    private Timer timer;
    /**
     * Set in onDestroy under the same lock that schedule holds. This stops new tasks from reaching
     * a Timer that has already been cancelled, which would otherwise throw IllegalStateException.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manage);
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        // initData must run before initView, because initView installs the adapter and sizes the
        // list from entLoginInfos.size().
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.getInstance().setCurrentContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        // Holding the monitor here matches the synchronized schedule method. A retry racing with
        // destruction therefore either lands before cancel and is discarded by it, or sees
        // destroyed and returns.
        synchronized (this) {
            destroyed = true;
            if (timer != null) {
                timer.cancel();
            }
        }
        // Closes a wait dialog that is still showing, so it is not left attached to the finished
        // window.
        dismissWaitDialog();
    }

    private void initData() {
        app = (MainApplication) getApplication();
        currentContactId = MainApplication.contactId;
        configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        dataVersionPrefs = getSharedPreferences("dataversin", Context.MODE_PRIVATE);
        sender = WebSocketManager.getInstance();
        entLoginInfos = new ArrayList<>();
        //需要置顶当前用户
        entLoginInfoDao = new DataVersionDao(context);
        clockRemindDao = new ClockRemindDao(context);
        // The entry matching currentContactId is inserted at index 0 and the others keep their
        // stored order. For example, stored [A, B, C] with B current gives [A], then [B, A], then
        // [B, A, C]. If no entry matches, the order is unchanged.
        List<EntLoginInfo> entLoginInfoList = entLoginInfoDao.queryLoginInfos(1);
        for (int i = 0;i<entLoginInfoList.size();i++){
            if (entLoginInfoList.get(i).getContactId() == currentContactId){
                entLoginInfos.add(0,entLoginInfoList.get(i));
            }else {
                entLoginInfos.add(entLoginInfoList.get(i));
            }
        }
        adapter = new EntLoginAdapter(entLoginInfos);

    }

    /**
     * Stores the status in the application first and then reads it back into the request. The
     * request is StatusChangeReq with cmd 266, a fresh sequence number from SeqGenerator and token
     * 0, serialized with Gson and sent as WebSocket text.
     */
    private void sendStatusChange(int status) {
        app.setCurrStatus(status);
        StatusChangeReq msg = new StatusChangeReq();
        msg.setCmd(266);
        msg.setSeq(SeqGenerator.getInstance().nextSeq());
        msg.setContactId(currentContactId);
        msg.setStatus(app.getCurrStatus());
        msg.setToken(0);
        String json = new Gson().toJson(msg);
        sender.sendText(json);
    }

    private void initView() {

        ImageView back = (ImageView) findViewById(R.id.img_activity_left);
        back.setImageResource(R.drawable.back_selector);
        back.setOnClickListener(this);

        RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
        rlLeft.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.tv_activity_title);
        title.setText(getString(R.string.account_manage));

        TextView exit = (TextView) findViewById(R.id.tv_exit);
        exit.setOnClickListener(this);

        SwipeMenuListView swipeMenuListView = (SwipeMenuListView) findViewById(R.id.lv_login_ent);
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem setMenu = new SwipeMenuItem(context);
                setMenu.setBackground(new ColorDrawable(Color.rgb(251, 103, 103)));
                // Each row gets a single 90 dp action, index 0, which onMenuItemClick treats as
                // delete.
                setMenu.setWidth(DensityUtil.dpToPx(context, 90));
                setMenu.setTitle("清除");
                setMenu.setTitleSize(16);
                setMenu.setTitleColor(Color.parseColor("#FFFFFF"));
                menu.addMenuItem(setMenu);

            }
        };
        swipeMenuListView.setMenuCreator(creator);

        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(SwipeMenuView view, int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Removes the row from the list that the adapter shares, deletes its
                        // stored record by contact id, then refreshes. Any row can be removed,
                        // including the current account at index 0.
                        EntLoginInfo entLoginInfo = entLoginInfos.remove(position);
                        entLoginInfoDao.deleteLoginInfo(entLoginInfo.getContactId());
                        adapter.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });

        swipeMenuListView.setAdapter(adapter, 1);
        swipeMenuListView.setOnItemClickListener(this);
        // The height is fixed at creation to 65 dp per account, converted to pixels. Three
        // accounts give 195 dp, for example.
        swipeMenuListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(context, entLoginInfos.size() * 65)));

    }

    /**
     * deptCatch and the session list query run on the calling thread. Group contact and message
     * caching then run on a new thread, using the list and the timestamp captured before it
     * started.
     */
    private void syncData() {
        app.deptCatch();
        final long currentTime = System.currentTimeMillis();
        final List msgLIst = new MsgDao(context).getSessionList();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.grpContactCatch();
                app.msgDataCatch(msgLIst, currentTime);
            }
        }).start();
    }

    /**
     * Shared by logout and account switching. It clears the per-session file map and notice
     * sequences before going offline, while app still holds the old account.
     */
    private void clearSessionData() {
        app.getMyFileMap().clear();
        app.getNoticeSeq().clear();
        // The offline status is sent before sender.disconnect(), so it still goes out on the open
        // connection. BaseNetHandler is released last.
        sendStatusChange(0);
        sender.disconnect();
        BaseNetHandler.closeAll();
    }

    /**
     * 重新进行快速登录
     */
    private void retryQuickLoginLater() {
        // Each failed attempt schedules the next one after 10 s on a Timer thread. Retries go on
        // until a reply succeeds, a hard failure occurs or the activity is destroyed.
        schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, but quickLogin starts its own thread for the request,
                // so the Timer thread is free again at once.
                quickLogin();
                LogUtil.debug(tag, "============== 快速登录失败，重新进行快速登录 ==============");
            }
        }, 10 * 1000);   //延时10秒
    }

    /**
     * Silently drops the task once the activity is destroyed, and otherwise creates the Timer on
     * first use and schedules a one-shot run after delay milliseconds.
     */
    private synchronized void schedule(TimerTask task, long delay) {
        if (destroyed) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(task, delay);
    }

    /**
     * Callback for ExtInfoRequest. With progress 100 and no failure flag on the app, result 1 goes
     * on to the address request and broadcasts topType 3. Any other result, or unfinished
     * progress, sets status 0, broadcasts topType 2 and schedules another attempt.
     */
    class QuickLoginTask extends NetTask {

        @Override
        public void run() {
            Intent intent = new Intent();
            if (getProgress() == 100) {
                if (app.isQuickLoginFailed()) {
                    int errorCode = app.getQuickLoginFailedCode();
                    // A failure recorded on the app ends retrying: showLoginError sends the user
                    // to the login screen, and the return skips the status broadcast.
                    showLoginError(errorCode);
                    return;
                } else {
                    if (getResult() == 1) {
                        LogUtil.debug(tag, "============== 快速登录返回成功 ==============");
                        //获取地址信息
                        requestAddressBook();
                        intent.putExtra("topType", 3);
                    } else {
                        app.setCurrStatus(0);
                        intent.putExtra("topType", 2);
                        retryQuickLoginLater();
                    }
                }
            } else {
                intent.putExtra("topType", 2);
                app.setCurrStatus(0);
                retryQuickLoginLater();
            }
            intent.setAction("com.melbevex.ipioffice.action_flush_top_status");
            sendBroadcast(intent);
        }

    }

    /**
     * 快速登录
     */
    public void quickLogin() {
        // Builds and sends the request off the calling thread, so it can be started from the UI
        // thread or the Timer thread alike.
        new Thread() {
            public void run() {
                ExtInfoRequest infoRequest = new ExtInfoRequest(app, new QuickLoginTask());
                infoRequest.request(null);
                LogUtil.debug(tag, "============== 快速登录 ==============");
            }

        }.start();
    }

    private void requestAddressBook() {
        LogUtil.debug(tag, "============== 获取地址信息 ==============");
        // First step of the chain after a successful quick login. GetTokenTask receives the result
        // of requestServerUrls(3).
        ServerUrlRequest request = new ServerUrlRequest(app, new GetTokenTask());
        request.requestServerUrls(3);
    }

    private void requestToken() {
        TokenRequest request = new TokenRequest(app, new WebSocketConnectTask());
        request.request();
    }

    /**
     * Asks for a token only when the server URL request returned result 1. Otherwise the chain
     * stops here and the wait dialog is left to its 30 s timeout.
     */
    private class GetTokenTask extends NetTask {
        @Override
        public void run() {
            super.run();
            if (getResult() == 1) {
                LogUtil.debug(tag, "============== 获取token ==============");
                requestToken();
            }
        }
    }

    /**
     * Last step of the chain: on result 1 it connects the WebSocket, fetches attendance settings
     * and closes the wait dialog. Any other result leaves the dialog to the 30 s timer.
     */
    private class WebSocketConnectTask extends NetTask {

        @Override
        public void run() {
            super.run();
            if (getResult() == 1) {
                sender.connect();
                MainActivity.fetchAttendanceSettings();
                dismissWaitDialog();
                LogUtil.debug(tag, "============== 连接websockt ==============");
            }
        }
    }

    private void dismissWaitDialog() {
        // The field is nulled only when the dialog was showing. A dialog that is already hidden
        // stays referenced, which keeps the timer's identity check consistent.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void showLoginError(int errorCode) {
        String message;
        // 101 and 102 show the same text, and any code not listed falls back to a generic failure
        // message.
        if (errorCode == 101) {
            message = "用户名或密码错误";
        } else if (errorCode == 102) {
            message = "用户名或密码错误";
        } else if (errorCode == 103) {
            message = "用户已被禁止登录";
        } else if (errorCode == 104) {
            message = "动态密码已过期";
        } else {
            message = "登录失败";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // Every activity is finished before LoginActivity starts, so the login screen is the only
        // one left.
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
            case R.id.img_activity_left:
                finish();
                break;

            case R.id.tv_exit:
                confirmDialog = new ConfirmDialog(context, "确定退出当前用户?",
                        "确定", "取消");
                confirmDialog.show();
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        confirmDialog.dismiss();
                        // Session teardown, including the offline status, happens before the
                        // positiveExit flag is written. commit writes it synchronously, before all
                        // activities finish.
                        clearSessionData();
                        configPrefs = getSharedPreferences("config",
                                Context.MODE_PRIVATE);
                        configPrefs.edit().putBoolean("positiveExit", true).commit();
                        // 清除通知
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                        ActivityStack.getInstance().finishAll();
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps on the current account do nothing, and only other accounts open the switch dialog.
        final EntLoginInfo entLoginInfo = entLoginInfos.get(position);
        if (entLoginInfo.getContactId() != currentContactId){
            final ConfirmDialog dialog = new ConfirmDialog(context, "确定切换账号?", "确定", "取消");
            dialog.show();
            dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    // The SSO token is cleared before the status check, so it is cleared even when
                    // the status is neither 0 nor 1 and nothing else happens.
                    app.setSSOToken("");
                    // Status 0 wipes both preference files completely and restarts at the login
                    // screen rather than switching in place.
                    if (entLoginInfo.getLoginStatus() == 0){
                        ActivityStack.getInstance().finishAll();
                        //清除 config
                        SharedPreferences.Editor editor = configPrefs.edit();
                        editor.clear();
                        editor.commit();
                        //清除 data_verson
                        SharedPreferences.Editor dataEditor = dataVersionPrefs.edit();
                        dataEditor.clear();
                        dataEditor.commit();
                        Intent intent = new Intent();
                        intent.setClass(context, LoginActivity.class);
                        startActivity(intent);
                    }else if (entLoginInfo.getLoginStatus() == 1){
                        // Not cancelable by the user. It closes when the WebSocket connects or
                        // when the 30 s task below fires, whichever comes first.
                        waitDialog = new LoadingDialog(context, "请稍候...", false);
                        waitDialog.setCancelable(false);
                        waitDialog.show();
                        //手动取消遮罩
                        final LoadingDialog mask = waitDialog;
                        schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The identity check keeps this timeout from closing a newer
                                // dialog opened by a later switch. If the connect step already
                                // dismissed it, waitDialog is null and nothing happens.
                                if (waitDialog == mask) {
                                    dismissWaitDialog();
                                }
                            }
                        }, 30000);
                        // Runs before currentContactId changes, so the offline status goes out
                        // under the account being left.
                        clearSessionData();
                        MainApplication.contactId = entLoginInfo.getContactId();
                        MainApplication.mobile = entLoginInfo.getPhone();
                        app.setEntId(entLoginInfo.getEntId());
                        currentContactId = entLoginInfo.getContactId();
                        // Reads the view level for the new contact, since currentContactId was
                        // reassigned just above.
                        int level = app.getGrpContactDao().getViewLev(currentContactId);
                        app.setViewLev(level);
                        app.setUserName(entLoginInfo.getUserName());
                        // Cancels the clock reminder alarm before default reminders are checked.
                        // This method does not reschedule it.
                        ClockAlarmScheduler.getInstance().cancelAlarm(context);
                        // 设置默认的打卡提醒：默认9点到6点打卡
                        if (!clockRemindDao.hasClockRemind()) {
                            ClockRemind clockRemind = new ClockRemind();
                            clockRemind.setClockIn(1);
                            clockRemind.setClockInTime("09:00");
                            clockRemind.setClockOut(1);
                            clockRemind.setClockOutTime("18:00");
                            clockRemind.setManuallyModify(0);
                            clockRemindDao.insertClockRemind(clockRemind);
                        }
                        MsgRemindDao msgRemindDao = new MsgRemindDao(context);
                        if (!msgRemindDao.hasMsgRemind()) {
                            msgRemindDao.insertDefaultRemind();
                        }
                        app.setMsgRemind(msgRemindDao.getMsgRemind());

                        // 读取当前用户的手势密码设置
                        GesturePwdDao gesturePwdDao = new GesturePwdDao(context);
                        // Depends on MainApplication.contactId being reassigned above, so the
                        // gesture settings belong to the new account.
                        GestureInfo gestureInfo = gesturePwdDao.getGestureInfo(MainApplication.contactId);

                        // 安全标识  1：开启  0：关闭
                        if (gestureInfo.safety_sign == 1) {
                            AppConfig.safetyEnabled = true;
                        } else {
                            AppConfig.safetyEnabled = false;
                        }
                        // 组织通讯录
                        if (gestureInfo.gesture_group == 1) {
                            AppConfig.groupGestureEnabled = true;
                        } else {
                            AppConfig.groupGestureEnabled = false;
                        }
                        // OA
                        if (gestureInfo.gesture_oa == 1) {
                            AppConfig.oaGestureEnabled = true;
                        } else {
                            AppConfig.oaGestureEnabled = false;
                        }
                        // 我的-个人资料
                        if (gestureInfo.gesture_person == 1) {
                            AppConfig.personGestureEnabled = true;
                        } else {
                            AppConfig.personGestureEnabled = false;
                        }
                        //存储至本地
                        SharedPreferences.Editor editor = configPrefs.edit();
                        editor.putLong("contactId", entLoginInfo.getContactId());
                        //以"ipii314"为key加密
                        String encryptoPhone = CryptoUtil.encrypt("ipii314", entLoginInfo.getPhone());
                        editor.putString("mobile", encryptoPhone);
                        String ency_password = CryptoUtil.encrypt("ipii314", entLoginInfo.getPassWord());
                        editor.putString("password", ency_password);
                        editor.putLong("enterpriseID", entLoginInfo.getEntId());
                        editor.putLong("userId", entLoginInfo.getUserId());
                        editor.putString("entName", entLoginInfo.getEntName());
                        editor.putString("shortEntName", entLoginInfo.getShortEntName());
                        editor.commit();
                        //dataversion
                        SharedPreferences.Editor verEditor = dataVersionPrefs.edit();
                        verEditor.putLong("entDeptDataVersion", entLoginInfo.getEntDeptDataVer());
                        verEditor.putLong("entContactDataVersion", entLoginInfo.getEntContactDataVer());
                        verEditor.putLong("perGroupDataVersion", entLoginInfo.getPerGroupDataVer());
                        verEditor.putLong("perContactDataVersion", entLoginInfo.getPerContactDataVer());
                        verEditor.commit();
                        //重新设置顺序
                        List<EntLoginInfo> entLoginInfoList = new ArrayList<>();
                        entLoginInfoList.addAll(entLoginInfos);
                        entLoginInfos.clear();
                        for (int i = 0;i<entLoginInfoList.size();i++){
                            if (entLoginInfoList.get(i).getContactId() == currentContactId){
                                entLoginInfos.add(0,entLoginInfoList.get(i));
                            }else {
                                entLoginInfos.add(entLoginInfoList.get(i));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        syncData();
                        // One Intent is reused by changing its action before each send, giving
                        // three broadcasts in order: department, message list and name refresh.
                        Intent intent = new Intent();
                        intent.setAction("com.melbevex.ipioffice.action_update_user_dept");
                        sendBroadcast(intent);
                        intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
                        sendBroadcast(intent);
                        //刷新用户名昵称等
                        intent.setAction("com.melbevex.ipioffice.action_flush_name");
                        sendBroadcast(intent);
                        // Started last, after identity, preferences and data versions are written,
                        // so the request uses the new account.
                        quickLogin();
                    }
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * Reads the activity's list through its own reference and the activity's currentContactId, so
     * both must be updated before notifyDataSetChanged.
     */
    private class EntLoginAdapter extends BaseAdapter{

        private List<EntLoginInfo> entLoginInfos;

        public EntLoginAdapter(List<EntLoginInfo> entLoginInfos) {
            this.entLoginInfos = entLoginInfos;
        }

        @Override
        public int getCount() {
            return entLoginInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return entLoginInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift when rows are removed or reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New row views are inflated and their child views cached in a ViewHolder tag.
            // Recycled rows reuse that holder instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_ent_longin_list, parent, false);
                holder.userNameView = (TextView)convertView.findViewById(R.id.tv_user_name);
                holder.entNameView = (TextView)convertView.findViewById(R.id.tv_ent_name);
                holder.imgNameView = (TextView)convertView.findViewById(R.id.tv_img_name);
                holder.photoView = (RoundedImageView)convertView.findViewById(R.id.iv_photo);
                holder.selectView = (ImageView)convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EntLoginInfo entLoginInfo = entLoginInfos.get(position);
            holder.userNameView.setText(entLoginInfo.getUserName());
            holder.entNameView.setText(entLoginInfo.getEntName());
            // The select mark is shown only on the row whose contact id equals currentContactId.
            // Recycled rows are reset to GONE.
            if (entLoginInfo.getContactId() == currentContactId){
                holder.selectView.setVisibility(View.VISIBLE);
            }else {
                holder.selectView.setVisibility(View.GONE);
            }
            // Passes the contact id, phone, user name and size 45, with the image view and the
            // text view, to AvatarLoader on every bind.
            AvatarLoader.loadAvatar(app, entLoginInfo.getContactId(), entLoginInfo.getPhone(), holder.photoView,
                    holder.imgNameView, entLoginInfo.getUserName(), 45);
            return convertView;
        }

        private  class ViewHolder{
            TextView userNameView;
            TextView entNameView;
            TextView imgNameView;
            ImageView selectView;
            RoundedImageView photoView;
        }

    }


}
