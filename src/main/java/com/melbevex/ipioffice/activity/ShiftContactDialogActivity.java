/*
 * Dialog-styled screen that lists the contact groups with a positive id and moves one contact into
 * the group the user taps. loadGroups reads the group store and the raw_contact_id and group_id
 * extras. It must run before showGroupList, which builds GroupAdapter over the same filtered list,
 * so list positions index groups directly. A tap on either the row or its name text calls
 * moveToGroup, which updates the stores, broadcasts a refresh carrying the source group id and
 * closes the screen.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.Group;
import com.melbevex.ipioffice.util.ActivityStack;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动联系人到分组的弹出框
 */
public class ShiftContactDialogActivity extends Activity {
    private List<Group> groups;//分组名称集合
    private long rawContactId;//原始联系人ID
    /**
     * Source group of the move; -1 when the extra is missing. The value -3 makes moveToGroup
     * unstar the contact before moving it.
     */
    private int groupId;//当前组id
    private MainApplication app;//应用程序类
    private GroupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shift_contact_dialog);
        //应用Stack添加当前类的activity
        ActivityStack.getInstance().addActivity(this);

        loadGroups();//加载联系人分组
        showGroupList();//显示联系人分组
    }

    @Override
    protected void onDestroy() {
        //应用Stack删除当前类的activity
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }

    /**
     * 加载联系人分组
     */
    private void loadGroups() {
        app = (MainApplication)getApplication();

        groups = new ArrayList<Group>();
        // 初始化分组列表
        List<Group> allGroups = app.getGroupDao().getAll();
        for (Group group:allGroups) {
            // 只保留id大于0的分组
            if (group.getId()>0) {
                groups.add(group);
            }
        }

        Intent intent = getIntent();//获取intent
        // Missing extras default to 0 for the contact id and -1 for the group id.
        rawContactId = intent.getLongExtra("raw_contact_id", 0);//原始联系人ID
        groupId = intent.getIntExtra("group_id", -1);//当前选择组的id
    }

    /**
     * 移动联系人到指定分组
     * @param positon 目标分组在列表中的位置
     */
    private void moveToGroup(int positon) {
        // 当前组id为-3时先删除原联系人数据
        if (groupId==-3) {
            // moveContact below still receives -3 as the source id after the contact is unstarred.
            app.getStarredContactDao().unstarContact(rawContactId);
        }
        // 再修改分组关系
        app.getGroupDao().moveContact(groupId, groups.get(positon).getId(), rawContactId);

        // 通知刷新主界面
        Intent intent = new Intent();
        intent.setAction("com.melbevex.ipioffice.action_action_flush_personcontact");
        // The broadcast carries the source group id, not the target.
        intent.putExtra("group_id", groupId);
        sendBroadcast(intent);

        finish();
    }

    /**
     * 显示联系人分组
     */
    private void showGroupList() {
        ListView listView = (ListView) findViewById(R.id.listView);
        // With no groups, no adapter is set and only a toast is shown. The click listener is still
        // attached but has no rows to fire on.
        if (groups.size()>0) {
            adapter = new GroupAdapter(this, groups);
            listView.setAdapter((adapter));
        } else {
            Toast.makeText(ShiftContactDialogActivity.this, "暂无分组，请查看本机联系人是否有分组", Toast.LENGTH_SHORT).show();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
               moveToGroup(position);
            }
        });
    }

    /**
     * 分组列表适配器
     */
    private class GroupAdapter extends BaseAdapter {
        private Context context;
        private List<Group> groups;
        private LayoutInflater inflater;

        public GroupAdapter(Context context, List<Group> groups) {
            this.context = context;
            this.groups = groups;

            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int location) {
            return groups.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position, not by id.
            return 0;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder;
            // Rows are recycled through the holder stored in the tag, so findViewById runs once
            // per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_shift_item_layout, null);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_group_name);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
            final TextView nameView = groupViewHolder.nameView;
            Group group = groups.get(position);
            {
                groupViewHolder.nameView.setText(group.getName());
                //指定字体颜色
                groupViewHolder.nameView.setTextColor(getResources().getColor(R.color.detail_phone));
            }
            // Set again on every bind, so a recycled row moves the group at its current position.
            // A view with a click listener takes the tap itself, so touches on the name text are
            // handled here rather than by the list's item listener.
            groupViewHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //选中分组
                    nameView.setBackgroundColor(Color.GRAY);
                    moveToGroup( position );
                }
            });
            return convertView;
        }

        private final class GroupViewHolder {
            public TextView nameView;
        }
    }
}
