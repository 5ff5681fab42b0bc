/*
 * Draws a vertical wheel of strings, five rows high, with the selected item on the centre line.
 * Dragging adds to a pixel offset in onTouchEvent. When the offset passes half a row, the
 * selection steps to the neighbour and the offset is rebased. onDraw renders the rows around the
 * selection shifted by that offset. Releasing snaps the offset to zero and reports the selected
 * text. wrap maps any index into the list, either cyclically or as -1 past the ends.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖向滚轮选择器: 上下拖动选择，松手时停在最近的一项并回调 onSelect。
 * 循环模式下首尾相接(如 "00" 往前是 "23")。
 */
public class DatePickerView extends View {

    /** 可见的行数，选中项在正中 */
    private static final int VISIBLE_ITEMS = 5;

    private List<String> data = new ArrayList<String>();
    /**
     * Index into data of the item drawn on the centre line.
     */
    private int selected;
    private boolean isLoop = true;
    private boolean canScroll = true;
    /** 拖动中选中项偏离中线的距离，向下为正 */
    private float offset;
    private float lastY;
    private OnSelectListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> list) {
        data = list;
        selected = 0;
        offset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
            offset = 0;
            invalidate();
        }
    }

    /**
     * Unknown text gives index -1, which the index overload ignores, so the selection stays
     * unchanged.
     */
    public void setSelected(String text) {
        setSelected(data.indexOf(text));
    }

    public void setIsLoop(boolean loop) {
        isLoop = loop;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Row height comes from the laid-out height, so it is 0 before layout.
     */
    private float itemHeight() {
        return getHeight() / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40dp per row, i.e. 200dp for five rows, unless the parent's spec decides the
        // height.
        int rowHeight = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(rowHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    /** 下标 index 在列表中的实际项；非循环模式越界时返回 -1 */
    private int wrap(int index) {
        int n = data.size();
        if (isLoop) {
            // The double modulo keeps negative indices in range: with 24 items, -1 maps to 23 and
            // 24 maps to 0.
            return ((index % n) + n) % n;
        }
        return index >= 0 && index < n ? index : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With fewer than two items nothing can move, so the event is not consumed.
        if (!canScroll || data.size() < 2) {
            return false;
        }
        float h = itemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // 超过半行就换到相邻的一项，非循环模式到头后不再移动
                while (offset > h / 2) {
                    // Example with a 40px row: a 25px downward drag exceeds 20, so the selection
                    // moves to the previous item and the offset becomes -15, leaving it 15px above
                    // centre. At a non-looping end the offset is capped at half a row.
                    if (wrap(selected - 1) < 0) {
                        offset = Math.min(offset, h / 2);
                        break;
                    }
                    selected = wrap(selected - 1);
                    offset -= h;
                }
                while (offset < -h / 2) {
                    if (wrap(selected + 1) < 0) {
                        offset = Math.max(offset, -h / 2);
                        break;
                    }
                    selected = wrap(selected + 1);
                    offset += h;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the current item without animation. The listener is called even when
                // the selection did not change.
                offset = 0;
                if (listener != null) {
                    listener.onSelect(data.get(selected));
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) {
            return;
        }
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        // Draws one row beyond each visible edge (i from -3 to 3), so items sliding in during a
        // drag are already painted.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = wrap(selected + i);
            if (index < 0) {
                continue;
            }
            float y = centerY + i * h + offset;
            // 离中线越远字越小越淡
            float scale = Math.max(0f, 1f - Math.abs(y - centerY) / (h * half));
            paint.setTextSize(h * (0.35f + 0.25f * scale));
            paint.setColor(Color.argb((int) (80 + 175 * scale), 0x33, 0x33, 0x33));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs vertically on y.
            canvas.drawText(data.get(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    public interface OnSelectListener {
        void onSelect(String text);
    }
}
