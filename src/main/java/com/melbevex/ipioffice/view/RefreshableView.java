/*
 * Wraps a list in a vertical LinearLayout with a text header hidden above it by a negative top
 * margin equal to its height. onInterceptTouchEvent claims a downward drag once it passes the
 * touch slop while the list is at its top. onTouchEvent then moves the header by half the finger
 * distance and switches between the pull and release states. Releasing past the header height runs
 * onRefresh on a new thread. The header stays open until finishRefreshing posts back to the UI
 * thread.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新: 包住一个列表，列表在顶部时往下拉出提示头，拉够距离松手即刷新。
 * onRefresh 在后台线程执行，刷新完后调用 finishRefreshing (任意线程) 收起提示头。
 */
public class RefreshableView extends LinearLayout {

    private static final int STATUS_PULL = 0, STATUS_RELEASE = 1, STATUS_REFRESHING = 2, STATUS_IDLE = 3;

    private TextView header;
    private int headerHeight;
    /**
     * status drives the header text and blocks new pulls while a refresh is running.
     */
    private int status = STATUS_IDLE;
    private float downY;
    /**
     * True once this view has claimed the current gesture; reset on down and on release.
     */
    private boolean pulling;
    private int touchSlop;
    private OnRefreshListener refreshListener;
    private OnTouchEventListener touchListener;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(Color.GRAY);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        lp.topMargin = -headerHeight;
        // Index 0 puts the header above any children declared in the layout.
        addView(header, 0, lp);
    }

    /**
     * @param id 布局中本控件的 id (区分不同页面的刷新控件)
     */
    public void setOnRefreshListener(OnRefreshListener listener, int id) {
        refreshListener = listener;
    }

    public void setOnTouchListener(OnTouchEventListener listener) {
        touchListener = listener;
    }

    public void finishRefreshing() {
        // Posting moves the state change onto the UI thread, so the refresh thread may call this.
        post(new Runnable() {
            @Override
            public void run() {
                status = STATUS_IDLE;
                setHeaderOffset(0);
            }
        });
    }

    private void setHeaderOffset(int pulled) {
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        // A pulled value of 0 hides the header fully; a value equal to headerHeight shows it
        // fully.
        lp.topMargin = pulled - headerHeight;
        header.setLayoutParams(lp);
    }

    /** 列表(第一个非提示头的子控件)是否已在最顶部 */
    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                AbsListView list = (AbsListView) child;
                // An empty list counts as at the top. Otherwise the first row must be position 0
                // and not scrolled above the top padding. Only the first AbsListView child is
                // checked, and with none the content counts as at the top.
                return list.getChildCount() == 0
                        || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // The listener sees every event before normal dispatch, including events the children
            // consume.
            touchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshListener == null || status == STATUS_REFRESHING) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Screen Y, compared with later raw Y values to measure the drag.
                downY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement counts, so upward drags, or drags while the list is
                // scrolled, stay with the list.
                if (ev.getRawY() - downY > touchSlop && contentAtTop()) {
                    pulling = true;
                }
                break;
        }
        // Returning true sends the rest of the gesture to this view's onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // 阻尼: 提示头只移动手指距离的一半
                int pulled = Math.max(0, (int) ((ev.getRawY() - downY) / 2));
                status = pulled >= headerHeight ? STATUS_RELEASE : STATUS_PULL;
                header.setText(status == STATUS_RELEASE ? "释放立即刷新" : "下拉可以刷新");
                setHeaderOffset(pulled);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (status == STATUS_RELEASE) {
                    status = STATUS_REFRESHING;
                    header.setText("正在刷新…");
                    // Holds the header fully open while refreshing.
                    setHeaderOffset(headerHeight);
                    // onRefresh runs off the UI thread, so it must not touch views directly;
                    // finishRefreshing is the way back.
                    new Thread() {
                        @Override
                        public void run() {
                            refreshListener.onRefresh();
                        }
                    }.start();
                } else {
                    status = STATUS_IDLE;
                    setHeaderOffset(0);
                }
                break;
        }
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnTouchEventListener {
        void onTouch(MotionEvent event);
    }
}
