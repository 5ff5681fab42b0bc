/*
 * Adds zoom and pan to an ImageView by switching it to matrix scaling and drawing through
 * baseMatrix followed by suppMatrix. update fits the drawable into the view with baseMatrix and
 * clears suppMatrix. The scale and gesture detectors fed by onTouch change only suppMatrix, and
 * each change goes through apply. apply corrects the translation and sets the combined matrix on
 * the view. Size changes in layout run update again, and cleanup detaches the listeners.
 */
package com.melbevex.ipioffice.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给 ImageView 加上缩放: 双指缩放、双击放大/还原、放大后拖动，单击转为控件的点击。
 * 图片先按 fitCenter 放入控件，用户的缩放和平移叠加在其上。
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final float MAX_SCALE = 4f, DOUBLE_TAP_SCALE = 2.5f;

    private ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * User zoom and pan on top of the fitted image; its x scale is the zoom level that getScale
     * reads.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array reused by getScale.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale();
                // 缩放范围 1 到 MAX_SCALE
                factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Panning applies only while zoomed in and not during a pinch.
                if (scaleDetector.isInProgress() || getScale() <= 1f) {
                    return false;
                }
                RectF rect = displayRect();
                // 到了左右边缘还往外拖时交给父控件(ViewPager 翻页)
                boolean atEdge = (dx < 0 && rect.left >= 0) || (dx > 0 && rect.right <= imageView.getWidth());
                ViewParent parent = imageView.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(!atEdge);
                }
                // Negated because scroll distances point opposite to the finger movement.
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 resets to the fitted view; otherwise the image zooms to 2.5
                // around the tap point.
                if (getScale() > 1f) {
                    suppMatrix.reset();
                } else {
                    suppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps are passed on as a normal click on the image view.
                imageView.performClick();
                return true;
            }
        });
        update();
    }

    /** 用户缩放倍数(1 为适应控件) */
    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF displayRect() {
        Drawable d = imageView.getDrawable();
        // Mapping the intrinsic bounds through the base and user matrices gives where the image
        // sits in the view.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** 限制平移: 比控件小的方向居中，比控件大的方向不露出空白，然后画出来 */
    private void apply() {
        if (imageView == null || imageView.getDrawable() == null) {
            return;
        }
        RectF rect = displayRect();
        int w = imageView.getWidth(), h = imageView.getHeight();
        // Example: in a view 1000 wide, an image shown 600 wide at left 100 gets dx = 200 - 100 =
        // 100, which centres it. A 1500-wide image at left 50 gets dx = -50, so no gap shows on
        // the left.
        float dx = rect.width() <= w ? (w - rect.width()) / 2 - rect.left
                : rect.left > 0 ? -rect.left : rect.right < w ? w - rect.right : 0;
        float dy = rect.height() <= h ? (h - rect.height()) / 2 - rect.top
                : rect.top > 0 ? -rect.top : rect.bottom < h ? h - rect.bottom : 0;
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    /** 图片或控件大小变化后重新适应控件，并清除用户缩放 */
    public void update() {
        if (imageView == null) {
            return;
        }
        Drawable d = imageView.getDrawable();
        // Both matrices are reset, so with no drawable or no size the image is drawn with the
        // identity matrix.
        suppMatrix.reset();
        baseMatrix.reset();
        // Fitting needs a positive intrinsic size and a laid-out width; otherwise it waits for a
        // later update, such as one from onLayoutChange.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && imageView.getWidth() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // At the start of a touch, a zoomed image stops the parent from intercepting; at scale
            // 1 the parent may take the gesture.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        // Both detectors see every event; the scroll handler checks isInProgress to ignore panning
        // during a pinch.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only size changes refit the image; a move without a resize keeps the current zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    public void cleanup() {
        if (imageView != null) {
            imageView.setOnTouchListener(null);
            imageView.removeOnLayoutChangeListener(this);
            // With imageView cleared, later apply and update calls return without doing anything.
            imageView = null;
        }
    }
}
