/*
 * Message dialog with confirm and cancel buttons whose texts are supplied by the caller. Both
 * buttons route through one onClick, which forwards to a ConfirmListener.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melbevex.ipioffice.R;

/**
 * 确认对话框: 一段提示和确定、取消两个按钮，按钮只回调，由调用者关闭对话框。
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private ConfirmListener listener;

    public ConfirmDialog(Context context, String message, String okText, String cancelText) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        TextView ok = (TextView) findViewById(R.id.tv_dialog_confirm);
        ok.setText(okText);
        // Both buttons share this click handler, and onClick tells them apart by view id.
        ok.setOnClickListener(this);
        TextView cancel = (TextView) findViewById(R.id.tv_dialog_cancel);
        cancel.setText(cancelText);
        cancel.setOnClickListener(this);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks do nothing, and the dialog never closes itself.
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.tv_dialog_confirm) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
