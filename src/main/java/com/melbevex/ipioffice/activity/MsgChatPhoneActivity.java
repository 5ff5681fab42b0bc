/*
 * Shows a grid of contacts whose ids arrive in the "ids" extra, loaded as MsgReadStatus entries
 * through ContactDao, and places a phone call when one is tapped. initData must run before
 * initViews, because the grid is bound to the adapter built there. A tap is refused when the app's
 * view level is below the contact's openLev or when the number is empty.
 */
package com.melbevex.ipioffice.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MsgReadStatusAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.model.MsgReadStatus;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.StringUtil;
import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class MsgChatPhoneActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private ContactDao contactDao;
    private List<MsgReadStatus> statuses;
    private MsgReadStatusAdapter statusAdapter;

    /**
     * Ids passed by the caller; null or empty leaves the grid without entries.
     */
    private ArrayList<Long> selectedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call);
        ActivityStack.getInstance().addActivity(this);

        // 沉浸式状态栏
        StatusBarUtil.setColor(MsgChatPhoneActivity.this, ContextCompat.getColor(this, R.color.all_top_bg));
        initData();
        initViews();
    }

    private void initViews() {
        ImageView leftButton = (ImageView)findViewById(R.id.img_activity_left);
        leftButton.setImageResource(R.drawable.back_selector);
        leftButton.setOnClickListener(this);
        RelativeLayout rl_left = (RelativeLayout) findViewById(R.id.rl_left);
        rl_left.setOnClickListener(this);
        TextView title = (TextView)findViewById(R.id.tv_activity_title);
        title.setText("电话");

        GridView gvPhones = (GridView) findViewById(R.id.gv_phone_call);
        gvPhones.setAdapter(statusAdapter);
        gvPhones.setOnItemClickListener(this);
    }

    /**
     * statuses starts as an empty list so the adapter always gets a list. The adapter and
     * onItemClick share that same list, so grid positions index it directly.
     */
    private void initData() {
        statuses = new ArrayList<MsgReadStatus>();
        contactDao = new ContactDao(context);
        selectedIds = (ArrayList<Long>) getIntent().getSerializableExtra("ids");
        if (selectedIds != null && selectedIds.size() > 0) {
            statuses = contactDao.getMsgReadStatusList(selectedIds);
        }
        statusAdapter = new MsgReadStatusAdapter(context, statuses,app);
    }

    /**
     * Only the back icon and its row are registered, so any click closes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.getInstance().setCurrentContext(this);
    }

    /**
     * The permission check comes before the number check. For example, a view level of 2 against
     * an openLev of 3 shows the no-permission toast even when a number exists.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //点击拨打电话
        MsgReadStatus status = statuses.get(position);
        String mobile = status.phoneNumber;
        if (app.getViewLev() < status.openLev) {
            showShortToast("您无权限操作");
        } else {
            if (StringUtil.isEmpty(mobile)) {
                showShortToast("未获取到联系人号码");
            } else {
                CallUtil.call(context, mobile);
            }
        }
    }
}
