package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgReadStatusAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.MsgReadStatus;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.EmojiLoader;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarUtil;

/**
 * 描 述：显示群成员已读和未读的短信的具体信息
 */
public class MsgReadStatusActivity extends BaseActivity implements View.OnClickListener {
    private GridView notReadGrid, readGrid;

    private List<MsgReadStatus> readList;
    private List<MsgReadStatus> notReadList;
    private MsgDao readStatusDao;
    private ContactDao memberDao;
    private MsgReadStatusAdapter readAdapter;
    private MsgReadStatusAdapter notReadAdapter;
    private LinearLayout notReadLayout, readLayout;
    private TextView notReadText, readText;

    private int notReadRows;
    private int readRows;
    private int uid;
    private String msgId;
    private String content;
    private int msgType;
    private int gridItemHeight;

    private ReadStatusHandler handler;
    private ReadStatusReceiver statusReceiver;
    private MainApplication app;

    private TextView rightText;//短信按钮

    private ArrayList<Long> recipientIds;//短信接收人的id列表
    private final String tag = MsgReadStatusActivity.class.getSimpleName();

    private void registerStatusReceiver() {
        statusReceiver = new ReadStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevex.ipioffice.action_flush_adapter");
        registerReceiver(statusReceiver, filter);
    }

    //初始化界面
    private void initViews() {
        setTitleText(R.string.check_state);
        getLeftImageView().setOnClickListener(this);
        findViewById(R.id.rl_left).setOnClickListener(this);
        rightText = (TextView) findViewById(R.id.tv_activity_right);
        rightText.setText("短信");
        rightText.setOnClickListener(this);
        notReadText = (TextView) findViewById(R.id.tv_not_read);
        notReadText.setText("未读(" + notReadList.size() + ")");
        readText = (TextView) findViewById(R.id.tv_readed);
        readText.setText("已读(" + readList.size() + ")");

        notReadLayout = (LinearLayout) findViewById(R.id.ll_gv_not_read);
        notReadLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gridItemHeight * notReadRows));
        readLayout = (LinearLayout) findViewById(R.id.ll_gv_readed);
        readLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gridItemHeight * readRows));

        notReadGrid = (GridView) findViewById(R.id.gv_not_read_member);
        notReadAdapter = new MsgReadStatusAdapter(context, notReadList, app);
        notReadGrid.setAdapter(notReadAdapter);
        readGrid = (GridView) findViewById(R.id.gv_readed_member);
        readAdapter = new MsgReadStatusAdapter(context, readList, app);
        readGrid.setAdapter(readAdapter);

        updateVisibility();
    }

    private void updateVisibility() {
        /*更新发送按钮的可视性*/
        if (readList.size() >= (readList.size() + notReadList.size())) {//已读数大于等于群人员总数
            rightText.setVisibility(View.GONE);
        } else {
            if (msgType == 0) {
                rightText.setVisibility(View.VISIBLE);
            } else {
                rightText.setVisibility(View.GONE);
            }
        }
        /*根据未读、已读列表的大小设置布局的可视性*/
        if (notReadList.size() == 1 && readList.size() == 0) {//未读列表中只有一个成员 已读中则没有
            readLayout.setVisibility(View.GONE);
            readText.setVisibility(View.GONE);
            notReadLayout.setVisibility(View.VISIBLE);
            notReadText.setVisibility(View.VISIBLE);
        } else if (notReadList.size() == 0 && readList.size() == 1) {//未读列表中为0 已读中只有一个成员
            notReadLayout.setVisibility(View.GONE);
            notReadText.setVisibility(View.GONE);
            readLayout.setVisibility(View.VISIBLE);
            readText.setVisibility(View.VISIBLE);
        }
    }

    //获得intent传过来的数据
    private void loadIntentData() {
        app = (MainApplication) getApplication();
        handler = new ReadStatusHandler(this);
        readList = new ArrayList<>();
        notReadList = new ArrayList<>();
        readStatusDao = new MsgDao(context);
        memberDao = new ContactDao(context);
        gridItemHeight = AppHelper.dpToPx(context, 77.0F);

        Intent intent = getIntent();
        uid = intent.getIntExtra("uid", 0);
        msgId = intent.getStringExtra("msgId");
        content = intent.getStringExtra("content");
        msgType = intent.getIntExtra("type", 0);
        recipientIds = (ArrayList<Long>) intent.getSerializableExtra("ids");
        LogUtil.debug(tag, "uid= " + uid + "  msgId = " + msgId + "  recipienIds = " + recipientIds);
        /*查询未读数据列表*/
        if (recipientIds != null && recipientIds.size() > 0) {
            notReadList = memberDao.getMsgReadStatusList(recipientIds);//未读成员列表初始化为所有成员
            moveDeletedMembers();
        }

        computeRows();
    }

    /*更新未读和已读列表的行数*/
    private void computeRows() {
        if (notReadList.size() > 0) {
            if (notReadList.size() % 5 == 0) {
                notReadRows = notReadList.size() / 5;
            } else {
                notReadRows = notReadList.size() / 5 + 1;
            }
        } else {
            notReadRows = 0;
        }

        if (readList.size() > 0) {
            if (readList.size() % 5 == 0) {
                readRows = readList.size() / 5;
            } else {
                readRows = readList.size() / 5 + 1;
            }
        } else {
            readRows = 0;
        }
    }

    /*转移已读人员的数据*/
    private void moveDeletedMembers() {
        String readContactIDs = readStatusDao.getReadContactIds(uid, msgId);
        LogUtil.debug(tag, "已读人员readContactIDs = " + readContactIDs);
        if (StringUtil.isNotEmpty(readContactIDs)) {
            String deleteIds = "";
            if (!readContactIDs.contains(",")) {//只有一条
                long contactId = Long.parseLong(readContactIDs.split("_")[0]);
                if (recipientIds.contains(contactId)) {//收件人名单中包含该人员
                    int index = notReadList.indexOf(new MsgReadStatus(contactId));
                    if (index != -1) {
                        MsgReadStatus status = notReadList.remove(index);
                        readList.add(0, status);
                    }
                } else {
                    deleteIds = readContactIDs;
                }
            } else {//有多条
                for (String stringId : readContactIDs.split(",")) {
                    long contactId = Long.parseLong(stringId.split("_")[0]);
                    if (recipientIds.contains(contactId)) {
                        int index = notReadList.indexOf(new MsgReadStatus(contactId));
                        if (index != -1) {
                            MsgReadStatus status = notReadList.remove(index);
                            readList.add(0, status);
                        }
                    } else {
                        deleteIds += stringId + ",";
                    }
                }
                if (StringUtil.isNotEmpty(deleteIds)) {
                    deleteIds = deleteIds.substring(0, deleteIds.length());
                }
            }
            LogUtil.debug(tag, "已被删除的群成员集合:deleteIds = " + deleteIds);
        }
    }

    /*已读和未读群人员数据变化 需要刷新数据 更新界面*/
    class ReadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            moveDeletedMembers();
            computeRows();
            Message msg = handler.obtainMessage(1);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_activity_left:
            case R.id.rl_left:
                finish();
                break;
            case R.id.tv_activity_right://群发单条信息
                String phoneNumber = "";
                for (int i = 0; i < notReadList.size(); i++) {
                    if (app.getViewLev() >= notReadList.get(i).openLev)
                        phoneNumber += notReadList.get(i).phoneNumber + ",";
                }
                if (phoneNumber.equals("")) {
                    phoneNumber = "";
                } else {
                    phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                }
                if (msgType == 0) {//单条短信
                    Intent intentMsg = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                    if (EmojiLoader.countEmojis(content) > 0) {
                        content = EmojiLoader.parseEmoji(context, content);
                    }
                    intentMsg.putExtra("sms_body", content);
                    context.startActivity(intentMsg);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_read_state);
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        loadIntentData();
        LinearLayout fixLayout = (LinearLayout) findViewById(R.id.layout_header_container);
        LogUtil.debug(tag, "layout_header_container = " + fixLayout);
        registerStatusReceiver();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
        ActivityStack.getInstance().removeActivity(this);
        if (recipientIds != null) {
            recipientIds.clear();
            recipientIds = null;
        }
        if (readList != null) {
            readList.clear();
            readList = null;
        }
        if (notReadList != null) {
            notReadList.clear();
            notReadList = null;
        }
        readStatusDao = null;
        memberDao = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.getInstance().setCurrentContext(this);
    }

    //主要是防止内存泄漏
    private static class ReadStatusHandler extends Handler {
        private WeakReference<MsgReadStatusActivity> activityRef;

        public ReadStatusHandler(MsgReadStatusActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MsgReadStatusActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1://数据加载完成 更新界面
                        LogUtil.debug(activity.tag, "load data finish, notify refresh view");
                        activity.notReadText.setText("未读(" + activity.notReadList.size() + ")");
                        activity.readText.setText("已读(" + activity.readList.size() + ")");
                        activity.notReadLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.gridItemHeight * activity.notReadRows));
                        activity.readLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.gridItemHeight * activity.readRows));
                        activity.notReadAdapter.notifyDataSetChanged();
                        activity.readAdapter.notifyDataSetChanged();
                        activity.updateVisibility();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
