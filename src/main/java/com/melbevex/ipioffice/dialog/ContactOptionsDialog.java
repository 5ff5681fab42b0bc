/*
 * Options menu for a personal contact, built on OptionDialog with one entry per OPTIONS label,
 * each mapped by position to an OptionListener callback.
 */
package com.melbevex.ipioffice.dialog;

import android.content.Context;
import android.view.View;

/**
 * 个人联系人长按菜单: 移动到分组、编辑、删除、移出分组
 */
public class ContactOptionsDialog extends OptionDialog {

    private static final String[] OPTIONS = {"移动到分组", "编辑联系人", "删除联系人", "移出分组"};

    private OptionListener listener;

    public ContactOptionsDialog(Context context) {
        super(context, "联系人操作");
        for (int i = 0; i < OPTIONS.length; i++) {
            // Final copy of the loop index so each anonymous handler keeps its own position.
            final int index = i;
            addOption(OPTIONS[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    // Dispatch is by position, so the case order must match the OPTIONS order;
                    // index 3 and any label added later fall through to onRemove.
                    switch (index) {
                        case 0:
                            listener.onMove();
                            break;
                        case 1:
                            listener.onEdit();
                            break;
                        case 2:
                            listener.onDelete();
                            break;
                        default:
                            listener.onRemove();
                            break;
                    }
                }
            });
        }
    }

    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    public interface OptionListener {
        void onMove();

        void onEdit();

        void onDelete();

        void onRemove();
    }
}
