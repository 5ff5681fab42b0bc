/*
 * Shows the signed-in user's profile and lets the user replace their avatar. onCreate loads data
 * first: the static contact id, the company name from the "config" preferences, and the contact
 * row with its department name. It then fills the views. An avatar change passes through several
 * activity results: the album or camera, then the system crop writing to imagePath, then decoding
 * into bitmap. After that, a two-step network exchange runs, with ExtInfoRequest first and then
 * SaveHeadPicTask. The fields tmpImageUri, imagePath, bitmap and loadingDialog carry state between
 * these asynchronous callbacks.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.sync.SaveHeadPicTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dialog.PhotoPickDialog;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarCache;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import statusbar.StatusBarUtil;

/**
 * 描 述：我的资料界面 点击修改头像包括,选择头像
 */

public class MyInfoActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes routed by onActivityResult, which also handles a literal 106 that none of
     * these constants start.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 1;    //取图库的图片
    private static final int CAMERA_WITH_DATA = 2;          //照相机拍照获得图片
    private static final int PHOTO_CROPPED_FROM_IMAGE = 3;  //裁剪完成

    // 昵称
    private TextView nameText;
    private Context context = this;
    private RoundedImageView photoView;
    private PhotoPickDialog pickDialog;
    private LoadingDialog loadingDialog;
    private long contactId;
    private MainApplication app;
    /**
     * Last decoded cropped image, kept so saveAvatar can re-encode it and show it after a
     * successful upload; recycled in onDestroy.
     */
    private Bitmap bitmap;
    /**
     * Target file for the camera shot, read back when the CAMERA_WITH_DATA result arrives.
     */
    private Uri tmpImageUri;
    /**
     * File the crop activity writes into; a new path is made for each crop and read by
     * processCroppedImage.
     */
    private String imagePath;

    private GrpContact contact;
    private String companyName;
    private String deptName;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_activity_left:
            case R.id.rl_left:
                finish();
                break;
            // Passes profile fields to the card screen; a missing contact sends null email and
            // position extras.
            case R.id.ll_max_card:
                Intent intent = new Intent();
                intent.putExtra("company",companyName);
                intent.putExtra("email",contact != null ? contact.getEmail() : null);
                intent.putExtra("dept",deptName);
                intent.putExtra("position",contact != null ? contact.getPosition() : null);
                intent.setClass(context, MaxCardActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_my_info:
                // A new dialog is built on every tap, replacing the field that the listener's
                // dismiss calls use.
                pickDialog = new PhotoPickDialog(this, "编辑头像", "相机", "相册");
                pickDialog.show();
                pickDialog.setPhotoPickListener(new PhotoPickDialog.PhotoPickListener() {
                    @Override
                    public void onAlbumClick() {
                        pickDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
                    }

                    @Override
                    public void onCameraClick() {
                        pickDialog.dismiss();
                        Intent cameraIntent = new Intent();
                        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes its full image to this temp file, so the crop step
                        // works from tmpImageUri rather than from the result intent.
                        tmpImageUri = Uri.fromFile(new File(app.getTmpDir(), "tmp_head_pic_" + SystemClock.currentThreadTimeMillis() + ".jpg"));
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpImageUri);
                        startActivityForResult(cameraIntent, CAMERA_WITH_DATA);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setColor(MyInfoActivity.this, ContextCompat.getColor(this, R.color.all_top_bg));
        // Must run before initViews, which reads app, contact, companyName and deptName; a null
        // app would fail in the avatar load.
        loadProfile();
        initViews();
    }

    private void loadProfile() {
        contactId = MainApplication.contactId;
        app = (MainApplication) getApplication();
        SharedPreferences spf = getSharedPreferences("config", Context.MODE_PRIVATE);
        companyName = spf.getString("entName", "");
        // The contact may be absent, in which case deptName stays null and the position and email
        // views are left unset.
        contact = new ContactDao(this).getContactById(contactId);
        DeptDao deptDao = new DeptDao(this);
        if(contact!=null){
            deptName = deptDao.getDeptName(contact.getDept_id());
        }
    }

    @Override
    protected void onDestroy() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        tmpImageUri = null;
        // Balances the addActivity call in onCreate.
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PHOTO_PICKED_WITH_DATA:
                // Only the intent is checked, not resultCode, so a pick that returns no intent is
                // ignored.
                if (data != null) {
                    Uri uri = data.getData();
                    // Requests a square 100 by 100 crop of the picked image.
                    cropImage(uri, 100, 100);
                }
                break;
            case CAMERA_WITH_DATA:
                if (resultCode == Activity.RESULT_OK) {
                    cropImage(tmpImageUri, 100, 100);
                }
                break;
            case PHOTO_CROPPED_FROM_IMAGE:
                // Runs for any result code; a cancelled crop leaves the pre-created file empty,
                // decodeFile then returns null and nothing is uploaded.
                processCroppedImage();
                break;
            case 106:
                // Result 107 opens the contact chooser with choose type 2, message type 3 and the
                // share flag set.
                if(resultCode == 107){
                    Intent newMsgIntent=new Intent(MyInfoActivity.this, ChooseContactActivity.class);
                    newMsgIntent.putExtra("choose_type",2);//操作类型2
                    newMsgIntent.putExtra("msg_type", 3);
                    newMsgIntent.putExtra(DefaultResources.SHARE_SMS_KEY,true);
                    startActivity(newMsgIntent);
                }
                break;
        }
    }

    // 裁剪图片
    private void cropImage(Uri uri, int outputX, int outputY) {
        // 使用系统图片裁剪功能
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Aspect 1:1 together with outputX and outputY fixes the cropped size, for example 100 by
        // 100 pixels.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // The name comes from the wall clock, so each crop gets its own file in the picture
        // directory.
        imagePath = StorageUtil.getPicDir(context) + File.separator + System.currentTimeMillis() + ".jpg";
        File file = new File(imagePath);
        if (!file.exists()) {
            try {
                // The empty file is created ahead so the crop app has a target; a failure is only
                // printed and the crop still launches.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // With return-data false the crop result arrives as a file at imagePath instead of a
        // bitmap in the intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, PHOTO_CROPPED_FROM_IMAGE);
    }

    private void initViews() {
        ImageView leftBack=(ImageView)findViewById(R.id.img_activity_left);
        leftBack.setImageResource(R.drawable.back_selector);
        leftBack.setOnClickListener(this);
        findViewById(R.id.rl_left).setOnClickListener(this);
        findViewById(R.id.rl_my_info).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_activity_title);
        title.setText("我的资料");

        photoView = (RoundedImageView) findViewById(R.id.img_photo);
        nameText = (TextView) findViewById(R.id.tv_img_name);
        // The name view is handed to the loader alongside the image; it is hidden later once an
        // uploaded avatar is shown.
        AvatarLoader.loadAvatar(app, MainApplication.contactId,
                MainApplication.mobile, photoView, nameText, app.getUserName(), 60);

        ((TextView) findViewById(R.id.tv_name)).setText(app.getUserName());
        ((TextView) findViewById(R.id.tv_company)).setText(companyName);
        ((TextView) findViewById(R.id.tv_dept)).setText(deptName);
        TextView position = (TextView) findViewById(R.id.tv_position);
        if (contact != null) {
            position.setText(contact.getPosition());
        }
        ((TextView) findViewById(R.id.tv_phone)).setText(MainApplication.mobile);
        TextView tv_email = (TextView) findViewById(R.id.tv_email);
        if (contact != null) {
            tv_email.setText(contact.getEmail());
        }
        findViewById(R.id.ll_max_card).setOnClickListener(this);
    }

    // 裁剪完成，调用接口给服务器端上传头像
    private void processCroppedImage() {
        // Null when the crop produced nothing, which ends the flow silently.
        bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            uploadAvatar();
        }
    }

    // 给服务器端上传头像
    private void uploadAvatar() {
        // 没有网络的情况
        if (-1 == NetworkUtil.getNetworkType(this)) {
            DialogUtil.showToast(this, "网络连接失败，请检查网络！");
        } else {
            // The dialog stays up until a request callback or a failed send dismisses it.
            loadingDialog = new LoadingDialog(this, "正在上传头像...", false);
            loadingDialog.show();
            loadingDialog.setCancelable(true);
            // First step of the upload; its callback starts saveAvatar only when progress is 100
            // and the result is 1, otherwise it toasts and closes the dialog.
            ExtInfoRequest request = new ExtInfoRequest(app, new NetTask() {
                @Override
                public void run() {
                    if (getProgress() == 100 && getResult() == 1) {
                        saveAvatar();
                    } else {
                        Toast.makeText(MyInfoActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                }
            });
            // A false return means the request was not sent, so the dialog is closed without a
            // toast.
            if (!request.request(null)) {
                loadingDialog.dismiss();
            }
        }
    }

    private void saveAvatar() {
        // Guards against a call after onDestroy has recycled and cleared the bitmap.
        if (bitmap == null) {
            return;
        }
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Full-quality JPEG bytes; the same array is uploaded, stored in the database and decoded
        // for the cache, so all three hold identical data.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        final byte[] avatarBytes = stream.toByteArray();
        SaveHeadPicTask saveHeadPicTask = new SaveHeadPicTask(app, new NetTask() {
            @Override
            public void run() {
                // Closed on both outcomes of the second step.
                loadingDialog.dismiss();
                // An error code of 0 means success: the local contact row, the visible avatar and
                // the shared cache keyed by the contact id as a string are all updated.
                if (getErrorCode() == 0) {
                    app.getGrpContactDao().updateHeadPic(contactId, avatarBytes);
                    photoView.setImageBitmap(bitmap);
                    nameText.setVisibility(View.GONE);
                    AvatarCache.getInstance().put(String.valueOf(contactId), BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length));
                } else {
                    Toast.makeText(MyInfoActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // If the upload cannot be started, the dialog is closed here as well.
        if (!saveHeadPicTask.upload(contactId, avatarBytes)) {
            loadingDialog.dismiss();
        }
    }
}
