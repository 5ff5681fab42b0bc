/*
 * Pages images sized to the screen pixels from the system display metrics, and hands
 * ImagePagerAdapter a copy of the view list.
 */
package com.melbevex.ipioffice.adapter;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览适配器，图片按屏幕大小解码
 */
public class PicturePagerAdapter extends ImagePagerAdapter {

    public PicturePagerAdapter(List<View> views, List<String> paths) {
        this(views, paths, Resources.getSystem().getDisplayMetrics());
    }

    private PicturePagerAdapter(List<View> views, List<String> paths, DisplayMetrics dm) {
        super(new ArrayList<View>(views), paths, dm.widthPixels, dm.heightPixels);
    }
}
