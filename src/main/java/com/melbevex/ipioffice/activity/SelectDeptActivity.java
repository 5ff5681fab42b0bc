/*
 * Lets the user drill through the department tree, tick departments, and send the ids of
 * qualifying contacts in them to BroadcastActivity. initData builds one root department from the
 * enterprise name in the "config" preferences and registers it, unchecked, in
 * GlobalState.selectedContacts. The adapter then lists children fetched from DeptDao. deptStack
 * records each level opened, so back navigation climbs one level at a time and closes the screen
 * only from the root list. getSelectedIds combines the tick state in GlobalState with the contacts
 * in application.getDeptContactMap() to build the id array.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.BroadcastDeptAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import statusbar.StatusBarUtil;

public class SelectDeptActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private MainApplication application;
	private Context context = this;
	private TextView titleView;
	private DeptDao deptDao;
	private List<Department> rootDepts;
	/**
	 * Path of departments opened by tapping, root-most first; the last element is the department
	 * whose children are listed, and an empty stack means the root list is shown.
	 */
	private List<Department> deptStack;
	private BroadcastDeptAdapter deptAdapter;
	/**
	 * Synthetic top node with id 1; it is the only item in the initial list and is rebuilt into
	 * the list when back navigation returns to the top.
	 */
	private Department rootDept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_dept);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		// initData must run first because initViews attaches deptAdapter, which initData creates.
		initData();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		// The selection maps are static, so they are emptied and selectedCount reset to 0 here; a later
		// screen reads empty state, not this screen's picks.
		clearSelection();
	}

	private void initData() {
		application = (MainApplication) getApplication();
		deptDao = new DeptDao(context);
		rootDepts = new ArrayList<Department>();
		deptStack = new ArrayList<Department>();
		// SelectEntActivity writes entName and shortEntName to this same "config" file after
		// login. The short name wins, and an empty short name falls back to the full name, which
		// may itself be empty.
		SharedPreferences configPrefs = getSharedPreferences("config", MODE_PRIVATE);
		rootDept = new Department();
		rootDept.set_id(1);
		String deptName = configPrefs.getString("shortEntName", "");
		if (StringUtil.isEmpty(deptName)) {
			deptName = configPrefs.getString("entName", "");
		}
		rootDept.setDeptName(deptName);
		rootDepts.add(rootDept);
		// The adapter starts with only the root; tapping it loads the first real level through
		// onItemClick.
		deptAdapter = new BroadcastDeptAdapter(context, rootDepts, application);
		// Registers the root entry before any tap, so a later tick on the root finds its entry
		// already in the map.
		addRootSelection();
	}

	/**
	 * Used by goBack to redisplay a parent level; when the DAO returns null or no children, the
	 * list keeps its current rows rather than going blank.
	 */
	private void loadDepts(long deptNum) {
		List<Department> depts = deptDao.getChildDepts(deptNum);
		if (depts != null && !depts.isEmpty()) {
			deptAdapter.setList(depts);
			deptAdapter.checkView();
			deptAdapter.notifyDataSetChanged();
		}
	}

	private void initViews() {
		ImageView backImg = (ImageView) findViewById(R.id.img_activity_left);
		backImg.setImageResource(R.drawable.back_selector);
		backImg.setOnClickListener(this);
		RelativeLayout leftContent = (RelativeLayout) findViewById(R.id.rl_left);
		leftContent.setOnClickListener(this);
		RelativeLayout rightContent = (RelativeLayout) findViewById(R.id.rl_right);
		rightContent.setOnClickListener(this);
		TextView rightTextView = (TextView) findViewById(R.id.tv_activity_right);
		rightTextView.setText(getString(R.string.ok));
		rightTextView.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.tv_activity_title);
		titleView.setText("选择部门");
		ListView deptListView = (ListView) findViewById(R.id.lv_dept);
		deptListView.setAdapter(deptAdapter);
		deptListView.setOnItemClickListener(this);
	}

	/**
	 * Returns contact ids as strings for BroadcastActivity's "ids" extra; the result may be empty
	 * even when departments are ticked.
	 */
	private String[] getSelectedIds() {
		Map<Long, SelectedContact> selectedDepts = new HashMap<Long, SelectedContact>(); // 选中的部门
		for (Long key : GlobalState.selectedContacts.keySet()) {
			// Entries whose isCheck() is false are skipped, including the root entry added by
			// addRootSelection until it is ticked.
			if (GlobalState.selectedContacts.get(key).isCheck()) {
				selectedDepts.put(key, GlobalState.selectedContacts.get(key));
			}
		}
		Map<Long, List<GrpContact>> allSelectedContacts = application.getDeptContactMap();
		List<Long> idList = new ArrayList<Long>();
		for (Long selectedDeptId : selectedDepts.keySet()) {
			// A ticked department with no entry in the application's contact map contributes
			// nothing.
			if (!allSelectedContacts.keySet().contains(selectedDeptId)) {
				continue;
			}
			List<GrpContact> deptContacts = new ArrayList<GrpContact>();
			deptContacts.addAll(allSelectedContacts.get(selectedDeptId));
			for (int i = 0; i < deptContacts.size(); i++) {
				// Only contacts whose getOpenAccount() is 10 are collected; for example, a ticked
				// department holding three contacts, one of them with 10, adds one id.
				if (deptContacts.get(i).getOpenAccount() == 10) {
					idList.add(deptContacts.get(i).get_id());
				}
			}
		}
		// Each Long becomes its decimal string, so 42L becomes "42"; array order follows HashMap
		// iteration and then the contact order within each department.
		String[] ids = new String[idList.size()];
		for (int i = 0; i < idList.size(); i++) {
			ids[i] = idList.get(i) + "";
		}
		return ids;
	}

	private void addRootSelection() {
		SelectedContact contact = new SelectedContact();
		contact.selected_dept_id = rootDept.get_id();
		contact.parentId = rootDept.getParentId();
		contact.setSelected_dept_name(rootDept.getDeptName());
		contact.setCheck(false);
		GlobalState.selectedContacts.put(contact.selected_dept_id, contact);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the startActivityForResult call in onClick; when
		// BroadcastActivity returns 200, this picker closes as well.
		if (requestCode == 1 && resultCode == 200) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			goBack();
			break;
		case R.id.tv_activity_right:
		case R.id.rl_right:
			String[] ids = getSelectedIds();
			// The toast appears whenever no id qualified, which also covers ticked departments
			// whose contacts all fail the filter.
			if (ids.length == 0) {
				Toast.makeText(context, "请选择部门", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("ids", ids);
			intent.setClass(context, BroadcastActivity.class);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through goBack so it pops one level at a time; every key returns false
		// without reaching super.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			goBack();
			return false;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Department currentDept = (Department) deptAdapter.getItem(position);
		// A department with children opens as a new level and becomes the title. A leaf instead
		// flips the checkbox in the tapped row and hands the new state to the adapter.
		List<Department> depts = deptDao.getChildDepts(currentDept.get_id());
		if (depts != null && !depts.isEmpty()) {
			deptStack.add(currentDept);
			deptAdapter.setList(depts);
			deptAdapter.checkView();
			deptAdapter.notifyDataSetChanged();
			titleView.setText(currentDept.getDeptName());
		} else {
			CheckBox chbSelect = (CheckBox) view.findViewById(R.id.chbSelect);
			chbSelect.setChecked(!chbSelect.isChecked());
			deptAdapter.setChecked(chbSelect, currentDept, position);
		}
	}

	private void goBack() {
		// With stack [A, B], the title becomes A's name, B is popped, and A's children are
		// reloaded. With [A], the list returns to the root alone. With an empty stack, the screen
		// finishes.
		if (deptStack.size() > 1) {
			int deptIndex = deptStack.size() - 2;
			titleView.setText(deptStack.get(deptIndex).getDeptName());
			deptStack.remove(deptStack.size() - 1);
			loadDepts(deptStack.get(deptIndex).get_id());
		} else if (deptStack.size() == 1) {
			deptStack.remove(deptStack.size() - 1);
			List<Department> depts = new ArrayList<Department>();
			depts.add(rootDept);
			// Restores the same title that initViews sets.
			titleView.setText("选择部门");
			deptAdapter.setList(depts);
			deptAdapter.checkView();
			deptAdapter.notifyDataSetChanged();
		} else {
			finish();
		}
	}

	/**
	 * 清除已选条件
	 */
	private void clearSelection() {
		GlobalState.selectedContacts.clear();
		GlobalState.selectedGroups.clear();
		GlobalState.selectedMembers.clear();
		GlobalState.selectedCount = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
	}

}
