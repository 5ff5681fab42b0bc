/*
 * Records a short video over a parent view. createView stacks a camera preview, a tip line, a
 * press-and-hold record button and a cancel button in a black overlay. The surface callbacks open
 * the camera when the surface appears and release the recorder and camera when it is destroyed.
 * Pressing the button hands the unlocked camera to a MediaRecorder; releasing the button, a
 * cancelled touch or the timeout stops recording. A clip under one second is deleted. A longer
 * clip gets a JPEG preview in the same directory, the overlay is removed and the listener receives
 * the file and its rounded length in seconds.
 */
package com.melbevex.ipioffice.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 小视频录制: 盖在聊天界面上显示相机预览，按住按钮录制，松开结束(最长10秒)，
 * 录好的视频存到视频目录，预览图 preview_文件名.jpg 存到缓存目录，然后交给聊天界面发送。
 */
public class MediaPickerPopup implements SurfaceHolder.Callback {

    /**
     * The time limit in seconds, enforced by the timeout runnable and shown in the tip text.
     */
    private static final int MAX_SECONDS = 10;

    private Context context;
    private DismissListener listener;
    private ViewGroup parent;
    private View popupView;
    private TextView tipView;
    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private File videoFile;
    private long startTime;
    /**
     * The Handler binds to the thread that constructs the popup, so the timeout runs there and may
     * touch the views.
     */
    private Handler handler = new Handler();
    /**
     * Posted when recording starts and removed when it stops or the surface is destroyed, so it
     * fires only if the button is still held after MAX_SECONDS.
     */
    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    public MediaPickerPopup(Context context) {
        this.context = context;
    }

    public void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    public View createView(ViewGroup parent) {
        this.parent = parent;
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        // A clickable overlay consumes touches, so the view underneath does not receive them.
        layout.setClickable(true);
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        layout.addView(preview);

        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        tipView.setText("按住拍摄，最长" + MAX_SECONDS + "秒");
        layout.addView(tipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        TextView recordButton = new TextView(context);
        recordButton.setText("按住拍");
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setTextColor(Color.WHITE);
        recordButton.setBackgroundColor(0xCC3A8EE6);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (80 * density), (int) (80 * density),
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        lp.bottomMargin = (int) (24 * density);
        layout.addView(recordButton, lp);
        // Recording follows the finger: DOWN starts, UP or CANCEL stops. Returning true keeps the
        // rest of the gesture coming to this listener.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording();
                }
                return true;
            }
        });

        TextView cancelButton = new TextView(context);
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setPadding((int) (24 * density), (int) (16 * density), (int) (24 * density), (int) (16 * density));
        layout.addView(cancelButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Attaching the overlay creates the surface, whose callback opens the camera. close()
        // detaches it, and the surface's destruction releases the camera.
        parent.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupView = layout;
        return layout;
    }

    private void close() {
        parent.removeView(popupView);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        try {
            // The no-argument open() takes the first back-facing camera. The preview is rotated 90
            // degrees for portrait, and the recording uses the same rotation hint.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(context, "无法打开相机", Toast.LENGTH_SHORT).show();
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /** 界面移除(取消、发送或聊天界面按返回)时释放相机 */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Removes any pending timeout so it does not run after the overlay is gone.
        handler.removeCallbacks(timeout);
        if (recorder != null) {
            // A recording still running is released without stop(), so no preview is saved and the
            // listener is not called.
            recorder.release();
            recorder = null;
        }
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        // Ignores a second DOWN while recording, and any press when the camera failed to open.
        if (camera == null || recorder != null) {
            return;
        }
        // The file name is the current time in milliseconds plus .mp4. savePreview derives the
        // preview name from it.
        videoFile = new File(StorageUtil.getFileDir(context), System.currentTimeMillis() + ".mp4");
        try {
            // MediaRecorder can use the camera only after it is unlocked. The setters keep
            // MediaRecorder's required order: sources, then profile, output and preview, then
            // prepare and start.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Uses the 480p profile when the device has one, otherwise the lowest profile.
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW));
            recorder.setOrientationHint(90);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
            tipView.setText("松开结束");
            handler.postDelayed(timeout, MAX_SECONDS * 1000L);
        } catch (Exception e) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            camera.lock();
            Toast.makeText(context, "无法录制视频", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        handler.removeCallbacks(timeout);
        // The length is wall-clock time from start() to this call.
        long millis = System.currentTimeMillis() - startTime;
        // When stop() throws, the length becomes 0, so the too-short branch below deletes the
        // file.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 刚开始就停止时没有录到数据
            millis = 0;
        }
        recorder.release();
        recorder = null;
        // Relocks the camera to take it back from the released recorder.
        camera.lock();
        // Anything under 1000 ms is discarded and the overlay stays open for another try. For
        // example, a 700 ms press deletes the file and shows the tip.
        if (millis < 1000) {
            videoFile.delete();
            tipView.setText("录制时间太短，请按住拍摄");
            return;
        }
        savePreview();
        close();
        if (listener != null) {
            // Seconds are rounded: 4400 ms gives 4 and 4600 ms gives 5. The overlay is removed
            // before the listener is called.
            listener.sendSmallVideo(videoFile, (short) Math.round(millis / 1000f));
        }
    }

    /** 取视频的一帧作预览图，文件名与聊天界面发送时的 previewName 一致 */
    private void savePreview() {
        // Example: 123.mp4 gives preview_123.jpg in the same directory as the video.
        String name = videoFile.getName();
        File preview = new File(StorageUtil.getFileDir(context),
                "preview_" + name.substring(0, name.lastIndexOf('.')) + ".jpg");
        // MINI_KIND asks for a reduced frame. A null bitmap skips the preview, and the video is
        // still sent.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return;
        }
        try {
            // Written as JPEG at quality 80. A write error is only logged, and sending continues.
            FileOutputStream out = new FileOutputStream(preview);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface DismissListener {
        /** 录好一段小视频，durationSec 为时长(秒) */
        void sendSmallVideo(File video, short durationSec);
    }
}
