/*
 * A vertical index strip of A-Z and # that splits its height into 27 equal rows. The touch Y picks
 * a row. The listener fires only when the touched row changes, and that row stays highlighted
 * until the finger lifts.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 联系人右侧的字母索引 A-Z、#: 按住或滑过某个字母时回调该字母。
 */
public class WordMenuView extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnLetterTouchListener listener;
    /**
     * Index of the highlighted letter, or -1 when the strip is not touched.
     */
    private int touched = -1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnLetterTouchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getHeight() / (float) LETTERS.length;
        // Text is 80% of a row, capped at 70% of the width so letters fit a narrow strip.
        paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.7f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touched ? Color.rgb(0x3a, 0x8e, 0xe6) : Color.GRAY);
            // The baseline sits at 0.8 of each row's height.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: on a 540px strip each row is 20px, so y = 105 gives index 5, which is "F".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(0x20000000);
                // Moving within the same letter gives no new callback, and positions outside the
                // strip are ignored.
                if (index != touched && index >= 0 && index < LETTERS.length) {
                    touched = index;
                    if (listener != null) {
                        listener.onLetterSelected(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
            default:
                // Any other action, such as up or cancel, clears the highlight and the background.
                setBackgroundColor(Color.TRANSPARENT);
                touched = -1;
                invalidate();
                break;
        }
        return true;
    }

    public interface OnLetterTouchListener {
        void onLetterSelected(String letter);
    }
}
