/*
 * Lays out up to nine TextView cells inside a square to form a group avatar. setImagesData grows
 * or shrinks the child list to match the data, lets the AvatarBinder fill each cell, and requests
 * layout. Measurement derives the square side and cell size from the child count. Layout centres
 * the rows vertically and puts any partial row, centred, at the top.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbevex.ipioffice.adapter.AvatarBinder;

import java.util.List;

/**
 * 群组头像: 最多九个成员头像排在一个方块里(1个占满，2-4个两列，5-9个三列)，
 * 每格是一个 TextView，内容由 AvatarBinder 填充。
 */
public class NineGridImageView<T> extends ViewGroup {

    private static final int MAX_COUNT = 9;

    private AvatarBinder<T> adapter;
    private List<T> data;
    /**
     * Gap between cells: one dp, rounded to whole pixels.
     */
    private int gap;

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(getResources().getDisplayMetrics().density);
    }

    public void setAdapter(AvatarBinder<T> adapter) {
        this.adapter = adapter;
    }

    public void setImagesData(List<T> list) {
        data = list;
        // Items past the ninth are ignored, and a null list removes all cells.
        int count = list == null ? 0 : Math.min(list.size(), MAX_COUNT);
        // Existing TextViews are reused; only the surplus is removed or the shortfall added.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            addView(new TextView(getContext()));
        }
        if (adapter != null) {
            for (int i = 0; i < count; i++) {
                adapter.bindView(getContext(), getChildAt(i), list.get(i), i);
            }
        }
        requestLayout();
    }

    private int columns() {
        int count = getChildCount();
        return count <= 1 ? 1 : count <= 4 ? 2 : 3;
    }

    private int cellSize(int side) {
        int columns = columns();
        // Example: side 100, gap 2 and three columns give (100 - 4) / 3 = 32.
        return (side - gap * (columns - 1)) / columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the height is unspecified, the square follows the width.
        int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSize(side), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int side = Math.min(r - l, b - t);
        int columns = columns();
        int cell = cellSize(side);
        // Ceiling division: 5 items in 3 columns give 2 rows.
        int rows = (count + columns - 1) / columns;
        int top = (side - rows * cell - (rows - 1) * gap) / 2;
        // 第一行不满时居中，其余行排满
        int firstRowCount = count - (rows - 1) * columns;
        for (int i = 0; i < count; i++) {
            int row, left;
            if (i < firstRowCount) {
                row = 0;
                left = (side - firstRowCount * cell - (firstRowCount - 1) * gap) / 2 + i * (cell + gap);
            } else {
                row = (i - firstRowCount) / columns + 1;
                left = ((i - firstRowCount) % columns) * (cell + gap);
            }
            int y = top + row * (cell + gap);
            getChildAt(i).layout(left, y, left + cell, y + cell);
        }
    }
}
