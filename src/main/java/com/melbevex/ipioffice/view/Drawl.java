/*
 * Draws the nine lock points and the line the finger traces, then turns a finished trace into a
 * password string checked according to mode. Touch events add each newly hit point to selected, in
 * order. On release, checkPattern builds the string from 1-based indices and reports one
 * GestureCallBack outcome. A posted runnable then clears the trace. In modes 1 and 3, firstPwd
 * carries the first trace across two gestures; other modes compare with savedPwd.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的画线层: 画出九个点和手指连过的线，松手时按模式判断密码。
 * 密码是所连点的序号(1-9)依次拼成的字符串，如 "1235"。
 */
public class Drawl extends View {

    /** 少于这个点数的手势不接受 */
    private static final int MIN_POINTS = 4;

    private List<Point> points;
    /**
     * Hit radius in pixels; also the radius of each drawn circle.
     */
    private int radius;
    /** 1 设置新密码、3 重置密码: 要画两次且一致; 其他模式与保存的密码比对 */
    private int mode;
    private String savedPwd;
    private GestureCallBack callBack;
    /** 设置模式下第一次画出的密码，等第二次确认 */
    private String firstPwd;
    /**
     * Indices of the joined points in the order they were joined, with no duplicates.
     */
    private List<Integer> selected = new ArrayList<Integer>();
    private float moveX, moveY;
    /**
     * True between down and up; only then is the line from the last point to the finger drawn.
     */
    private boolean drawing;
    /**
     * Set by any rejected trace; turns the trace red until it is cleared.
     */
    private boolean error;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept as one instance so that a new touch can cancel a pending clear with removeCallbacks.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public Drawl(Context context, List<Point> points, int radius, int mode, String savedPwd, GestureCallBack callBack) {
        super(context);
        this.points = points;
        this.radius = radius;
        this.mode = mode;
        this.savedPwd = savedPwd;
        this.callBack = callBack;
    }

    private void clearPattern() {
        selected.clear();
        error = false;
        invalidate();
    }

    /** 返回 (x, y) 所在的点的下标，不在任何点上时返回 -1 */
    private int hitPoint(float x, float y) {
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            float dx = x - p.x, dy = y - p.y;
            // Compares squared distances, so no square root is needed; the first point within the
            // radius wins.
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        moveX = event.getX();
        moveY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels the delayed clear from a previous error so it cannot wipe the new trace.
                removeCallbacks(clearRunnable);
                clearPattern();
                drawing = true;
                // fall through: 按下的位置也可能就在一个点上
            case MotionEvent.ACTION_MOVE:
                int index = hitPoint(moveX, moveY);
                // A point already in the trace is skipped, so crossing it again adds nothing.
                if (index >= 0 && !selected.contains(index)) {
                    selected.add(index);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                // A tap or drag that hit no point produces no callback.
                if (!selected.isEmpty()) {
                    checkPattern();
                }
                break;
        }
        invalidate();
        return true;
    }

    private void checkPattern() {
        StringBuilder sb = new StringBuilder();
        for (int i : selected) {
            // Indices are 0-8, so each adds one digit 1-9. Top-left, top-middle, top-right, then
            // centre gives "1235".
            sb.append(i + 1);
        }
        String pwd = sb.toString();
        // Length is checked first in every mode, so a short trace never sets firstPwd.
        if (selected.size() < MIN_POINTS) {
            error = true;
            callBack.onGestureTooShort();
        } else if (mode == 1 || mode == 3) {
            // The first valid trace in setup mode is only stored. Later traces are compared with
            // it, and after a mismatch firstPwd is kept, so the next attempt is compared with the
            // same first trace.
            if (firstPwd == null) {
                firstPwd = pwd;
                callBack.onConfirmAgain();
            } else if (firstPwd.equals(pwd)) {
                callBack.onGestureSuccess(pwd);
            } else {
                error = true;
                callBack.onConfirmMismatch();
            }
        } else if (pwd.equals(savedPwd)) {
            callBack.onGestureSuccess(pwd);
        } else {
            error = true;
            callBack.onGestureError();
        }
        // 错误的手势红色显示一秒后清除，其余立即清除
        postDelayed(clearRunnable, error ? 1000 : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Unselected circles are light grey. Selected circles and lines are blue, or red after a
        // rejected trace.
        int color = error ? Color.RED : Color.rgb(0x3a, 0x8e, 0xe6);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            boolean on = selected.contains(i);
            paint.setColor(on ? color : Color.LTGRAY);
            canvas.drawCircle(p.x, p.y, radius, paint);
            if (on) {
                // Switches to fill for the inner dot, then back to stroke so the next outline is
                // drawn as a ring.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p.x, p.y, radius / 3f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
        paint.setColor(color);
        paint.setStrokeWidth(radius / 6f);
        // Joins consecutive selected points, so n points give n-1 segments.
        for (int i = 1; i < selected.size(); i++) {
            Point a = points.get(selected.get(i - 1));
            Point b = points.get(selected.get(i));
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        }
        if (drawing && !selected.isEmpty()) {
            Point last = points.get(selected.get(selected.size() - 1));
            canvas.drawLine(last.x, last.y, moveX, moveY, paint);
        }
    }

    /**
     * 手势结果回调
     */
    public interface GestureCallBack {
        /** 设置模式两次一致，或验证模式与保存的密码一致 */
        void onGestureSuccess(String pwd);

        /** 设置模式第二次与第一次不一致 */
        void onConfirmMismatch();

        /** 设置模式第一次画完，请再次确认 */
        void onConfirmAgain();

        /** 少于4个点 */
        void onGestureTooShort();

        /** 验证模式密码错误 */
        void onGestureError();
    }
}
