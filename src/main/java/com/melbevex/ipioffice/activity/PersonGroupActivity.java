/*
 * Shows the phone's contact groups with member counts in one list, then swaps to a second list of
 * a chosen group's members, and tapping a member opens that contact's detail page. loadGroups
 * fills groups and groupMembers as parallel lists, so index i in the group list, the name list and
 * groupMembers all refer to the same group. showMembers and showGroups switch which list is
 * visible. Back, or the title-bar button, returns from members to groups before leaving the
 * screen.
 */
package com.melbevex.ipioffice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.PerContactsAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.dao.GroupDao;
import com.melbevex.ipioffice.model.Group;
import com.melbevex.ipioffice.model.PerContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import statusbar.StatusBarUtil;

/**
 * 个人通讯录分组：列出手机联系人分组（和收藏）及人数，点开分组列出其成员，点成员看详情
 */
public class PersonGroupActivity extends BaseActivity implements View.OnClickListener {

	private GroupDao groupDao;
	private List<Group> groups;
	/**
	 * Member lists, index-aligned with groups; cleared and rebuilt by each loadGroups call.
	 */
	private final List<List<PerContact>> groupMembers = new ArrayList<List<PerContact>>();
	private ListView groupList;
	private ListView memberList;
	private TextView titleView;
	private TextView emptyView;

	private void loadGroups() {
		groups = groupDao.getAll();
		groupMembers.clear();
		List<String> names = new ArrayList<String>();
		Set<Long> grouped = new HashSet<Long>();
		for (Group group : groups) {
			// The id-0 group gets no query: it starts empty and is filled after this loop with
			// every contact that no other group claimed.
			List<PerContact> members = group.getId() == 0 ? new ArrayList<PerContact>() : groupDao.getGroupContacts(group.getId());
			for (PerContact contact : members) {
				// Raw contact ids seen in any group, so the pass below can pick out the ungrouped
				// contacts.
				grouped.add(contact.getRawContactId());
			}
			groupMembers.add(members);
		}
		// “未分组”（id 0）：不在任何分组中的联系人
		for (PerContact contact : app.getPerDao().getAll()) {
			if (!grouped.contains(contact.getRawContactId())) {
				// Ungrouped contacts go into the first group's list, so the counts match only when
				// the id-0 group comes first in groups.
				groupMembers.get(0).add(contact);
			}
		}
		// The starred entry is appended after the real groups, together with its own member list,
		// so groups and groupMembers stay the same length.
		groups.add(new Group(-3, "收藏"));
		groupMembers.add(app.getStarredContactDao().getStarredContacts());
		for (int i = 0; i < groups.size(); i++) {
			// For example, a group with 3 members named 同事 shows as "同事 (3)".
			names.add(groups.get(i).getName() + " (" + groupMembers.get(i).size() + ")");
		}
		groupList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
	}

	private void showMembers(int position) {
		final List<PerContact> members = groupMembers.get(position);
		titleView.setText(groups.get(position).getName());
		memberList.setAdapter(new PerContactsAdapter(context, getContentResolver(), members));
		groupList.setVisibility(View.GONE);
		memberList.setVisibility(View.VISIBLE);
		// The empty notice appears only when the chosen group has no members.
		emptyView.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void showGroups() {
		titleView.setText("分组");
		memberList.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		groupList.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_group);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		groupDao = new GroupDao(context);
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_activity_title);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		groupList = (ListView) findViewById(R.id.lv_person_group);
		memberList = (ListView) findViewById(R.id.lv_group_members);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showMembers(position);
			}
		});
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter, so it is the PerContact from the currently
				// shown group's list.
				PerContact contact = (PerContact) parent.getAdapter().getItem(position);
				Intent intent = new Intent(context, PhoneDetailActivity.class);
				intent.putExtra("contact_id", contact.getContact_id());
				intent.putExtra("raw_contact_id", contact.getRawContactId());
				intent.putExtra("src_type", 1);
				intent.putExtra("isNexus", false);
				startActivity(intent);
			}
		});
		// Groups are loaded before showGroups makes the group list visible.
		loadGroups();
		showGroups();
	}

	@Override
	public void onBackPressed() {
		// A visible member list means the user is one level down, so back returns to the groups
		// instead of closing the screen.
		if (memberList.getVisibility() == View.VISIBLE) {
			showGroups();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// The title-bar back button uses the same two-level back logic.
		onBackPressed();
	}
}
