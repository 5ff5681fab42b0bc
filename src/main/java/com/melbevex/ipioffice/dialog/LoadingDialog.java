/*
 * Wait dialog built in code: a spinner followed by one line of gray text on a padded white
 * background.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbevex.ipioffice.R;

/**
 * 等待对话框: 转圈和一行提示文字
 */
public class LoadingDialog extends Dialog {

    /**
     * @param cancelable 是否可用返回键取消
     */
    public LoadingDialog(Context context, String message, boolean cancelable) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 20dp to pixels; at density 2 this gives 40px of padding on each side, and the
        // text gets half of it, 20px, as its left gap.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.DKGRAY);
        text.setPadding(padding / 2, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // Controls only back-key cancelling; the touch-outside setting is left at the Dialog
        // default.
        setCancelable(cancelable);
    }
}
