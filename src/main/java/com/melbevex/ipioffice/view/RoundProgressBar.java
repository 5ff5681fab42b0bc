/*
 * Draws a circular progress ring with the percentage in the middle. setProgress clamps the value
 * to 0-100, stores it in a volatile field and calls postInvalidate, so a background thread can
 * call it. onDraw reads the value and draws a grey track, a blue arc and the text.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条(0-100)，中间显示百分比。setProgress 可在任意线程调用。
 */
public class RoundProgressBar extends View {

    private volatile int progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        // The radius leaves a margin of one stroke width, so the thick ring stays inside the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - stroke;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.argb(0x80, 0xcc, 0xcc, 0xcc));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.rgb(0x3a, 0x8e, 0xe6));
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // Starts at -90 degrees (the top) and sweeps clockwise; a progress of 25 gives a 90-degree
        // arc.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(progress + "%", cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }
}
