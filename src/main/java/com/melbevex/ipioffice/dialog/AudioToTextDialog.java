/*
 * Shows recognized speech text in the shared confirm layout, with the cancel button and divider
 * hidden and the confirm button relabelled as close.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melbevex.ipioffice.R;

/**
 * 语音转文字结果: 显示识别出的文字，点关闭回调 onDismiss (由调用者关闭)。
 */
public class AudioToTextDialog extends Dialog {

    private AudioToTextDismissListener listener;

    public AudioToTextDialog(Context context, String text) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        TextView message = (TextView) findViewById(R.id.tv_dialog_message);
        message.setText(text);
        // Hiding cancel and its divider leaves a single button.
        findViewById(R.id.tv_dialog_cancel).setVisibility(View.GONE);
        findViewById(R.id.v_dialog_divider).setVisibility(View.GONE);
        TextView close = (TextView) findViewById(R.id.tv_dialog_confirm);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the dialog stays open until the caller dismisses it; with
                // none, it closes itself.
                if (listener != null) {
                    listener.onDismiss();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setDismissListener(AudioToTextDismissListener listener) {
        this.listener = listener;
    }

    public interface AudioToTextDismissListener {
        void onDismiss();
    }
}
