/*
 * Builds a square 3x3 gesture-lock grid. The constructor sizes the square from the screen and
 * places nine point centres in row-major order. It hands them to a single Drawl child, which does
 * all drawing and checking. setParentView installs the grid, and measure and layout give that
 * child the whole square.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码的九宫格: 按屏幕宽度排出 3x3 的点，由 {@link Drawl} 画线和判断。
 * mode 1 设置新密码、3 重置密码(画两次)，其他模式与 savedPwd 比对。
 */
public class ContentView extends ViewGroup {

    private int size;
    private Drawl drawl;

    public ContentView(Context context, int screenWidth, int screenHeight, int mode, String savedPwd,
                       Drawl.GestureCallBack callBack) {
        super(context);
        // 九宫格是正方形，边长取屏幕宽度，屏幕较扁时不超过高度的 3/5
        size = Math.min(screenWidth, screenHeight * 3 / 5);
        // Each cell is a third of the side, with a point at its cell's centre. For example, side
        // 900 gives cell 300 and the middle point (450, 450). Index 0 is top-left and index 8 is
        // bottom-right.
        int cell = size / 3;
        List<Point> points = new ArrayList<Point>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                points.add(new Point(cell * col + cell / 2, cell * row + cell / 2));
            }
        }
        // The hit radius is a quarter of the cell, so neighbouring circles (centres one cell
        // apart) never overlap.
        drawl = new Drawl(context, points, cell / 4, mode, savedPwd, callBack);
        addView(drawl);
    }

    /**
     * 放入父布局，替换其中已有的九宫格(忘记密码后重新设置时会再建一个)
     */
    public void setParentView(ViewGroup parent) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getChildAt(i) instanceof ContentView) {
                parent.removeViewAt(i);
            }
        }
        parent.addView(this, new LayoutParams(size, size));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        drawl.measure(spec, spec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        drawl.layout(0, 0, size, size);
    }
}
