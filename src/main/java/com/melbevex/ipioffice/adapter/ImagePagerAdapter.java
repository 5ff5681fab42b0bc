/*
 * Feeds a pager with prebuilt page views and, when a page is created, fills that page's
 * ZoomImageView with the bitmap for the matching path. The bitmap comes from the shared
 * BitmapCache and is decoded at the given width and height only on a cache miss. views and paths
 * are read by the same position, so they must be index-aligned.
 */
package com.melbevex.ipioffice.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.util.BitmapCache;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.view.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览适配器类
 */
public class ImagePagerAdapter extends PagerAdapter {

    private ArrayList<View> views;

    private List<String> paths;

    private int width;

    private int height;

    public ImagePagerAdapter(ArrayList<View> views, List<String> paths, int width, int height) {
        this.views = views;
        this.paths = paths;
        this.width = width;
        this.height = height;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // The path string is the cache key, so two pages with the same path share one cached
        // bitmap.
        Bitmap bitmap = BitmapCache.getInstance().get(paths.get(position));
        if (bitmap == null) {
            bitmap = AvatarUtil.decodeBitmap(paths.get(position), width, height);
            // A failed decode returns null and is not cached, so the next time this page is
            // created it decodes again; in the meantime null is passed to setImageBitmap.
            if (bitmap != null)
                BitmapCache.getInstance().put(paths.get(position), bitmap);
        }
        ZoomImageView zoomImageView = (ZoomImageView) view.findViewById(R.id.img_picture);
        zoomImageView.setImageBitmap(bitmap);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // The count comes from views alone, so a paths list shorter than views makes
        // paths.get(position) throw for the extra pages.
        return views.size();
    }

}
