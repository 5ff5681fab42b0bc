/*
 * Shows a chat's pictures as a full-screen swipeable pager added to the caller's container, with
 * every page built up front in createView, one per Chat. Tapping a picture or its background
 * removes the whole pager, and onPageSelected resets the zoom of each page that comes into view.
 * For some chats a page offers a "view original" text. Tapping it swaps in a progress text and a
 * cancel button and passes the chat and the page to the OnArtworkCheckListener. Progress then
 * arrives through updateProgress and resetProgress, which find the page by its file's sourceId in
 * viewsBySource, so createView must run before either of them.
 */
package com.melbevex.ipioffice.backup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.ChatPicturePagerAdapter;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.ZoomImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对话图片分页视图
 */
public class ChatPicturePagerView implements View.OnClickListener {

    /**
     * Used to inflate every page. parentView is set only when createView runs, and it is the
     * container the pager is later removed from.
     */
    private Context context;
    private ViewGroup parentView;

    private ChatPicturePagerAdapter pagerAdapter;

    private View pagerView;
    /**
     * These four are reassigned for each page in createChatView, so after createView they point at
     * the last page's views. Per-page updates look their views up through the page itself.
     */
    private ImageView cancelButton;
    private TextView checkMasterText, progressText;
    private RelativeLayout progressLayout;
    private int startPosition;
    private List<Chat> chats;

    ///////////////原图查看监听//////////////////////////

    private OnArtworkCheckListener listener;

    /**
     * Maps a file's sourceId to its page. It is filled while pages are built, and only for type 12
     * chats whose downState is 0, 1 or 2, so progress calls for any other sourceId do nothing. A
     * later page with the same sourceId replaces the earlier entry.
     */
    private Map<Long, View> viewsBySource = new HashMap<Long, View>();

    public ChatPicturePagerView(Context context, int startPosition, List<Chat> chats) {
        this.context = context;
        this.startPosition = startPosition;
        this.chats = chats;
    }

