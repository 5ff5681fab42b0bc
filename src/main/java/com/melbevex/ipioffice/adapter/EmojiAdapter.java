/*
 * Fills an emoji grid from a list of names. Each cell is built in code once and then reused
 * through convertView. The picture comes from MainApplication.emojiList by name, and the name sits
 * in a hidden second child so a click handler can read it.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.base.MainApplication;

import java.util.List;

/**
 * 表情页的格子: LinearLayout，第0个子控件是表情图片，第1个是隐藏的表情名(点击时读取)。
 * 表情名对应的图片在 MainApplication.emojiList 中，"emoji_del.png" 是删除键。
 */
public class EmojiAdapter extends BaseAdapter {

    private Context context;
    private List<String> names;

    public EmojiAdapter(Context context, List<String> names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are always cells built below, so this cast holds.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            // The cell is 40dp high, for example 120 px at density 3. The icon is three quarters
            // of that, 90 px square, by integer math.
            int size = (int) (40 * context.getResources().getDisplayMetrics().density);
            cell = new LinearLayout(context);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(image, new LinearLayout.LayoutParams(size * 3 / 4, size * 3 / 4));
            TextView name = new TextView(context);
            name.setVisibility(View.GONE);
            cell.addView(name);
        }
        String name = names.get(position);
        // A name with no entry in emojiList shows the platform delete icon instead.
        Integer resId = MainApplication.emojiList.get(name);
        ((ImageView) cell.getChildAt(0)).setImageResource(resId != null ? resId : android.R.drawable.ic_input_delete);
        ((TextView) cell.getChildAt(1)).setText(name);
        return cell;
    }
}
