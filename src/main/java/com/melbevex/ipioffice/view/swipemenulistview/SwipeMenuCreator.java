/*
 * Callback whose create fills a fresh SwipeMenu for each newly built row.
 */
package com.melbevex.ipioffice.view.swipemenulistview;

/**
 * 为每一行创建侧滑菜单
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
