/*
 * Shows a list of picture paths as a full-screen swipeable pager added to the given container,
 * opening at startPosition. Every page is inflated up front. Tapping a picture or its background
 * removes the pager, and each newly shown page has its zoom reset.
 */
package com.melbevex.ipioffice.backup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.PicturePagerAdapter;
import com.melbevex.ipioffice.view.ZoomImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片分页Viewpager视图
 */
public class PicturePagerView {
    private Context context;
    private int startPosition;
    private List<String> picturePaths;

    private ViewPager viewPager;
    private View pagerView;


    /**
     * Reassigned for each page, so after createView it refers to the last page's picture view.
     */
    private ZoomImageView pictureView;

    public PicturePagerView(Context context, List<String> picturePaths, int startPosition) {
        this.context = context;
        this.startPosition = startPosition;
        this.picturePaths = picturePaths;
    }

    public View createView(final ViewGroup parent) {
        pagerView = LayoutInflater.from(context).inflate(R.layout.picture_view_pager, parent, false);

        viewPager = (ViewPager) pagerView.findViewById(R.id.vp_img_picture);

        final List<View> views = new ArrayList<View>();

        for (int i = 0; i < picturePaths.size(); i++) {
            // Pages are built in path order, so index i of views matches picturePaths.get(i) for
            // the adapter and the page listener.
            views.add(createPictureView(i, parent));
        }

        PicturePagerAdapter adapter = new PicturePagerAdapter(views, picturePaths);
        viewPager.setAdapter(adapter);
        // startPosition must be an index into picturePaths.
        viewPager.setCurrentItem(startPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Resets the zoom of the page just shown, so it always opens unzoomed.
                ZoomImageView pictureView = (ZoomImageView) views.get(position).findViewById(R.id.img_picture);
                pictureView.reset();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        parent.addView(pagerView);
        return pagerView;
    }

    private View createPictureView(int position, final ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_full_screen_img, null, false);
        pictureView = (ZoomImageView) view.findViewById(R.id.img_picture);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.full_screen_img_layout);
        pictureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Removes the whole pager from the container, not just this page.
                parent.removeView(pagerView);
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                parent.removeView(pagerView);
            }
        });
        return view;
    }

}
