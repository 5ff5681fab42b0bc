/*
 * Lists departments with their name and member count. Each row is inflated once, and its two text
 * views are cached in a holder kept in the view's tag.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.Department;

import java.util.List;

/**
 * 通讯录的部门列表: 部门名和人数
 */
public class GroupDeptAdapter extends BaseAdapter {

    private Context context;
    private List<Department> list;

    /**
     * @param type 列表类型(调用者都传 2: 通讯录浏览)
     */
    public GroupDeptAdapter(Context context, List<Department> list, int type) {
        this.context = context;
        this.list = list;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated with a new holder; a recycled row gets its holder back from the
        // tag, which avoids another findViewById.
        DeptViewHolder holder;
        if (convertView == null) {
            holder = new DeptViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_dept, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_dept_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.tv_dept_size);
            convertView.setTag(holder);
        } else {
            holder = (DeptViewHolder) convertView.getTag();
        }
        Department department = list.get(position);
        holder.nameView.setText(department.getDeptName());
        // The count is followed by the person suffix; for example, size 12 shows "12人".
        holder.sizeView.setText(department.getSize() + "人");
        return convertView;
    }

    class DeptViewHolder {
        TextView nameView;
        TextView sizeView;
    }
}
