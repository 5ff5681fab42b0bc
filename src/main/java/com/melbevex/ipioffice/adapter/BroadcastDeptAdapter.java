/*
 * Shows a department list with checkboxes for choosing broadcast targets. Selection lives in the
 * global GlobalState.selectedContacts map, keyed by department id, and mChecked mirrors the tick
 * of each visible row. Ticking a row records it, walks app.getDeptMap() down to tick every
 * descendant, then walks up to tick each parent whose children are all ticked. Unticking clears
 * the row, its recorded descendants and its recorded ancestors. checkView re-syncs mChecked from
 * the map after the map has changed elsewhere.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.SelectedContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BroadcastDeptAdapter extends BaseAdapter {
	/**
	 * Parallel to list by position; its size has to match the list's, which the constructor and
	 * setList keep.
	 */
	public List<Boolean> mChecked = new ArrayList<Boolean>();
	private List<Department> list;
	private Context context;
	private MainApplication app;
	private int currDeptId;

	public BroadcastDeptAdapter(Context con, List<Department> list,
								MainApplication app) {
		this.context = con;
		this.app = app;
		this.list = list;
		for (int i = 0; i < list.size(); i++) {
			mChecked.add(false);
		}
	}

	/**
	 * Recursively clears the check flag of every descendant that already has an entry; descendants
	 * without an entry are skipped, but the walk still goes into them.
	 */
	private void cancelCheck(long currDeptId) {
		Map<Long, List<Department>> deptmap = app.getDeptMap();
		if (deptmap.containsKey(currDeptId)) {
			List<Department> departments = deptmap.get(currDeptId);
			for (int j = 0; j < departments.size(); j++) {
				if (GlobalState.selectedContacts.containsKey(departments.get(
						j).get_id())) {
					GlobalState.selectedContacts.get(departments.get(j)
							.get_id()).setCheck(false);
				}
				cancelCheck(departments.get(j).get_id());
			}
		}
	}

	/**
	 * Walks up through the parentId of recorded entries and unticks each; it stops at the first
	 * ancestor that has no entry in the map.
	 */
	private void cancelParentChecked(long getParentId) {
		if (GlobalState.selectedContacts.containsKey(getParentId)) {
			GlobalState.selectedContacts.get(getParentId).setCheck(false);
			cancelParentChecked(GlobalState.selectedContacts.get(
					getParentId).parentId);
		}
	}

	/**
	 * Depth-first: for each child of currDeptId it ticks the existing entry or creates a ticked
	 * one, then does the same for that child's children.
	 */
	private void dgForCheck(long currDeptId) {
		Map<Long, List<Department>> deptmap = app.getDeptMap();
		if (deptmap.containsKey(currDeptId)) {
			List<Department> departments = deptmap.get(currDeptId);
			for (int j = 0; j < departments.size(); j++) {
				if (GlobalState.selectedContacts.containsKey(departments.get(
						j).get_id())) {
					GlobalState.selectedContacts.get(departments.get(j)
							.get_id()).setCheck(true);
				} else {
					SelectedContact hc = new SelectedContact();
					hc.selected_dept_id = departments.get(j).get_id();
					hc.parentId = departments.get(j).getParentId();
					hc.selected_dept_name = departments.get(j)
							.getDeptName();
					hc.setCheck(true);
					GlobalState.selectedContacts.put(departments.get(j)
							.get_id(), hc);
				}
				dgForCheck(departments.get(j).get_id());
			}
		}
	}

	/**
	 * Ticks currDeptId only when every child has a checked entry; a department with an empty child
	 * list counts as fully checked. It then repeats for the next parent up and stops after id 1.
	 * E.g. children 5 and 6 both ticked make 2 ticked, and then 2's parent is checked the same
	 * way.
	 */
	private void dgForCheckParent(long currDeptId) {
		Map<Long, List<Department>> deptmap = app.getDeptMap();
		if (deptmap.containsKey(currDeptId)) {
			List<Department> departments = deptmap.get(currDeptId);
			boolean isParent = true;
			for (int j = 0; j < departments.size(); j++) {
				if (!GlobalState.selectedContacts
								.containsKey(departments.get(j).get_id())
						|| !GlobalState.selectedContacts
								.get(departments.get(j).get_id()).isCheck()) {
					isParent = false;
				}
			}
			if (isParent) {
				Department de = (Department) app.getAllDeptMap().get(
						currDeptId);
				if (GlobalState.selectedContacts.containsKey(currDeptId)) {
					GlobalState.selectedContacts.get(currDeptId).setCheck(true);
				} else {
					SelectedContact hc = new SelectedContact();
					hc.selected_dept_id = de.get_id();
					hc.parentId = de.getParentId();
					hc.selected_dept_name = de.getDeptName();
					hc.setCheck(true);
					GlobalState.selectedContacts.put(de.get_id(), hc);
				}
				if (de != null && de.get_id() != 1) {
					dgForCheckParent(de.getParentId());
				}
			}
		}
	}

	/**
	 * Only rows whose department has an entry are updated; all other rows keep their current
	 * mChecked value.
	 */
	public void checkView() {
		for (int i = 0; i < list.size(); i++) {
			if ((GlobalState.selectedContacts.containsKey(list.get(i).get_id()))) {
				if (GlobalState.selectedContacts.get(list.get(i).get_id()).isCheck()) {
					mChecked.set(i, true);
				} else {
					mChecked.set(i, false);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public int getCurrDeptId() {
		return currDeptId;
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final BroadcastDeptHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.choose_person_contact_item, null);
			holder = new BroadcastDeptHolder();
			holder.checkBox = (CheckBox) view.findViewById(R.id.chbSelect);
			holder.icon = (ImageView) view.findViewById(R.id.ivIcon);
			holder.text = (TextView) view.findViewById(R.id.tvText);
			holder.expandIcon = (ImageView) view.findViewById(R.id.ivExEc);
			holder.deptId = (TextView) view.findViewById(R.id.ivDeptId);
			holder.parentId = (TextView) view.findViewById(R.id.dept_parent_id);
			view.setTag(holder);
		} else {
			holder = (BroadcastDeptHolder) view.getTag();
		}
		final Department department = list.get(position);
		// The listener is set on every bind so it captures this row's department and position, not
		// those of the row the view was recycled from.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(((CheckBox) v), department, position);
			}
		});
		holder.checkBox.setChecked(mChecked.get(position));
		holder.deptId.setText(String.valueOf(department.get_id()));
		holder.parentId.setText(String.valueOf(department.getParentId()));
		holder.text.setText(department.getDeptName());

		return view;
	}

	public void setChecked(CheckBox checkbox, Department department,
			int position) {
		// The checkbox has already toggled itself by the time onClick runs, so isChecked() gives
		// the new state.
		if (checkbox.isChecked()) {
			mChecked.set(position, true);
			SelectedContact hc = new SelectedContact();
			hc.selected_dept_id = department.get_id();
			hc.parentId = department.getParentId();
			hc.selected_dept_name = department.getDeptName();
			GlobalState.selectedContacts.put(department.get_id(),
					hc);
			hc.setCheck(true);
			// 添加子孙节点
			dgForCheck(department.get_id());
			// Id 1 gets no upward walk; for any other id, the parent is ticked only if all of its
			// children are now ticked.
			if (department.get_id() != 1)
				dgForCheckParent(department.getParentId());
		} else {
			mChecked.set(position, false);
			// Unticking needs an entry for this department, which the earlier tick of the row
			// created.
			GlobalState.selectedContacts.get(department.get_id())
					.setCheck(false);
			// 取消所有子孙节点
			cancelCheck(department.get_id());
			// Unticking any child unticks every recorded ancestor, since they are no longer fully
			// selected.
			if (department.get_id() != 1)
				cancelParentChecked(department.getParentId());
		}
	}

	public void setCurrDeptId(int currDeptId) {
		this.currDeptId = currDeptId;
	}

	/**
	 * Copies into the existing list and resets every tick to false; checkView restores the ticks
	 * from the map afterwards.
	 */
	public void setList(List<Department> mData) {
		list.clear();
		list.addAll(mData);
		mChecked.clear();
		for (int i = 0; i < list.size(); i++) {
			mChecked.add(false);
		}
	}

	public class BroadcastDeptHolder {
		public CheckBox checkBox;
		public ImageView icon;
		public TextView text;
		public ImageView expandIcon;
		public TextView deptId;
		public TextView parentId;
	}

}
