/*
 * Builds menu rows in code as centered TextViews. Each shows the item text and, when an icon array
 * is given, an icon to its left.
 */
package com.melbevex.ipioffice.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 群组管理菜单的选项: 文字，有图标时显示在左边
 */
public class GroupManagerDialogAdapter extends BaseAdapter {

    private Activity activity;
    private String[] items;
    private int[] icons;

    public GroupManagerDialogAdapter(Activity activity, String[] items, int[] icons) {
        this.activity = activity;
        this.items = items;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            float density = activity.getResources().getDisplayMetrics().density;
            textView = new TextView(activity);
            // The row is 48dp high, for example 96 px at density 2. An 8dp gap separates the icon
            // from the text.
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (48 * density)));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(16);
            textView.setTextColor(0xFF333333);
            textView.setCompoundDrawablePadding((int) (8 * density));
        }
        textView.setText(items[position]);
        // A null icons array means no icon. Otherwise icons must have an entry for every item
        // position, or the lookup goes out of bounds.
        textView.setCompoundDrawablesWithIntrinsicBounds(icons == null ? 0 : icons[position], 0, 0, 0);
        return textView;
    }
}
