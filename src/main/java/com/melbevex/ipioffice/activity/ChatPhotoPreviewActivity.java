/*
 * Opens the gallery picker or the camera as soon as it starts, shows the chosen or captured
 * picture in a zoomable preview, and hands the file path back to the caller. onCreate launches the
 * picker with request 1 or the camera with request 2 depending on the "type" extra, and
 * onActivityResult loads the image into previewImage and wraps it in a PhotoViewAttacher. The
 * caller gets result 3 when the user backs out or the picker is cancelled, and result 4 with a
 * "picPath" extra when the user taps send, or straight after capture when "isFrom" is "work".
 * picPath is saved across recreation so a camera result can still find its file.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.photoview.PhotoViewAttacher;

import statusbar.StatusBarUtil;

import java.io.File;

public class ChatPhotoPreviewActivity extends Activity implements View.OnClickListener {

    private ImageView previewImage;
    /**
     * Set before launching the camera, or filled from the MediaStore query after a gallery pick;
     * it is the path returned with result 4.
     */
    private String picPath; // 照相时图片保存路径
    private String conversationId; // 会话ID
    private Bitmap previewBitmap; // 预览位图
    private String fromSource; // 来自那个界面

    @SuppressWarnings("deprecation")
    private PhotoViewAttacher attacher;

    // 初始化界面
    private void initViews() {
        previewImage = (ImageView) findViewById(R.id.previewPhoto);
        ImageView leftImage = (ImageView) findViewById(R.id.img_activity_left);
        leftImage.setImageResource(R.drawable.back_selector);
        leftImage.setOnClickListener(this);

        RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
        leftLayout.setOnClickListener(this);

        TextView textView = (TextView) findViewById(R.id.tv_activity_right);
        textView.setText(getString(R.string.chat_send));
        textView.setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 从图库选取图片
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // Asks the content provider for the file-system path column of the picked item instead
            // of reading the image through the URI.
            String[] filePathColumn = {MediaStore.MediaColumns.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // getColumnIndex returns -1 when the provider has no such column, in which
                        // case picPath stays unset.
                        if (columnIndex >= 0) {
                            picPath = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // Without a readable path there is nothing to preview or send, so the screen ends with
            // the same result 3 as a cancel.
            if (picPath == null) {
                setResult(3);
                finish();
                return;
            }
            // decodeBitmap receives 480 and 800 as its size arguments, the result goes through
            // compressBitmap with 100 and back to a Bitmap; only this bitmap is shown, while the
            // caller receives the file path.
            previewBitmap = AvatarUtil.toBitmap(AvatarUtil.compressBitmap(AvatarUtil.decodeBitmap(picPath, 480,
                    800), 100));
            previewImage.setImageBitmap(previewBitmap);
            attacher = new PhotoViewAttacher(previewImage);

            // 拍照选取图片
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // 更新图库
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // picPath is the file chosen in onCreate, or the one restored from saved state if the
            // activity was recreated while the camera was open; the scan broadcast registers the
            // new photo with the media store.
            intent.setData(Uri.fromFile(new File(picPath)));
            sendBroadcast(intent);

            if (StringUtil.isNotEmpty(fromSource)) {
                if (fromSource.equals("work")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("picPath", picPath);
                    setResult(4, returnIntent);
                    finish();
                } else {
                    // Unlike a gallery pick, a camera shot is rotated by the angle
                    // readPictureDegree reports, applied after compression; a null decode leaves
                    // the preview empty but still attaches the zoom handler.
                    int degree = AvatarUtil.readPictureDegree(picPath);
                    Bitmap bitmap = AvatarUtil.decodeBitmap(picPath, 480, 800);
                    if (bitmap != null) {
                        previewBitmap = AvatarUtil.toBitmap(AvatarUtil.compressBitmap(bitmap, 100));
                        previewBitmap = AvatarUtil.rotateBitmap(degree, previewBitmap);
                        previewImage.setImageBitmap(previewBitmap);
                    }
                    attacher = new PhotoViewAttacher(previewImage);
                }
            } else {
                int degree = AvatarUtil.readPictureDegree(picPath);
                Bitmap bitmap = AvatarUtil.decodeBitmap(picPath, 480, 800);
                if (bitmap != null) {
                    previewBitmap = AvatarUtil.toBitmap(AvatarUtil.compressBitmap(bitmap, 100));
                    previewBitmap = AvatarUtil.rotateBitmap(degree, previewBitmap);
                    previewImage.setImageBitmap(previewBitmap);
                }
                attacher = new PhotoViewAttacher(previewImage);
            }
        } else if (resultCode == 0) {
            // resultCode 0 is RESULT_CANCELED: the user left the picker or camera without a
            // picture, so the preview closes with result 3.
            setResult(3);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left:
            case R.id.img_activity_left:
                setResult(3);
                finish();
                break;
            case R.id.tv_activity_right:
                Intent intent = new Intent();
                intent.putExtra("picPath", picPath);
                // Result 4 carries only the path in the "picPath" extra; the preview bitmap stays
                // here and is recycled in onDestroy.
                setResult(4, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat_photo_preview);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

        Intent parentIntent = getIntent();
        // Type 1 opens the gallery; any other value, including the default 0 when the extra is
        // missing, opens the camera.
        int type = parentIntent.getIntExtra("type", 0);
        fromSource = parentIntent.getStringExtra("isFrom");
        conversationId = parentIntent.getStringExtra("conversationId");

        // 从图库选取图片
        if (savedInstanceState != null) {
            // With saved state the picker or camera was already launched before recreation, so
            // only picPath is restored and no second picker or camera is started.
            picPath = savedInstanceState.getString("picPath");
        } else if (type == 1) {
            Intent localIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(localIntent, 1);
        } else { // 拍照
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file name is the current time in milliseconds, inside the directory CacheDirUtil
            // returns for this conversation and "picture".
            picPath = CacheDirUtil.getInstance().getDir(this, conversationId, "picture") + "/" + System.currentTimeMillis()
                    + ".jpg";
            File out = new File(picPath);
            // EXTRA_OUTPUT makes the camera write the picture to this file, which is why request 2
            // reads picPath instead of the result intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
            startActivityForResult(cameraIntent, 2);
        }
        // 初始化界面
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("picPath", picPath);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (attacher != null) {
            attacher.cleanup();
        }
        if (previewBitmap != null) {
            // The preview bitmap belongs only to this screen, so its pixel memory is freed when
            // the activity is destroyed.
            previewBitmap.recycle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(3);
            finish();
            return true;
        }
        // Only the back key is consumed; other keys go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
