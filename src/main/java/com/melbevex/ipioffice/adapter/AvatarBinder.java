package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.view.View;

/**
 * 九宫格头像的适配器: 为 NineGridImageView 的每一格(TextView)填充内容
 */
public abstract class AvatarBinder<T> {

    /**
     * @param view     格子，是一个 TextView
     * @param item     该格的数据
     * @param position 格子序号，从0开始
     */
    public abstract void bindView(Context context, View view, T item, int position);
}
