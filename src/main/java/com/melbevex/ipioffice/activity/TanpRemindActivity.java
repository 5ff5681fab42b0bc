/*
 * Shows a settings screen of on/off toggles for pop-up reminders, one master switch plus one per
 * category. Each toggle is stored as an int where 0 means on and 1 means off. initHelpers must run
 * before initViews, because initViews reads current values through the application's shared
 * MsgRemind object. Tapping a row flips its checkbox and writes the new value both to that shared
 * object and through MsgRemindDao under the field's name, which keeps memory and storage in step.
 * The master switch also shows or hides the layout holding the category rows.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgRemindDao;
import com.melbevex.ipioffice.util.ActivityStack;

public class TanpRemindActivity extends Activity implements View.OnClickListener {
    /**
     * Gives access to the shared MsgRemind object, which is read when the views are built and
     * updated on every toggle, so other code reading it sees changes at once.
     */
    private MainApplication app;

    /**
     * Saves each change by field name, so the setting outlasts this screen.
     */
    private MsgRemindDao remindStore;

    /**
     * Container for the category rows, visible only while the master box is checked.
     */
    private LinearLayout tanpLayout;
    /**
     * Each box is checked exactly when its stored value is 0. The boxes are made non-clickable, so
     * every change goes through the row's click handler, which saves it.
     */
    private CheckBox remindTanpingBox;
    private CheckBox msgTanpingBox;
    private CheckBox emailTanpingBox;
    private CheckBox gtasksTanpingBox;
    private CheckBox noticeTanpingBox;
    private CheckBox gzlistTanpingBox;
    private CheckBox scheduleTanpingBox;
    private CheckBox voteTanpingBox;
    private CheckBox activityTanpingBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here is paired with removeActivity in onDestroy, so the stack only holds
        // this activity while it exists.
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_tanp_remind);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        // initHelpers must come first: initViews dereferences app to read the stored values.
        initHelpers();
        initViews();
    }

    private void initViews() {
        // 设置提示返回
        ImageView leftImg = (ImageView) findViewById(R.id.img_activity_left);
        leftImg.setImageResource(R.drawable.back_selector);
        leftImg.setOnClickListener(this);
        RelativeLayout left = (RelativeLayout) findViewById(R.id.rl_left);
        left.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_activity_title);
        title.setText(getString(R.string.remind_tanping));

        tanpLayout = (LinearLayout) findViewById(R.id.layout_parent_tanping);
        // 提醒-弹屏
        LinearLayout remindTanping = (LinearLayout) findViewById(R.id.layout_remind_tanping);
        remindTanping.setOnClickListener(this);
        remindTanpingBox = (CheckBox) findViewById(R.id.cb_remind_tanping);
        // A stored 0 checks the box and any other value leaves it unchecked. tanpLayout visibility
        // then follows the box.
        remindTanpingBox.setChecked(app.getMsgRemind().getRemindTanping() == 0);
        // With the box itself not clickable, the surrounding row's listener does the toggling and
        // saving, and the box only shows state.
        remindTanpingBox.setClickable(false);
        if (remindTanpingBox.isChecked()) {
            tanpLayout.setVisibility(View.VISIBLE);
        } else {
            tanpLayout.setVisibility(View.GONE);
        }
        // 新消息更新-弹屏
        LinearLayout msgTanping = (LinearLayout) findViewById(R.id.layout_remind_msg_tanping);
        msgTanping.setOnClickListener(this);
        msgTanpingBox = (CheckBox) findViewById(R.id.cb_remind_msg_tanping);
        msgTanpingBox.setChecked(app.getMsgRemind().getMsgTanping() == 0);
        msgTanpingBox.setClickable(false);
        // 新邮件通知-弹屏
        LinearLayout emailTanping = (LinearLayout) findViewById(R.id.layout_remind_email_tanping);
        emailTanping.setOnClickListener(this);
        emailTanpingBox = (CheckBox) findViewById(R.id.cb_remind_email_tanping);
        emailTanpingBox.setChecked(app.getMsgRemind().getEmailTanping() == 0);
        emailTanpingBox.setClickable(false);
        // 任务通知-弹屏
        LinearLayout gtasksTanping = (LinearLayout) findViewById(R.id.layout_remind_gtasks_tanping);
        gtasksTanping.setOnClickListener(this);
        gtasksTanpingBox = (CheckBox) findViewById(R.id.cb_remind_gtasks_tanping);
        gtasksTanpingBox.setChecked(app.getMsgRemind().getGtasksTanping() == 0);
        gtasksTanpingBox.setClickable(false);
        // 公告通知-弹屏
        LinearLayout noticeTanping = (LinearLayout) findViewById(R.id.layout_remind_notice_tanping);
        noticeTanping.setOnClickListener(this);
        noticeTanpingBox = (CheckBox) findViewById(R.id.cb_remind_notice_tanping);
        noticeTanpingBox.setChecked(app.getMsgRemind().getNoticeTanping() == 0);
        noticeTanpingBox.setClickable(false);
        // 关注列表-弹屏
        LinearLayout gzlistTanping = (LinearLayout) findViewById(R.id.layout_remind_gzlist_tanping);
        gzlistTanping.setOnClickListener(this);
        gzlistTanpingBox = (CheckBox) findViewById(R.id.cb_remind_gzlist_tanping);
        gzlistTanpingBox.setChecked(app.getMsgRemind().getGzlistTanping() == 0);
        gzlistTanpingBox.setClickable(false);
        // 日程通知-弹屏
        LinearLayout scheduleTanping = (LinearLayout) findViewById(R.id.layout_remind_schedule_tanping);
        scheduleTanping.setOnClickListener(this);
        scheduleTanpingBox = (CheckBox) findViewById(R.id.cb_remind_schedule_tanping);
        scheduleTanpingBox.setChecked(app.getMsgRemind().getScheduleTanping() == 0);
        scheduleTanpingBox.setClickable(false);
        // 投票通知-弹屏
        LinearLayout voteTanping = (LinearLayout) findViewById(R.id.layout_remind_vote_tanping);
        voteTanping.setOnClickListener(this);
        voteTanpingBox = (CheckBox) findViewById(R.id.cb_remind_vote_tanping);
        voteTanpingBox.setChecked(app.getMsgRemind().getVoteTanping() == 0);
        voteTanpingBox.setClickable(false);
        // 活动通知-弹屏
        LinearLayout activityTanping = (LinearLayout) findViewById(R.id.layout_remind_activity_tanping);
        activityTanping.setOnClickListener(this);
        activityTanpingBox = (CheckBox) findViewById(R.id.cb_remind_activity_tanping);
        activityTanpingBox.setChecked(app.getMsgRemind().getActivityTanping() == 0);
        activityTanpingBox.setClickable(false);
    }

    private void initHelpers() {
        // 设置提示SQL对象
        remindStore = new MsgRemindDao(this);
        app = (MainApplication) this.getApplication();
    }

    @Override
    protected void onResume() {
        // Marks this activity as the stack's current context each time it returns to the
        // foreground, before the superclass resume runs.
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
            case R.id.img_activity_left:
                finish();
                break;
            // 提醒-弹屏
            case R.id.layout_remind_tanping:
                // The box is flipped first and the stored value is taken from its new state.
                // Example: stored 1 (unchecked), tap, now checked, so 0 is written to both the
                // shared object and the store.
                remindTanpingBox.setChecked(!remindTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (remindTanpingBox.isChecked()) {
                    app.getMsgRemind().setRemindTanping(0);
                    remindStore.setRemindField("remindTanping", 0);
                } else {
                    app.getMsgRemind().setRemindTanping(1);
                    remindStore.setRemindField("remindTanping", 1);
                }
                // Visibility is set after saving. Turning the master switch off hides the category
                // rows but leaves each category's stored value as it was.
                if (remindTanpingBox.isChecked()) {
                    tanpLayout.setVisibility(View.VISIBLE);
                } else {
                    tanpLayout.setVisibility(View.GONE);
                }
                break;
            // 消息通知
            case R.id.layout_remind_msg_tanping:
                // Same toggle-then-save pattern as the master switch. Each case passes its own
                // field name string to setRemindField, matching the setter it calls on the shared
                // object.
                msgTanpingBox.setChecked(!msgTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (msgTanpingBox.isChecked()) {
                    app.getMsgRemind().setMsgTanping(0);
                    remindStore.setRemindField("msgTanping", 0);
                } else {
                    app.getMsgRemind().setMsgTanping(1);
                    remindStore.setRemindField("msgTanping", 1);
                }
                break;
            // 邮件弹屏
            case R.id.layout_remind_email_tanping:
                // Email row: the box state becomes emailTanping, with checked meaning 0.
                emailTanpingBox.setChecked(!emailTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (emailTanpingBox.isChecked()) {
                    app.getMsgRemind().setEmailTanping(0);
                    remindStore.setRemindField("emailTanping", 0);
                } else {
                    app.getMsgRemind().setEmailTanping(1);
                    remindStore.setRemindField("emailTanping", 1);
                }
                break;
            // 任务弹屏
            case R.id.layout_remind_gtasks_tanping:
                // Task row: the box state becomes gtasksTanping in memory and in the store.
                gtasksTanpingBox.setChecked(!gtasksTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (gtasksTanpingBox.isChecked()) {
                    app.getMsgRemind().setGtasksTanping(0);
                    remindStore.setRemindField("gtasksTanping", 0);
                } else {
                    app.getMsgRemind().setGtasksTanping(1);
                    remindStore.setRemindField("gtasksTanping", 1);
                }
                break;
            // 公告弹屏
            case R.id.layout_remind_notice_tanping:
                // Notice row: writes noticeTanping; the master switch's visibility is not touched
                // here.
                noticeTanpingBox.setChecked(!noticeTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (noticeTanpingBox.isChecked()) {
                    app.getMsgRemind().setNoticeTanping(0);
                    remindStore.setRemindField("noticeTanping", 0);
                } else {
                    app.getMsgRemind().setNoticeTanping(1);
                    remindStore.setRemindField("noticeTanping", 1);
                }
                break;
            // 关注列表弹屏
            case R.id.layout_remind_gzlist_tanping:
                // Follow-list row: writes gzlistTanping to both places in the same step.
                gzlistTanpingBox.setChecked(!gzlistTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (gzlistTanpingBox.isChecked()) {
                    app.getMsgRemind().setGzlistTanping(0);
                    remindStore.setRemindField("gzlistTanping", 0);
                } else {
                    app.getMsgRemind().setGzlistTanping(1);
                    remindStore.setRemindField("gzlistTanping", 1);
                }
                break;
            // 日程弹屏
            case R.id.layout_remind_schedule_tanping:
                // Schedule row: writes scheduleTanping, with 0 when checked and 1 when not.
                scheduleTanpingBox.setChecked(!scheduleTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (scheduleTanpingBox.isChecked()) {
                    app.getMsgRemind().setScheduleTanping(0);
                    remindStore.setRemindField("scheduleTanping", 0);
                } else {
                    app.getMsgRemind().setScheduleTanping(1);
                    remindStore.setRemindField("scheduleTanping", 1);
                }
                break;
            // 投票弹屏
            case R.id.layout_remind_vote_tanping:
                // Vote row: writes voteTanping using the same flip-then-save order.
                voteTanpingBox.setChecked(!voteTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (voteTanpingBox.isChecked()) {
                    app.getMsgRemind().setVoteTanping(0);
                    remindStore.setRemindField("voteTanping", 0);
                } else {
                    app.getMsgRemind().setVoteTanping(1);
                    remindStore.setRemindField("voteTanping", 1);
                }
                break;
            // 活动弹屏
            case R.id.layout_remind_activity_tanping:
                // Activity row: writes activityTanping, the last category handled.
                activityTanpingBox.setChecked(!activityTanpingBox.isChecked());
                // 0:表示弹屏提醒已开启，1：表示弹屏提醒已关闭
                if (activityTanpingBox.isChecked()) {
                    app.getMsgRemind().setActivityTanping(0);
                    remindStore.setRemindField("activityTanping", 0);
                } else {
                    app.getMsgRemind().setActivityTanping(1);
                    remindStore.setRemindField("activityTanping", 1);
                }
                break;
            // Clicks on any other view are ignored and nothing is saved.
            default:
                break;
        }
    }
}
