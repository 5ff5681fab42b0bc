package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.InterceptedSMS;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.List;

/**
 * Adapter over a caller-owned list of intercepted messages. It keeps the reference, so later
 * changes to that list show only after notifyDataSetChanged.
 */
public class InterceptedSMSAdapter extends BaseAdapter {
    private List<InterceptedSMS> list;
    private Context context;

    public InterceptedSMSAdapter(List<InterceptedSMS> list, Context context) {
        super();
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
        // The row id is the position, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SmsViewHolder holder = null;
        if (convertView == null) {
            holder = new SmsViewHolder();
            convertView = View.inflate(context, R.layout.item_intercepted_sms, null);
            holder.nameNumberView = (TextView) convertView.findViewById(R.id.tv_sms_name_number);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_sms_content);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_sms_intercepted_time);

            convertView.setTag(holder); // 保存对象
        } else {
            holder = (SmsViewHolder) convertView.getTag();
        }
        InterceptedSMS msg = list.get(position);
        // With an empty name only the number shows. Otherwise name and number are joined by two
        // spaces, e.g. "Ann  5550100".
        holder.nameNumberView.setText((StringUtil.isEmpty(msg.getName()) ? "" : msg.getName() + "  ") + msg.getPhoneNumber());
        holder.contentView.setText(msg.getContent());
        holder.timeView.setText(msg.getTime());
        return convertView;
    }

    class SmsViewHolder {
        private TextView nameNumberView;
        private TextView contentView;
        private TextView timeView;
    }
}
