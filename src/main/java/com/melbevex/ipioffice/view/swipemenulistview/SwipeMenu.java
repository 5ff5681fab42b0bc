/*
 * Holds one row's menu items in the order they are added; SwipeMenuView turns each one into a
 * button, from left to right.
 */
package com.melbevex.ipioffice.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，包含若干菜单项
 */
public class SwipeMenu {

    List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
