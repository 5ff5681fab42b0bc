/*
 * Plain holder of one button's look, read directly by SwipeMenuView; fields left unset keep their
 * Java defaults, so a width of 0 gives a zero-width button.
 */
package com.melbevex.ipioffice.view.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单的一项: 背景、宽度(px)和标题
 */
public class SwipeMenuItem {

    Drawable background;
    /**
     * Pixels; SwipeMenuView adds the widths of all items to get the menu's total width.
     */
    int width;
    String title;
    int titleSize;
    int titleColor;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** 字号，单位 sp */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
