/*
 * Plays a stored video full-screen over a parent view group. createView builds a black FrameLayout
 * with a centered VideoView, adds it over the parent and starts playback at once. One shared close
 * action stops playback, removes the overlay and notifies the listener. The end of playback and a
 * tap anywhere on the overlay both run it.
 */
package com.melbevex.ipioffice.backup;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.melbevex.ipioffice.util.StorageUtil;

import java.io.File;

/**
 * 全屏播放聊天中的小视频: 盖在聊天界面上，播完或点一下关闭，关闭后通知聊天界面恢复视频项。
 */
public class AudioPopup {

    private String fileName;
    private Context context;
    private PlayListener listener;

    /**
     * @param fileName 视频文件名，文件在视频目录下
     */
    public AudioPopup(String fileName, Context context) {
        this.fileName = fileName;
        this.context = context;
    }

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    /**
     * 加到 parent 上并开始播放
     *
     * @param duration 视频时长(秒)
     */
    public View createView(final ViewGroup parent, int duration) {
        final FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        final VideoView videoView = new VideoView(context);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The path is the storage directory joined with fileName, so fileName must be a bare file
        // name, not a path.
        videoView.setVideoPath(StorageUtil.getFileDir(context) + File.separator + fileName);
        // Completion and tap share this action, so both ways out do the same cleanup. Removing the
        // layout from parent is what hides the player.
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                videoView.stopPlayback();
                parent.removeView(layout);
                // The listener is optional and is read when the overlay closes, not when it is
                // created, so it can be set at any time before that.
                if (listener != null) {
                    listener.resetVideoViews();
                }
            }
        };
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                close.run();
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close.run();
            }
        });
        parent.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Playback starts only after the overlay is attached to parent.
        videoView.start();
        return layout;
    }

    public interface PlayListener {
        /** 全屏播放结束，恢复列表中视频项的播放按钮和预览图 */
        void resetVideoViews();
    }
}
