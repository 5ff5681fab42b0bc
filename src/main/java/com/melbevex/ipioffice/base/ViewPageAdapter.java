/*
 * Binds a fixed list of Views to a ViewPager. Each page's key object is the View itself: it is
 * added to the container when instantiated, removed when destroyed, and matched by identity.
 */
package com.melbevex.ipioffice.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 作用是将View集合绑定到ViewPager上
 */
public class ViewPageAdapter extends PagerAdapter {
    private List<View> views;

    public ViewPageAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * 在指定位置实例化视图
     * 
     * @param	position	需要实例化的视图的索引位置
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inserted at child index 0. A View can have only one parent, so the views in the list
        // must not already be attached elsewhere.
        container.addView(views.get(position), 0);
        return views.get(position);
    }

    /**
     * 在指定位置销毁视图，此方法在API的相应位置被调用
     * 
     * @param position 视图的位置
     * @param object 视图
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * 视图集合重建后调用 notifyDataSetChanged 时，所有页都重新实例化
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * 判断View是否来自Object，此方法在API的相应位置被调用
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the same View it added.
        return view == object;
    }

    /**
     * 返回视图的数量
     */
    @Override
    public int getCount() {
        // The count follows the list, so after changing the list, call notifyDataSetChanged to
        // keep the pager in step.
        return views.size();
    }

}
