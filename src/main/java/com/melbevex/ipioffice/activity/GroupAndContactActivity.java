/*
 * One page serves two lists, chosen by the "type" extra. Type 1 reads groups from NetGroupDao; any
 * other value reads contacts from GroupContactDao. Both list fields exist, but only the one that
 * matches type is filled and given to the adapter. In group mode a receiver reloads on the
 * flush-my-group broadcast, which NetGroupMembersActivity sends after removing members. That
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.GrpContactAdapter;
import com.melbevex.ipioffice.adapter.MyGroupAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.dao.GroupContactDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.NetGroup;

import java.util.ArrayList;
import java.util.List;

import statusbar.StatusBarUtil;

/**
 * 通讯录的“我的群组”（type 1：固定群，点开群聊，右上角创建群）和“常用联系人”（type 2：点开联系人详情）
 */
public class GroupAndContactActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Any value other than 1 falls into the contact branches.
	 */
	private int type;
	private final List<NetGroup> groups = new ArrayList<NetGroup>();
	private final List<GrpContact> contacts = new ArrayList<GrpContact>();
	/**
	 * Typed as BaseAdapter so either list's adapter fits.
	 */
	private BaseAdapter adapter;
	private TextView emptyView;
	private BroadcastReceiver groupReceiver;

	/**
	 * The lists are refilled in place because the adapters hold these exact objects. The empty
	 * view shows only when the list for the current type has no rows.
	 */
	private void loadData() {
		if (type == 1) {
			groups.clear();
			groups.addAll(new NetGroupDao(context).getGroups());
			emptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
		} else {
			contacts.clear();
			contacts.addAll(new GroupContactDao(context).getAll());
			emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_and_contact);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		// A missing extra defaults to 1, the group list.
		type = getIntent().getIntExtra("type", 1);
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_activity_title);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		if (type == 1) {
			title.setText("我的群组");
			TextView create = (TextView) findViewById(R.id.tv_activity_right);
			create.setText("创建");
			create.setOnClickListener(this);
			adapter = new MyGroupAdapter(context, groups);
			// The receiver is created only in group mode, so it stays null for contacts; onDestroy
			// relies on that.
			groupReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					loadData();
				}
			};
			registerReceiver(groupReceiver, new IntentFilter("com.melbevex.ipioffice.action_flush_my_group"));
		} else {
			title.setText("常用联系人");
			adapter = new GrpContactAdapter(context, contacts, app.getViewLev());
		}
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// This must run after the adapter is set, because loadData calls
		// adapter.notifyDataSetChanged().
		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check skips contact mode, where nothing was registered; unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if (groupReceiver != null) {
			unregisterReceiver(groupReceiver);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		if (type == 1) {
			intent.setClass(context, MsgChatActivity.class);
			intent.putExtra("from", "img_person_group");
			intent.putExtra("data", groups.get(position));
		} else {
			GrpContact contact = contacts.get(position);
			intent.setClass(context, PhoneDetailActivity.class);
			// The contact's id, department and account status travel as extras to the detail page.
			intent.putExtra("raw_contact_id", contact.get_id());
			intent.putExtra("dept_id", contact.getDept_id());
			intent.putExtra("account_status", contact.getOpenAccount());
			intent.putExtra("src_type", 2);
			// The flag is true only when entType is exactly 2.
			intent.putExtra("is_partner_contact", contact.getEntType() == 2);
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			finish();
			break;
		case R.id.tv_activity_right:
			Intent intent = new Intent(context, NetGroupMainActivity.class);
			// The "operation" extra tells NetGroupMainActivity to create a group.
			intent.putExtra("operation", "创建");
			startActivity(intent);
			break;
		// Other ids are ignored.
		default:
			break;
		}
	}
}
