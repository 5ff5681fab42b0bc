/*
 * Lets the user browse external storage and pick up to nine files, then returns them to the
 * caller. loadDirectory refills one shared fileList, which the adapter displays. It puts a
 * parent-folder entry first below the root and re-marks files already picked, by matching name and
 * path against selectedList. onCreate must run initData before initViews, because the adapter it
 * creates is attached to the list there. Confirming returns the selection under "data" with result
 * code 200 when a network is present.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.AllFileForSendAdapter;
import com.melbevex.ipioffice.model.FileInfoForSend;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.StringUtil;
import statusbar.StatusBarUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YunFileAllSelectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private AllFileForSendAdapter adapter;
	private ListView listView;
	private String rootPath;
	private String currentPath;
	/**
	 * This is the same list instance the adapter was built with, so loadDirectory refills it in
	 * place and callers only need notifyDataSetChanged.
	 */
	private List<FileInfoForSend> fileList;
	private ArrayList<FileInfoForSend> selectedList;
	private TextView confirmText;
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yunfile_select_all);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this,R.color.all_top_bg));
		initData();
		initViews();
	}

	/**
	 * 初始化控件，视图
	 */
	private void initViews()
	{
		ImageView backButton = (ImageView) findViewById(R.id.img_activity_left);
		backButton.setOnClickListener(this);
		RelativeLayout leftLayout = (RelativeLayout) findViewById(R.id.rl_left);
		leftLayout.setOnClickListener(this);
		confirmText = (TextView) findViewById(R.id.tv_activity_right);
		confirmText.setText("确定(0/9)");
		confirmText.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_all_file);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 加载文件夹内容
	 *
	 * @param path
	 */
	private void loadDirectory(String path)
	{
		if (StringUtil.isNotEmpty(path))
		{
			fileList.clear();
			File root = new File(path);
			File[] files = root.listFiles(fileFilter);
			if (files == null)
			{
				files = new File[0];
			}
			for (File file : files)
			{
				if (file.canRead() && file.length() != 0)//不显示无法访问的文件和空文件
				{
					FileInfoForSend fileInfo = new FileInfoForSend();
					fileInfo.fileName = file.getName();
					// Entries start as folders; only those for which isFile is true get a size and
					// a formatted date and are switched to non-folders.
					fileInfo.isDir = true;
					fileInfo.filePath = file.getPath();
					if (file.isFile())
					{
						fileInfo.fileSize = file.length();
						fileInfo.fileDate = StringUtil.formatTime(file.lastModified(), "yyyy-MM-dd HH:mm");
						fileInfo.isDir = false;
					}
					fileList.add(fileInfo);
				}
			}
			// Sorting comes before the parent entry is inserted, so that entry, with fileType -1,
			// always stays at position 0.
			Collections.sort(fileList);
			if (!path.equals(rootPath))//非根目录时在首位添加返回上一级项
			{
				FileInfoForSend fileRoot = new FileInfoForSend();
				fileRoot.fileName = "返回上一级";
				fileRoot.fileType = -1;
				fileRoot.filePath = path;
				fileList.add(0, fileRoot);
			}
			int size = fileList.size();
			int selectSize = selectedList.size();
			for (int i = 0; i < size; i++)
			{
				for (int j = 0; j < selectSize; j++)
				{
					if (selectedList.get(j).fileName.equals(fileList.get(i).fileName) && selectedList.get(j).filePath.equals(fileList.get(i).filePath))
					{
						fileList.get(i).isSelected = true;//定位当前文件列表中已选择过的项目
					}
				}
			}
		}
	}

	/**
	 * 过滤文件
	 */
	private FilenameFilter fileFilter = new FilenameFilter()
	{
		// Names that begin with a dot are left out of the listing.
		public boolean accept(File dir, String filename)
		{
			return (!filename.startsWith("."));
		}
	};

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData()
	{
		this.fileList = new ArrayList<>();
		this.selectedList = new ArrayList<>();
		boolean hasSD = StorageUtil.hasSdCard();
		if (hasSD)
		{
			// Without an SD card rootPath stays null, and the list starts empty.
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim();
		}
		loadDirectory(rootPath);
		adapter = new AllFileForSendAdapter(context, fileList);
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
			case R.id.tv_activity_right:
				int netType = NetworkUtil.getNetworkType(context);
				// Type -1 means there is no network; the selection is then kept and the activity
				// stays open.
				if (netType == -1)
				{
					Toast.makeText(context, "无网络,不能进行上传", Toast.LENGTH_SHORT).show();
				} else
				{
					Intent intent = new Intent();
					intent.putExtra("data", this.selectedList);
					setResult(200, intent);
					finish();
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FileInfoForSend fileInfo = this.fileList.get(position);
		if (position == 0 && fileInfo.fileType == -1)//返回上一级
		{
			// Cuts the path at its last separator, for example /storage/emulated/0/DCIM becomes
			// /storage/emulated/0.
			currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
			loadDirectory(currentPath);
			adapter.notifyDataSetChanged();
		}else if (fileInfo.isDir)
		{
			currentPath = fileInfo.filePath;
			loadDirectory(currentPath);
			adapter.notifyDataSetChanged();
		} else
		{
			// Deselecting is always allowed, while selecting needs fewer than nine picks. With
			// nine picked, tapping an unpicked file only shows the toast. The header count, such
			// as 确定(3/9), is updated from selectedList.
			if(fileInfo.isSelected || selectedList.size() < 9)
			{
				fileInfo.isSelected = !fileInfo.isSelected;
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_file_select);
				checkBox.setChecked(fileInfo.isSelected);
				if (fileInfo.isSelected)
				{
					this.selectedList.add(fileInfo);
				} else
				{
					this.selectedList.remove(fileInfo);
				}
				confirmText.setText("确定(".concat(selectedList.size() + "/9").concat(")"));
			}else{
				Toast.makeText(context, "一次最多只能发送9个文件!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back climbs one folder until currentPath matches rootPath, ignoring case. At the
			// root, or before any folder was opened, the key goes to the default handling.
			if (!StringUtil.isEmpty(currentPath) && !currentPath.equalsIgnoreCase(rootPath))
			{
				String path = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
				loadDirectory(path);
				adapter.notifyDataSetChanged();
				this.currentPath = path;
				return true;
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
