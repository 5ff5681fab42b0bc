/*
 * Builds a vCard 3.0 text from the signed-in user's name and mobile and from the company,
 * department, position and email extras of the launching intent. It renders that text as a square
 * QR bitmap 160dp on a side and shows it next to the user's avatar, name and phone. The header's
 * right button overlays a save panel on the root layout. Saving writes the same bitmap as a
 * timestamped JPEG into the picture directory and asks the media scanner to index it. Cancel, the
 * gray backdrop, a finished save or the back key each detach the panel, and onDestroy recycles the
 * bitmap.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.QrCodeUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.AvatarUtil;
import statusbar.StatusBarUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.io.File;

/**
 * 生成名片界面
 */
public class MaxCardActivity extends Activity implements View.OnClickListener {

	private ViewGroup rootLayout;

	/**
	 * Set at construction, so it is valid before onCreate runs.
	 */
	private Context context = this;

	/**
	 * Non-null only while a save panel has been created and not yet closed; each close path resets
	 * it so the next open inflates a fresh view.
	 */
	private View saveDialogView;
	private ImageView qrCodeView;

	private String vcardText;
	/**
	 * Pixel edge of the square QR bitmap, converted once from dp so the code has the same physical
	 * size on any screen density.
	 */
	private int qrSize;

	private MainApplication app;
	private Bitmap qrBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_max_card);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this,
				ContextCompat.getColor(this, R.color.all_top_bg));
		app = (MainApplication) getApplication();
		qrSize = DensityUtil.dpToPx(context, 160.0F);
		Intent it = this.getIntent();
		String orgName = it.getStringExtra("company");

		String email = it.getStringExtra("email");
		String role = it.getStringExtra("dept");
		String title = it.getStringExtra("position");

		StringBuilder strB = new StringBuilder();
		// Fields are separated by \n; TITLE and EMAIL lines are added only when non-empty, while
		// ORG and ROLE are always written.
		strB.append("BEGIN:VCARD\nVERSION:3.0\nFN:" + app.getUserName());
		strB.append("\nTEL;CELL;VOICE:" + MainApplication.mobile);
		strB.append("\nORG:" + orgName);
		if (StringUtil.isNotEmpty(title))
			strB.append("\nTITLE:" + title); // 职位
		strB.append("\nROLE:" + role);// 部门
		if (StringUtil.isNotEmpty(email))
			strB.append("\nEMAIL:" + email);
		strB.append("\nEND:VCARD");
		vcardText = strB.toString();
		// The bitmap is created before initViews because initViews displays it, and the save
		// handler later writes this same instance to disk.
		qrBitmap = QrCodeUtil.createQrCode(vcardText, qrSize, qrSize);
		initViews();
	}

	private void initViews() {
		rootLayout = (ViewGroup) findViewById(R.id.rl_main);
		RelativeLayout rightLayout = (RelativeLayout) findViewById(R.id.rl_right);
		rightLayout.setOnClickListener(this);
		ImageView rightImg = (ImageView) findViewById(R.id.img_activity_right);
		rightImg.setImageResource(R.drawable.share_or_sava_selector);
		rightImg.setOnClickListener(this);
		RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
		leftLayout.setOnClickListener(this);
		ImageView leftImg = (ImageView) findViewById(R.id.img_activity_left);
		leftImg.setImageResource(R.drawable.back_selector);
		leftImg.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.tv_activity_title);
		tvTitle.setText(getString(R.string.max_card));
		// 设置头像，手机号
		RoundedImageView imgIcon = (RoundedImageView) findViewById(R.id.iv_icon);
		TextView tvName = (TextView) findViewById(R.id.tv_img_name);
		// The trailing 45 is passed through to the avatar loader unchanged.
		AvatarLoader.loadAvatar(app, MainApplication.contactId,
				MainApplication.mobile, imgIcon, tvName, app.getUserName(), 45);

		qrCodeView = (ImageView) findViewById(R.id.iv_qrcode);
		qrCodeView.setImageBitmap(qrBitmap);

		TextView tvUserName = (TextView) findViewById(R.id.tv_name);
		TextView tvUserMobile = (TextView) findViewById(R.id.tv_phone);

		tvUserName.setText(app.getUserName());
		tvUserMobile.setText(MainApplication.mobile);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			finish();
			break;
		case R.id.img_activity_right:
		case R.id.rl_right:
			showSaveDialog();
			break;
		case R.id.view_gray:
		case R.id.tv_cancel:
			// Detaching and nulling the panel makes the next showSaveDialog call inflate and wire
			// a new one.
			rootLayout.removeView(saveDialogView);
			saveDialogView = null;
			break;
		case R.id.tv_save: {
			// 保存二维码到手机
			String fileName = "QRCode_" + System.currentTimeMillis() + ".jpg";
			String path = StorageUtil.getPicDir(context) + File.separator
					+ fileName;
			AvatarUtil.saveBitmap(qrBitmap, path);
			// The scan broadcast asks the media scanner to index the new file so it shows up in
			// the device's image listings.
			Intent intentScanner = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intentScanner.setData(Uri.fromFile(new File(path)));
			sendBroadcast(intentScanner);
			Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
			rootLayout.removeView(saveDialogView);
			saveDialogView = null;
			break;
		}
		}
	}

	// 显示保存二维码的视图
	private void showSaveDialog() {
		// The panel's cancel, save and backdrop views all route to this activity's onClick, which
		// closes the panel for each of them.
		if (null == saveDialogView) {
			saveDialogView = LayoutInflater.from(context).inflate(
					R.layout.view_save, null);
			TextView tvCancle = (TextView) saveDialogView
					.findViewById(R.id.tv_cancel);
			tvCancle.setOnClickListener(this);
			TextView tvSave = (TextView) saveDialogView
					.findViewById(R.id.tv_save);
			tvSave.setText(getResources().getString(R.string.save_to_phone));
			tvSave.setOnClickListener(this);
			saveDialogView.findViewById(R.id.view_gray).setOnClickListener(this);
		}
		rootLayout.addView(saveDialogView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		// Runs after the views are torn down and frees the QR pixel memory; the field is cleared
		// so nothing reuses a recycled bitmap.
		qrBitmap.recycle();
		qrBitmap = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown_Back = true;

		// Back closes only a panel that is actually attached to rootLayout and consumes the key by
		// returning true; any other key, or back with no panel, gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && saveDialogView != null
				&& rootLayout.indexOfChild(saveDialogView) != -1) {
			rootLayout.removeView(saveDialogView);
			saveDialogView = null;
		} else {
			isKeyDown_Back = super.onKeyDown(keyCode, event);
		}
		return isKeyDown_Back;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity as the current foreground context in the shared activity stack.
		ActivityStack.getInstance().setCurrentContext(this);
	}
}
