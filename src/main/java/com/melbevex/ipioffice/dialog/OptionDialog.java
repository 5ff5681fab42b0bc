/*
 * Builds a titled list dialog whose rows are appended by addOption in call order; subclasses add
 * their rows in their constructors, and each row closes the dialog before running its own
 * listener.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;

/**
 * 选项对话框的公共部分: 标题(R.id.title)下面一列选项，点选项后对话框关闭并回调。
 */
class OptionDialog extends Dialog {

    OptionDialog(Context context, String title) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_options);
        ((TextView) findViewById(R.id.title)).setText(title);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Appends a 1-pixel divider and then a 48dp row with 20dp side padding, converted with the
     * screen density: at density 2.0 that is a 96-pixel row and 40-pixel padding. listener must be
     * non-null, since the row calls it without a check.
     */
    void addOption(String text, final View.OnClickListener listener) {
        float density = getContext().getResources().getDisplayMetrics().density;
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_dialog_options);
        View divider = new View(getContext());
        divider.setBackgroundColor(0xFFDDDDDD);
        layout.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        TextView option = new TextView(getContext());
        option.setText(text);
        option.setTextSize(16);
        option.setTextColor(0xFF333333);
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setPadding((int) (20 * density), 0, (int) (20 * density), 0);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal is requested first, so the caller's listener runs after the dialog has
                // been told to close.
                dismiss();
                listener.onClick(v);
            }
        });
        layout.addView(option, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density));
    }
}
