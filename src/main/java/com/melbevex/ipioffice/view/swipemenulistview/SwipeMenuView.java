/*
 * Builds one centered TextView per menu item. Each is item.width pixels wide and as tall as the
 * row, and their widths sum into menuWidth, which SwipeRow uses to measure, place and clamp the
 * slide.
 */
package com.melbevex.ipioffice.view.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一行左滑后露出的菜单按钮，从左到右依次是菜单的各项
 */
public class SwipeMenuView extends LinearLayout {

    final SwipeMenu menu;
    /**
     * Example: items of 90 and 120 pixels give 210.
     */
    int menuWidth;

    public SwipeMenuView(Context context, SwipeMenu menu) {
        super(context);
        this.menu = menu;
        for (SwipeMenuItem item : menu.items) {
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setText(item.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            title.setTextColor(item.titleColor);
            title.setBackgroundDrawable(item.background);
            addView(title, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            menuWidth += item.width;
        }
    }

    /** 第一个菜单项的文字(消息列表中为"置顶"/"取消置顶") */
    public TextView getTextView() {
        // getView checks getChildCount before calling this; with no items, getChildAt returns
        // null.
        return (TextView) getChildAt(0);
    }
}
