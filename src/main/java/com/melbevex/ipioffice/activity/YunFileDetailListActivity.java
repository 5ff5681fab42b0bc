/*
 * Shows the files or pictures of one file dynamic passed in the intent as "dynamicInfo", together
 * with the user's avatar, the time and a summary line. initData reads the dynamic and collects
 * every file path, and initViews then picks a ListView for type 0 or a GridView for type 1. Item
 * taps either open a preview view added into the main container or start YunFileDetailActivity.
 * The back key removes that preview before it can close the activity.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.YunFileListAdapter;
import com.melbevex.ipioffice.adapter.YunFilePictureAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.backup.PictureViewer;
import com.melbevex.ipioffice.model.FileDynamicInfo;
import com.melbevex.ipioffice.model.FileInfo;
import com.melbevex.ipioffice.model.MyFileInfo;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;
import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件详情列表
 */
public class YunFileDetailListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private int viewType;                   //显示类型
	private int operationType;               //操作类型
	private BaseAdapter adapter;            //列表适配器
	private ViewGroup container;            //主布局
	/**
	 * Holds the last preview view added to container, so that the back key can remove it.
	 */
	private View previewView;               //预览图片时添加的视图
	private FileDynamicInfo dynamicInfo;    //动态信息实体
	private Context context = this;
	private MainApplication app;
	/**
	 * Built from every entry of fileInfos, in the same order, so a grid position maps directly to
	 * a picture path.
	 */
	private List<String> filePaths;         //图片类型时路径集合
	private ArrayList<FileInfo> fileInfos;  //文件类型时信息集合

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this,R.color.all_top_bg));
		initData();
		initViews();
	}

	/**
	 * Relies on initData having run, since it reads dynamicInfo, viewType and the two lists. For a
	 * viewType other than 0 or 1, neither adapter is set.
	 */
	private void initViews()
	{
		container = (ViewGroup) findViewById(R.id.rl_main);
		TextView titleView = (TextView) findViewById(R.id.tv_activity_title);
		ImageView backButton = (ImageView) findViewById(R.id.img_activity_left);
		backButton.setImageResource(R.drawable.back_selector);
		backButton.setOnClickListener(this);
		RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
		leftLayout.setOnClickListener(this);
		RoundedImageView photo = (RoundedImageView) findViewById(R.id.img_photo);//布局头像
		TextView nameText = (TextView) findViewById(R.id.tv_img_name);//布局名称
		AvatarLoader.loadAvatar(app, MainApplication.contactId, MainApplication.mobile, photo, nameText, app.getUserName(), 45);
		TextView others = (TextView) findViewById(R.id.tv_others);
		TextView time = (TextView) findViewById(R.id.tv_time);
		time.setText(dynamicInfo.getTime());
		ListView fileList = (ListView) findViewById(R.id.lv_file_list);
		GridView imageList = (GridView) findViewById(R.id.gv_file_list);
		if (viewType == 0)//文件类型
		{
			titleView.setText("文件列表");
			others.setText("在" + dynamicInfo.getUploadDir() + "添加了" + dynamicInfo.getCount() + "个文件");
			fileList.setVisibility(View.VISIBLE);
			imageList.setVisibility(View.GONE);
			adapter = new YunFileListAdapter(context, fileInfos);
			fileList.setAdapter(adapter);
			fileList.setOnItemClickListener(this);
		} else if (viewType == 1)//图片类型
		{
			titleView.setText("图片列表");
			others.setText("在" + dynamicInfo.getUploadDir() + "添加了" + dynamicInfo.getCount() + "张图片");
			fileList.setVisibility(View.GONE);
			imageList.setVisibility(View.VISIBLE);
			adapter = new YunFilePictureAdapter(context, filePaths);
			imageList.setAdapter(adapter);
			imageList.setOnItemClickListener(this);
		}
	}

	private void initData()
	{
		this.app = (MainApplication) getApplication();
		this.filePaths = new ArrayList<>();
		this.dynamicInfo = (FileDynamicInfo) getIntent().getSerializableExtra("dynamicInfo");
		// The intent must carry this extra; the code assumes it is present and that its file list
		// is not null.
		this.viewType = dynamicInfo.getType();
		this.operationType = dynamicInfo.getOperationType();
		this.fileInfos = dynamicInfo.getFileInfoList();
		for (FileInfo fileInfo : fileInfos)
		{
			filePaths.add(fileInfo.filePath);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_activity_left:
			case R.id.rl_left:
				finish();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Type-0 items react only when operationType is 0. Files of type 9 open full-screen
		// through PictureViewer; all others are passed with from=fileDynamic to
		// YunFileDetailActivity.
		if (viewType == 0 && operationType == 0)//文件类型且操作类型为0时
		{
			FileInfo fileInfo = this.fileInfos.get(position);
			if (FileTypeUtil.getFileType(fileInfo.fileName) == 9)//是图片类型文件时
			{
				MyFileInfo myFileInfo = new MyFileInfo();
				myFileInfo.setClientFileUrl(fileInfo.filePath);
				PictureViewer viewer = new PictureViewer(context, myFileInfo);
				previewView = viewer.showFullScreen(container);
			} else
			{
				Intent intent = new Intent();
				intent.putExtra("from", "fileDynamic");
				intent.putExtra("info", fileInfo);
				intent.setClass(context, YunFileDetailActivity.class);
				startActivity(intent);
			}
		} else if (viewType == 1)//图片类型执行的操作
		{
			// Opens a pager at the tapped position across all picture paths.
			PictureViewer viewer = new PictureViewer(context, position, this.filePaths);
			this.previewView = viewer.createPagerView(container);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (previewView != null)
			{
				// The preview is removed only while it is still a child of container. Otherwise
				// back falls through to the default handling, which leaves the activity.
				if (container.indexOfChild(previewView) != -1)
				{
					container.removeView(previewView);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(context);
	}
}
