/*
 * Plain EditText subclass that only forwards the inflation constructor and adds no behaviour.
 */
package com.melbevex.ipioffice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 聊天输入框
 */
public class MyEditText extends EditText {

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
