/*
 * An ImageView whose zooming and panning are handed to a PhotoViewAttacher created in the
 * constructor.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbevex.ipioffice.view.photoview.PhotoViewAttacher;

/**
 * 可缩放的图片: 双指缩放、双击放大，单击触发点击监听。
 */
public class ZoomImageView extends ImageView {

    private PhotoViewAttacher attacher;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor can call setImageDrawable before attacher is assigned, hence
        // the null check.
        if (attacher != null) {
            attacher.update();
        }
    }

    /** 还原为适应控件的大小 */
    public void reset() {
        // update clears the user zoom and fits the image to the view again.
        attacher.update();
    }
}
