/*
 * Shows intercepted incoming calls, one row each with the caller's name and number and the
 * interception time. The list belongs to the caller, who must call notifyDataSetChanged after
 * changing it.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.InterceptedPhone;

import java.util.List;

/**
 * 被拦截的来电: 姓名号码和拦截时间。列表由调用者持有，变化后调用 notifyDataSetChanged。
 */
public class InterceptedPhoneAdapter extends BaseAdapter {
    private List<InterceptedPhone> list;
    private Context context;

    public InterceptedPhoneAdapter(List<InterceptedPhone> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneViewHolder holder;
        if (convertView == null) {
            holder = new PhoneViewHolder();
            // Inflated without a parent, so inflate does not apply the root layout params from the
            // XML.
            convertView = View.inflate(context, R.layout.item_intercepted_phone, null);
            holder.nameNumberView = (TextView) convertView.findViewById(R.id.tv_phone_name_number);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_phone_intercepted_time);
            convertView.setTag(holder);
        } else {
            holder = (PhoneViewHolder) convertView.getTag();
        }
        InterceptedPhone phone = list.get(position);
        String name = phone.getName();
        // Name and number are joined with two spaces; a null or empty name shows the number alone.
        // For example, "A" and 12345 give "A  12345".
        holder.nameNumberView.setText((name == null || name.length() == 0 ? "" : name + "  ") + phone.getPhoneNumber());
        // The time text is shown exactly as the model returns it.
        holder.timeView.setText(phone.getTime());
        return convertView;
    }

    class PhoneViewHolder {
        private TextView nameNumberView;
        private TextView timeView;
    }
}
