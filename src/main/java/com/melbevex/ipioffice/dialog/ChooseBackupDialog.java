/*
 * Dialog for picking backup contacts to restore, whose confirm button only notifies a listener.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.BakContact;

import java.util.List;

/**
 * 选择要转储到手机通讯录的联系人: 列表(R.id.listview_dailog，调用者设置适配器)和确定按钮。
 */
public class ChooseBackupDialog extends Dialog {

    private ChooseBackupListener listener;

    public ChooseBackupDialog(Context context, List<BakContact> contacts) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_backup);
        // The dialog does not close itself; without a listener the click does nothing.
        findViewById(R.id.tv_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    public void setListener(ChooseBackupListener listener) {
        this.listener = listener;
    }

    public interface ChooseBackupListener {
        void onConfirm();
    }
}
