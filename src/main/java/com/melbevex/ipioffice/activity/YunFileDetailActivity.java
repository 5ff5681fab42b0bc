/*
 * Shows details of a local file passed as a serialized FileInfo under "info": its name, its size,
 * an image preview or a type icon, and an open button that hands the file to another app through
 * ACTION_VIEW. Whether the file exists is checked again on open, because it can be removed after
 * the screen was built.
 */
package com.melbevex.ipioffice.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.model.FileInfo;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.StringUtil;

import java.io.File;

import statusbar.StatusBarUtil;

/**
 * 云盘文件详情（"info" 为本地已有的文件，"from" 为来源页 yunFile 或 fileDynamic）：
 * 图片显示图片，其他显示类型图标，以及名称、大小和用其他应用打开
 */
public class YunFileDetailActivity extends BaseActivity implements View.OnClickListener {

	private FileInfo fileInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yun_file_detail);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		fileInfo = (FileInfo) getIntent().getSerializableExtra("info");
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText("文件详情");
		((TextView) findViewById(R.id.tv_file_name)).setText(fileInfo.fileName);
		File file = new File(fileInfo.filePath);
		((TextView) findViewById(R.id.tv_file_size)).setText(file.exists() ? StringUtil.formatFileSize(file.length()) : "文件不存在");
		ImageView icon = (ImageView) findViewById(R.id.iv_file_icon);
		// Only image-type files that exist are decoded, with bounds 480 and 800; a null bitmap
		// falls back to the type icon below.
		Bitmap picture = FileTypeUtil.getFileType(fileInfo.fileName) == FileTypeUtil.TYPE_IMAGE && file.exists()
				? AvatarUtil.decodeBitmap(fileInfo.filePath, 480, 800) : null;
		if (picture != null) {
			icon.setImageBitmap(picture);
		} else {
			icon.setImageResource(FileTypeUtil.getFileIcon(fileInfo.fileName));
		}
		findViewById(R.id.tv_file_open).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any other click, such as the title-bar back button, closes the screen.
		if (v.getId() != R.id.tv_file_open) {
			finish();
			return;
		}
		File file = new File(fileInfo.filePath);
		if (!file.exists()) {
			Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), FileTypeUtil.getMimeType(fileInfo.fileName));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "无法打开此文件", Toast.LENGTH_SHORT).show();
		}
	}
}
