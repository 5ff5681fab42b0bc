/*
 * Dialog whose whole content is a white ListView showing the caller's adapter; it closes on a
 * touch outside.
 */
package com.melbevex.ipioffice.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.ListView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.NewCreatePersonListAdapter;

import java.util.List;

/**
 * 列表选择对话框: 一个列表(R.id.listview)，调用者自己设置点击监听。
 */
public class ListPickDialog extends Dialog {

    public ListPickDialog(Context context, List<String> items, NewCreatePersonListAdapter adapter) {
        super(context, R.style.DelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = new ListView(context);
        // The fixed id lets callers fetch the list with findViewById(R.id.listview) and attach
        // their own item listener.
        listView.setId(R.id.listview);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        setContentView(listView);
        setCanceledOnTouchOutside(true);
    }
}