    public View createView(ViewGroup parent) {
        this.parentView = parent;
        pagerView = LayoutInflater.from(context).inflate(R.layout.picture_view_pager, parent, false);
        ViewPager viewPager = (ViewPager) pagerView.findViewById(R.id.vp_img_picture);
        // All pages are inflated here in chat order, so index i of views matches chats.get(i) for
        // both the adapter and the page listener.
        final List<View> views = new ArrayList<View>();
        for (int i = 0; i < chats.size(); i++) {
            views.add(createChatView(i));
        }
        pagerAdapter = new ChatPicturePagerAdapter(views, chats);
        viewPager.setAdapter(pagerAdapter);
        // startPosition goes straight to the pager, so it must be an index into chats.
        viewPager.setCurrentItem(startPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Returns the newly shown page to its unzoomed state, so a picture zoomed on an
                // earlier visit does not stay zoomed.
                ZoomImageView pictureView = (ZoomImageView) views.get(position).findViewById(R.id.img_picture);
                pictureView.reset();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        parent.addView(pagerView);
        return pagerView;
    }

    private View createChatView(final int position) {
        final Chat chat = chats.get(position);
        // Inflated with no parent; the adapter is what places the page in the pager.
        final View view = LayoutInflater.from(context).inflate(R.layout.view_full_screen_img_for_chat, null, false);
        final ZoomImageView zoomImageView = (ZoomImageView) view.findViewById(R.id.img_picture);
        zoomImageView.setOnClickListener(this);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.full_screen_img_layout);
        layout.setOnClickListener(this);

        checkMasterText = (TextView) view.findViewById(R.id.tv_check_artwork_master);
        // Each page gets its own listener that captures that page's chat and view, so the
        // visibility changes and the callback apply to the tapped page only.
        checkMasterText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                view.findViewById(R.id.tv_check_artwork_master).setVisibility(View.GONE);
                view.findViewById(R.id.iv_cancel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_progress).setVisibility(View.VISIBLE);

                if (listener != null) {
                    // Without a listener the page still shows progress and cancel; only the cancel
                    // button or resetProgress brings the text back.
                    listener.onCheckArtwork(chat, view);
                }

            }
        });


        progressLayout = (RelativeLayout) view.findViewById(R.id.rl_progress);
        progressText = (TextView) view.findViewById(R.id.tv_progress);
        cancelButton = (ImageView) view.findViewById(R.id.iv_cancel);
        cancelButton.setOnClickListener(this);
        // Stores the page on its own cancel button so the shared onClick can tell which page to
        // restore.
        cancelButton.setTag(R.id.iv_cancel, view);

        // Types other than 2 and 12 leave the progress area as the layout inflates it.
        if (chat.getType() == 2) {
            progressLayout.setVisibility(View.GONE);
        } else if (chat.getType() == 12) {

            // Progress controls are set only when isCome is 0, or when isCome is 1 and uploadState
            // is 0. Otherwise the layout defaults stay.
            if ((chat.getIsCome() == 0) || (chat.getIsCome() == 1 && chat.getFile().uploadState == 0)) {

                // downState 0 and 2 show the same view-original text. State 1 shows progress and
                // cancel. State 3 hides the area and leaves the page out of viewsBySource.
                FileSendInfo fileSendInfo = chat.getFile();

                // 按原图下载状态显示进度区域
                if (fileSendInfo.downState == 0) {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkMasterText.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    viewsBySource.put(fileSendInfo.sourceId, view);
                } else if (fileSendInfo.downState == 1) {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkMasterText.setVisibility(View.GONE);
                    progressText.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    viewsBySource.put(fileSendInfo.sourceId, view);
                } else if (fileSendInfo.downState == 2) {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkMasterText.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    viewsBySource.put(fileSendInfo.sourceId, view);
                } else if (fileSendInfo.downState == 3) {
                    progressLayout.setVisibility(View.GONE);
                }

                checkMasterText.setText("查看原图 (" + StringUtil.formatFileSize(chat.getFile().fileLength) + ")");

                // The percentage is computed in long arithmetic before the cast. For example,
                // position 512 of fileLength 2048 gives 51200 / 2048 = 25, shown as "25%".
                // fileLength must be above zero.
                int progress = (int) (chat.getFile().position * 100L / chat.getFile().fileLength);

                progressText.setText(progress + "%");
            }
        }
        return view;
    }

    /**
     * 重置进度条
     */
    public void resetProgress(long sourceId) {
        // Pages that are not in viewsBySource are skipped silently.
        View chatView = this.viewsBySource.get(sourceId);
        if (chatView != null) {
            chatView.findViewById(R.id.tv_check_artwork_master).setVisibility(View.VISIBLE);
            chatView.findViewById(R.id.tv_progress).setVisibility(View.GONE);
            chatView.findViewById(R.id.iv_cancel).setVisibility(View.GONE);
        }
    }

    /**
     * 更新进度条
     */
    public void updateProgress(long sourceId, int progress) {
        View chatView = this.viewsBySource.get(sourceId);
        if (chatView != null) {
            // Values up to 99 only change the text. Exactly 100 hides the whole progress area and
            // calls pagerAdapter.refresh(), which needs createView to have run. Values above 100
            // are ignored.
            if (progress <= 99) {
                TextView progressView = (TextView) chatView.findViewById(R.id.tv_progress);
                progressView.setText(progress + "%");
            } else if (progress == 100) {
                chatView.findViewById(R.id.rl_progress).setVisibility(View.GONE);
                pagerAdapter.refresh();
            }
        }
    }

    public void setListener(OnArtworkCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View arg0) {
        // Clicks come from the picture, the page background and the cancel button of every page,
        // and the view id tells them apart.
        switch (arg0.getId()) {
            case R.id.full_screen_img_layout:
            case R.id.img_picture:
                // Removes the whole pager, not just this page, which closes the viewer.
                parentView.removeView(pagerView);
                break;
            case R.id.iv_cancel:
                // Restores the button on the tapped page and does not notify the listener.
                View cancelPage = (View) arg0.getTag(R.id.iv_cancel);
                cancelPage.findViewById(R.id.tv_check_artwork_master).setVisibility(View.VISIBLE);
                cancelPage.findViewById(R.id.iv_cancel).setVisibility(View.GONE);
                cancelPage.findViewById(R.id.tv_progress).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called when a page's view-original text is tapped, after that page has already switched to
     * progress and cancel.
     */
    public interface OnArtworkCheckListener {
        void onCheckArtwork(Chat chat, View chatView);
    }
}
