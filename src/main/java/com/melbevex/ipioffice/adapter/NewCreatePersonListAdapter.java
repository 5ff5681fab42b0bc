/*
 * Supplies plain-text rows for a pick list. Each row is a TextView built in code once and reused
 * through convertView.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 选择对话框(ListPickDialog)中的一行文字，如电话号码、分组名、信息类型
 */
public class NewCreatePersonListAdapter extends BaseAdapter {

    private Context context;
    private List<String> list;

    public NewCreatePersonListAdapter(Context context, List<String> list) {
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
        // Recycled views are always TextViews built below, so this cast holds.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            float density = context.getResources().getDisplayMetrics().density;
            textView = new TextView(context);
            // Rows are 48dp high with 20dp padding at each side, for example 144 px high and 60 px
            // padding at density 3.
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (48 * density)));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding((int) (20 * density), 0, (int) (20 * density), 0);
            textView.setTextSize(16);
            textView.setTextColor(0xFF333333);
        }
        textView.setText(list.get(position));
        return textView;
    }
}
