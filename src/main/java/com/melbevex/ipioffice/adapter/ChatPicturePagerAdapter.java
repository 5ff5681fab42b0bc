/*
 * Pages full-screen chat images, pairing each page view with the chat at the same index. When the
 * pager instantiates a page, its bitmap is decoded at screen size. refresh decodes every attached
 * page again, so a new path shows up.
 */
package com.melbevex.ipioffice.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.view.ZoomImageView;

import java.util.List;

/**
 * 聊天图片全屏浏览适配器。普通图片(类型2)的路径是消息内容，原图消息(类型12)的路径是文件路径，
 * 原图下载完成后路径换成原图，refresh 重新加载正在显示的页。
 */
public class ChatPicturePagerAdapter extends PagerAdapter {

    private List<View> views;
    private List<Chat> chats;

    public ChatPicturePagerAdapter(List<View> views, List<Chat> chats) {
        this.views = views;
        this.chats = chats;
    }

    private void showPicture(int position) {
        Chat chat = chats.get(position);
        // Type 2 keeps the path in the message content; every other type reads filePath from its
        // file.
        String path = chat.getType() == 2 ? chat.getContent() : chat.getFile().filePath;
        DisplayMetrics dm = views.get(position).getResources().getDisplayMetrics();
        // Decoding is limited to the screen width and height taken from the page's own resources.
        Bitmap bitmap = AvatarUtil.decodeBitmap(path, dm.widthPixels, dm.heightPixels);
        ((ZoomImageView) views.get(position).findViewById(R.id.img_picture)).setImageBitmap(bitmap);
    }

    /** 原图下载完成后重新加载已显示的页 */
    public void refresh() {
        for (int i = 0; i < views.size(); i++) {
            // Only a page with a parent is attached; a detached page is decoded again the next
            // time it is instantiated.
            if (views.get(i).getParent() != null) {
                showPicture(i);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        showPicture(position);
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.size();
    }
}
