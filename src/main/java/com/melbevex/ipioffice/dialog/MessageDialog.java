/*
 * Shows a one-button message using the shared confirm layout with its cancel button and divider
 * hidden. The listener is read when a click or dismissal happens, so it may be set after
 * construction. Confirming calls onConfirm and then, through dismiss, onDismiss; any other
 * dismissal calls only onDismiss.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melbevex.ipioffice.R;

/**
 * 提示对话框: 一段文字和一个确定按钮。点确定回调 onConfirm 并关闭，
 * 对话框关闭(确定、返回键或点外面)时回调 onDismiss。
 */
public class MessageDialog extends Dialog {

    private MessageListener listener;

    public MessageDialog(Context context, String message) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        // Hiding both leaves the confirm button as the only action.
        findViewById(R.id.tv_dialog_cancel).setVisibility(View.GONE);
        findViewById(R.id.v_dialog_divider).setVisibility(View.GONE);
        findViewById(R.id.tv_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                // Dismiss comes after onConfirm, so the dismiss listener below always fires
                // second.
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * 两个方法都有空的默认实现，调用者只实现需要的一个
     */
    public interface MessageListener {
        default void onConfirm() {
        }

        default void onDismiss() {
        }
    }
}
