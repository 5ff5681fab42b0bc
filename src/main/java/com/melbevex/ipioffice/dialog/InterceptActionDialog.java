/*
 * Options menu for an intercept record, built on OptionDialog with a null title and one entry per
 * OPTIONS label, each dispatched by position to an InterceptActionListener.
 */
package com.melbevex.ipioffice.dialog;

import android.content.Context;
import android.view.View;

/**
 * 拦截记录长按菜单: 加入白名单、加入黑名单、删除记录。标题(R.id.title)由调用者填写号码。
 */
public class InterceptActionDialog extends OptionDialog {

    private static final String[] OPTIONS = {"加入白名单", "加入黑名单", "删除记录"};

    private InterceptActionListener listener;

    public InterceptActionDialog(Context context) {
        super(context, null);
        for (int i = 0; i < OPTIONS.length; i++) {
            final int index = i;
            addOption(OPTIONS[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    // Dispatch is by position matching OPTIONS; index 2 and any later label go to
                    // onDelete.
                    if (index == 0) {
                        listener.onAddWhite();
                    } else if (index == 1) {
                        listener.onAddBlack();
                    } else {
                        listener.onDelete();
                    }
                }
            });
        }
    }

    public void setActionListener(InterceptActionListener listener) {
        this.listener = listener;
    }

    public interface InterceptActionListener {
        void onAddWhite();

        void onAddBlack();

        void onDelete();
    }
}
