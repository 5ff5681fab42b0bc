/*
 * Shows update notes in the confirm layout with its title made visible, an update button and a
 * second button whose text depends on mustUpdate. Both buttons route to onClick, which only
 * forwards to the listener and never dismisses, so the caller decides when the dialog closes.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melbevex.ipioffice.R;

/**
 * 版本更新对话框: 版本说明和更新、取消按钮(强制更新时取消为退出)。按钮只回调，由调用者关闭。
 */
public class UpgradeDialog extends Dialog implements View.OnClickListener {

    private UpgradeDialogListener listener;

    /**
     * @param lineCount 说明的行数，文字区域按它定高(超出时滚动)
     */
    public UpgradeDialog(Context context, String text, boolean mustUpdate, int lineCount) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        TextView title = (TextView) findViewById(R.id.tv_dialog_title);
        title.setText(mustUpdate ? "发现新版本(必须更新)" : "发现新版本");
        title.setVisibility(View.VISIBLE);
        TextView message = (TextView) findViewById(R.id.tv_dialog_message);
        message.setGravity(Gravity.LEFT);
        message.setLines(lineCount);
        message.setText(text);
        TextView ok = (TextView) findViewById(R.id.tv_dialog_confirm);
        ok.setText("立即更新");
        ok.setOnClickListener(this);
        TextView cancel = (TextView) findViewById(R.id.tv_dialog_cancel);
        cancel.setText(mustUpdate ? "退出" : "以后再说");
        cancel.setOnClickListener(this);
    }

    public void setListener(UpgradeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps are ignored and the dialog stays open.
        if (listener == null) {
            return;
        }
        // Only the confirm view is checked; every other view that reaches here, which is just the
        // cancel button, calls onCancel.
        if (v.getId() == R.id.tv_dialog_confirm) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }

    public interface UpgradeDialogListener {
        void onConfirm();

        void onCancel();
    }
}
