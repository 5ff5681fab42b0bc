/*
 * Drives a checklist of departments in which each row's box is mirrored in mChecked by position
 * and backed by shared GlobalState maps: selectedContacts holds departments keyed by department id
 * with a parentId link, and selectedMembers holds individual contacts. Checking a row re-evaluates
 * its ancestors, folds checked sub-departments and directly selected members into the department's
 * own selected_size, and reloads the department's contacts from the application's department
 * contact map. Unchecking clears descendants and ancestors. After either change, getSelected
 * collapses the maps into a non-overlapping list, and the length of the id array built from it is
 * broadcast.
 */
package com.melbevex.ipioffice.adapter;

import static com.melbevex.ipioffice.constant.GlobalState.selectedContacts;
import static com.melbevex.ipioffice.constant.GlobalState.selectedGroups;
import static com.melbevex.ipioffice.constant.GlobalState.selectedMembers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseGrpDeptAdapter extends BaseAdapter {

    private Context con;
    private List<Department> list;
    /**
     * One flag per row, index-aligned with list; getView reads it to set each box, so it has to be
     * resized whenever list changes, as the constructor and setList do.
     */
    public List<Boolean> mChecked = new ArrayList<Boolean>();
    private MsgDao dao;
    private int currDeptId;
    private MainApplication app;

    public ChooseGrpDeptAdapter(Context context, List<Department> list, MainApplication app) {
        this.con = context;
        this.app = app;
        this.list = list;
        dao = new MsgDao(con);
        for (int i = 0; i < list.size(); i++) {
            mChecked.add(false);
        }
    }

    @Override
    public int getCount() {

        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getCurrDeptId() {
        return currDeptId;
    }

    public void setCurrDeptId(int currDeptId) {
        this.currDeptId = currDeptId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GrpDeptViewHolder holder;

        if (convertView == null) {
            holder = new GrpDeptViewHolder();
            convertView = LayoutInflater.from(con).inflate(R.layout.choose_person_contact_item, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chbSelect);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.text = (TextView) convertView.findViewById(R.id.tvText);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.ivExEc);
            holder.deptId = (TextView) convertView.findViewById(R.id.ivDeptId);
            holder.deptParentId = (TextView) convertView.findViewById(R.id.dept_parent_id);

            convertView.setTag(holder);
        } else {
            holder = (GrpDeptViewHolder) convertView.getTag();
        }

        final Department department = list.get(position);

        // A new listener is attached on every call because row views are recycled: it must capture
        // this call's position and department, not those of the row the view showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    mChecked.set(position, true);
                    // selectedContacts must already hold an entry for this department id;
                    // otherwise get() returns null and the click throws.
                    selectedContacts.get(department.get_id()).setCheck(true);
                    // A parentId of 1 is treated as having no ancestor to re-evaluate.
                    if (department.getParentId() != 1) {
                        dgForCheck(department.getParentId());
                    }
                    // moveChildDept and moveContact run before the += so that what they subtract
                    // is replaced by this department's total. For example, take selected_size 10,
                    // one checked sub-department of size 4 and 2 checked members: selectedCount changes by
                    // -4, -2 and then +10, a net gain of 4.
                    moveChildDept(department.get_id());
                    moveContact(department.get_id());
                    GlobalState.selectedCount += selectedContacts.get(department.get_id()).selected_size;
                    // After the fold-in, the department's cached contacts are written back into
                    // selectedMembers as checked entries; a department absent from the map adds
                    // none.
                    Map<Long, List<GrpContact>> contactMap = app.getDeptContactMap();
                    if (contactMap.keySet().contains(department.get_id())) {
                        List<GrpContact> contacts = new ArrayList<GrpContact>();
                        contacts.addAll(contactMap.get(department.get_id()));
                        initGrpContactCache(contacts);
                    }
                } else {
                    // Unchecking clears every descendant department, and through cancelCheck their
                    // members in selectedMembers. It then clears the ancestors.
                    mChecked.set(position, false);
                    selectedContacts.get(department.get_id()).setCheck(false);
                    cancelCheck(department.get_id());
                    if (department.getParentId() != 1) {
                        cancelParentChecked(department.get_id());
                    }
                    // selectedCount drops by this department's own selected_size only.
                    GlobalState.selectedCount -= selectedContacts.get(department.get_id()).selected_size;
                }
                // When the result is non-null, the id array is built a second time; a null result
                // is reported as a count of 0 instead of being dereferenced.
                if (null == StringUtil.buildIdArray(getSelected(), dao, MainApplication.contactId)) {
                    sendBroadcast(0);
                } else {
                    sendBroadcast(StringUtil.buildIdArray(getSelected(), dao, MainApplication.contactId).length);
                }

            }
        });
        // setChecked does not fire the OnClickListener, so restoring the saved state here changes
        // no GlobalState data.
        holder.checkBox.setChecked(mChecked.get(position));
        holder.deptId.setText(String.valueOf(department.get_id()));
        holder.deptParentId.setText(String.valueOf(department.getParentId()));
        holder.text.setText(department.getDeptName());

        return convertView;
    }

    /**
     * Rows whose department id is absent from selectedContacts keep their current flag; this does
     * not call notifyDataSetChanged itself.
     */
    public void checkView() {
        for (int i = 0; i < list.size(); i++) {
            if (selectedContacts.containsKey(list.get(i).get_id())) {
                if (selectedContacts.get(list.get(i).get_id()).isCheck()) {
                    mChecked.set(i, true);
                } else {
                    mChecked.set(i, false);
                }
            }
        }
    }

    /**
     * Re-evaluates deptId and then each ancestor in turn: a department present in selectedContacts
     * becomes checked when every entry whose parentId equals it is checked, and one with no such
     * entries passes vacuously. A level that fails is left as it is, but the walk still goes
     * upward, stopping at the first id not in selectedContacts. For example, if parent P has
     * children A (already checked) and B (just checked), P becomes checked and P's parent is tried
     * next.
     */
    private void dgForCheck(final long deptId) {

        boolean flage = true;
        final List<SelectedContact> contacts = new ArrayList<SelectedContact>();
        for (long key : selectedContacts.keySet()) {
            if (selectedContacts.get(key).parentId == deptId) {
                contacts.add(selectedContacts.get(key));
            }
        }
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).isCheck()) {
                continue;
            } else {
                flage = false;
                break;
            }
        }
        if (flage && selectedContacts.containsKey(deptId)) {
            selectedContacts.get(deptId).setCheck(true);
        }

        if (selectedContacts.containsKey(deptId))
            dgForCheck(selectedContacts.get(deptId).parentId);
    }

    /**
     * Called with the clicked department's own id, so it starts on a department that is already
     * unchecked and then unchecks each ancestor reachable through parentId links that is present
     * in selectedContacts.
     */
    private void cancelParentChecked(long parentId) {
        if (selectedContacts.containsKey(parentId)) {
            selectedContacts.get(parentId).setCheck(false);
            cancelParentChecked(selectedContacts.get(parentId).parentId);
        }
    }

    /**
     * Depth-first uncheck of every descendant of deptId. At each recursion level the members of
     * that department are unchecked in selectedMembers.
     */
    private void cancelCheck(final long deptId) {


        // Children are found by scanning every entry for a matching parentId, so each recursion
        // level costs one pass over the whole map.
        Map<Long, SelectedContact> contacts = new HashMap<Long, SelectedContact>();
        for (long key : selectedContacts.keySet()) {
            if (selectedContacts.get(key).parentId == deptId) {
                contacts.put(selectedContacts.get(key).selected_dept_id, selectedContacts.get(key));
            }
        }
        if (!contacts.isEmpty()) {
            for (long key : contacts.keySet()) {
                selectedContacts.get(key).setCheck(false);
                cancelCheck(selectedContacts.get(key).selected_dept_id);
            }
        }
        // Members are unchecked in place rather than removed from selectedMembers.
        for (long memberId : selectedMembers.keySet()) {
            if (selectedMembers.get(memberId).dept_id == deptId && selectedMembers.get(memberId).isCheck()) {
                selectedMembers.get(memberId).setCheck(false);
            }
        }
    }

    /**
     * Builds the list that StringUtil.buildIdArray turns into the broadcast count: checked groups,
     * then checked members not covered by a checked department, then the topmost checked
     * departments.
     */
    @SuppressLint("UseSparseArrays")
    private List<SelectedContact> getSelected() {
        List<SelectedContact> selected = new ArrayList<SelectedContact>();
        for (long key : selectedGroups.keySet()) {
            if (selectedGroups.get(key).isCheck()) {
                selected.add(selectedGroups.get(key));
            }
        }
        for (long key : selectedMembers.keySet()) {
            long dept_id = selectedMembers.get(key).dept_id;
            if (selectedContacts.containsKey(dept_id)) {
                // a member of a checked department is already covered by the department
                if (!selectedContacts.get(dept_id).isCheck() && selectedMembers.get(key).isCheck()) {
                    selected.add(selectedMembers.get(key));
                }
                continue;
            }
            // A member whose department is absent from selectedContacts is counted on its own
            // check flag alone.
            if (selectedMembers.get(key).isCheck()) {
                selected.add(selectedMembers.get(key));
            }
        }
        Map<Long, SelectedContact> checkedDepts = new HashMap<Long, SelectedContact>();
        for (long key : selectedContacts.keySet()) {
            if (selectedContacts.get(key).isCheck()) {
                checkedDepts.put(key, selectedContacts.get(key));
            }
        }
        // drop checked departments whose parent department is checked too
        List<Long> childIds = new ArrayList<Long>();
        // For example, checked departments 5 (parent 1), 8 (parent 5) and 9 (parent 8) put 8 and 9
        // into childIds, leaving only 5. Removal waits until the nested scan ends so that
        // checkedDepts is not changed while its key set is being iterated.
        for (long key : checkedDepts.keySet()) {
            for (long parentKey : checkedDepts.keySet()) {
                if (checkedDepts.get(key).parentId == parentKey) {
                    childIds.add(checkedDepts.get(key).selected_dept_id);
                }
            }
        }
        for (int i = 0; i < childIds.size(); i++) {
            checkedDepts.remove(childIds.get(i));
        }
        for (long key : checkedDepts.keySet()) {
            selected.add(checkedDepts.get(key));
        }
        return selected;
    }

    /**
     * Removes checked descendants of deptId from selectedContacts and subtracts each one's
     * selected_size from GlobalState.selectedCount. Unchecked descendants stay in the map, but their own
     * descendants are still visited.
     */
    private void moveChildDept(final long deptId) {

        Map<Long, SelectedContact> contacts = new HashMap<Long, SelectedContact>();
        for (long key : selectedContacts.keySet()) {
            if (selectedContacts.get(key).parentId == deptId) {
                contacts.put(selectedContacts.get(key).selected_dept_id, selectedContacts.get(key));
            }
        }
        if (!contacts.isEmpty()) {
            List<Long> transeIds = new ArrayList<Long>();
            for (long key : contacts.keySet()) {
                if (selectedContacts.get(key).isCheck()) {
                    GlobalState.selectedCount -= contacts.get(key).selected_size;
                    transeIds.add(contacts.get(key).selected_dept_id);
                }
                moveChildDept(selectedContacts.get(key).selected_dept_id);
            }


            // Removal waits until the loop ends because each recursive call and the next isCheck
            // test read the child back from selectedContacts; removing it earlier would make those
            // lookups return null.
            for (int i = 0; i < transeIds.size(); i++) {
                selectedContacts.remove(transeIds.get(i));
            }
        }
    }

    /**
     * Only members whose dept_id is exactly deptId are removed, not members of sub-departments.
     * selectedCount drops by one per removed member.
     */
    private void moveContact(final long deptId) {
        if (!selectedMembers.isEmpty()) {

            // Ids are gathered first and removed after the scan, so the key set is not changed
            // while it is being iterated. Each removal uses selected_contact_id, which
            // initGrpContactCache sets equal to the map key.
            List<Long> transeIds = new ArrayList<Long>();
            for (long key : selectedMembers.keySet()) {
                if (selectedMembers.get(key).isCheck()) {
                    if (selectedMembers.get(key).dept_id == deptId) {
                        GlobalState.selectedCount--;
                        transeIds.add(selectedMembers.get(key).selected_contact_id);
                    }
                }
            }
            if (transeIds.size() > 0) {
                for (int i = 0; i < transeIds.size(); i++) {
                    selectedMembers.remove(transeIds.get(i));
                }
            }
        }
    }


    /**
     * Each click announces the new total with this action and an int extra named count.
     */
    private void sendBroadcast(int count) {
        Intent intent = new Intent();
        intent.setAction("com.melbevex.ipioffice.action_count_selected");
        intent.putExtra("count", count);
        con.sendBroadcast(intent);
    }


    /**
     * Refills, in place, the list object that was given to the constructor and resets every flag
     * to false. It does not call notifyDataSetChanged, so a redraw needs a separate notification.
     */
    public void setList(List<Department> groupList) {
        list.clear();
        list.addAll(groupList);
        mChecked.clear();
        for (int i = 0; i < groupList.size(); i++) {
            mChecked.add(false);
        }
    }


    /**
     * Caches a row's child views, stored as the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    public class GrpDeptViewHolder {
        public TextView deptId;
        public TextView deptParentId;
        public TextView text;
        public ImageView icon;
        public ImageView expandIcon;
        public CheckBox checkBox;
    }

    /**
     * Each cached contact whose phone is not 无权限 becomes a checked SelectedContact in
     * selectedMembers, keyed by contact id, which overwrites any existing entry. The photo is read from the memory cache only when
     * photoFlag is nonzero. The department name is set only when it is not empty.
     */
    private void initGrpContactCache(List<GrpContact> list) {
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                SelectedContact contact = new SelectedContact();
                if (!"无权限".equals(list.get(i).getPhone())) {
                    contact.selected_contact_id = list.get(i).get_id();
                    if (list.get(i).getPhotoFlag() != 0) {
                        contact.selected_head = app.getBitmapFromMemCache(list.get(i).get_id());
                    }
                    contact.setSelected_contact_name(list.get(i).getName());
                    contact.selected_phone = list.get(i).getPhone();
                    contact.selected_position = list.get(i).getPosition();
                    contact.dept_id = list.get(i).getDept_id();
                    if (StringUtil.isNotEmpty(list.get(i).getDeptName())) {
                        contact.setSelected_dept_name(list.get(i).getDeptName());
                    }
                    contact.setCheck(true);
                    selectedMembers.put(list.get(i).get_id(), contact);
                }
            }
        }
    }
}
