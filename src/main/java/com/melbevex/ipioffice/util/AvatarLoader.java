/*
 * Fills an avatar pair of views: a cached bitmap for contactId shows in imageView and hides
 * nameView; otherwise nameView shows the short form of the name over a background chosen from the
 * phone number.
 */
package com.melbevex.ipioffice.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevex.ipioffice.base.MainApplication;

/**
 * 显示联系人头像：有缓存头像时显示图片，否则在 nameView 显示姓名首字，背景色按号码选取
 */
public class AvatarLoader {

	/**
	 * @param sizeDp 头像尺寸（45 或 60），姓名背景为可缩放的圆形，各尺寸共用
	 */
	public static void loadAvatar(MainApplication app, long contactId, String phone, ImageView imageView,
			TextView nameView, String name, int sizeDp) {
		// The cache is looked up by contactId alone.
		Bitmap bitmap = app.getBitmapFromMemCache(contactId);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			nameView.setVisibility(View.GONE);
		} else {
			nameView.setVisibility(View.VISIBLE);
			nameView.setText(StringUtil.getShortName(name));
			// The same phone always gets the same background, and a null phone gets the first one.
			nameView.setBackgroundResource(AvatarUtil.getAvatarBackground(phone));
		}
	}
}
