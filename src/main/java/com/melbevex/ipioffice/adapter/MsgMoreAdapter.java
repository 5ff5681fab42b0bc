package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.MsgMore;

import java.util.List;

/**
 * Menu entries, each with an icon resource id and a label taken from MsgMore. The caller's list is
 * used as given.
 */
public class MsgMoreAdapter extends BaseAdapter {
    private List<MsgMore> list;
    private Context context;

    public MsgMoreAdapter(Context context, List<MsgMore> list) {
        this.context = context;
        this.list = list;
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
        // The row id is the position.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MsgMoreViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_msg_more, null);
            holder = new MsgMoreViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_picture);
            holder.labelView = (TextView) convertView.findViewById(R.id.tv_text);
            convertView.setTag(holder);
        } else {
            holder = (MsgMoreViewHolder) convertView.getTag();
        }
        final MsgMore msg = list.get(position);
        // Icon and label are set on every bind, so a reused row never keeps the previous entry's
        // content.
        holder.iconView.setImageResource(msg.getImgId());
        holder.labelView.setText(msg.getName());
        return convertView;
    }

    private class MsgMoreViewHolder {
        ImageView iconView;
        TextView labelView;
    }
}
