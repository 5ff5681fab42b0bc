/*
 * Draws the scan overlay: it dims everything outside a centred square, then paints green corner
 * marks and a laser line that steps down each frame, and yellow dots for candidate points added by
 * the decoder. onDraw schedules its own redraw of the square every 30 ms, which keeps the
 * animation running.
 */
package com.melbevex.ipioffice.qrcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫码取景框: 遮暗框外区域，画出四角、移动的扫描线和解码时发现的可能定位点。
 */
public final class ViewfinderView extends View {

    /**
     * The 30 ms delay gives about 33 redraws per second.
     */
    private static final long ANIMATION_DELAY = 30L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    /**
     * Guarded by this, because the decoder thread adds points while the UI thread draws them.
     */
    private List<ResultPoint> possiblePoints = new ArrayList<ResultPoint>();
    private int laserY;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 解码线程回调，加入一个可能的定位点(坐标相对于取景框) */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (this) {
            possiblePoints.add(point);
            // Keeps the 20 most recent points; the oldest is dropped first.
            if (possiblePoints.size() > 20) {
                possiblePoints.remove(0);
            }
        }
        // postInvalidate can be called from the decoder thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // 取景框为居中的正方形，边长为宽度的 5/8
        int side = width * 5 / 8;
        // For a 1080-pixel-wide view, side = 675 and the square runs from x = 202 to x = 877,
        // centred vertically the same way.
        frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Corner marks are a tenth of the side long, and at least 4 pixels thick. For side 675,
        // corner = 67 and thick = max(4, 8) = 8.
        int corner = side / 10, thick = Math.max(4, side / 80);
        paint.setColor(Color.GREEN);
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);

        // laserY starts at 0, which is above the square, so the first frame places the line at the
        // top. Each frame then moves it down side/60 + 1 pixels (12 for side 675), and it jumps
        // back to the top once it passes bottom - thick.
        laserY = laserY < frame.top || laserY > frame.bottom - thick ? frame.top : laserY + side / 60 + 1;
        // The line is thick/2 + 1 pixels high and uses the green still set on the paint.
        canvas.drawRect(frame.left + thick, laserY, frame.right - thick, laserY + thick / 2 + 1, paint);

        paint.setColor(Color.YELLOW);
        synchronized (this) {
            for (ResultPoint point : possiblePoints) {
                // Point coordinates are relative to the square, so the square's top-left corner is
                // added.
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6, paint);
            }
        }
        // Only the square is invalidated; the dimmed border is redrawn only when the whole view is
        // invalidated.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
