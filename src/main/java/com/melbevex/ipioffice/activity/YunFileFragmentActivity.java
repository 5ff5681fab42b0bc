/*
 * Shows a cloud drive as a list of folders and files for one of two save types, fetched folder by
 * folder from a fileList URL built from the app's cloud file server URL. Switching tabs empties
 * the folder stack and reloads. Clicking a folder opens it, after a password check when it has
 * one. A file whose recorded download still exists on disk opens at once; otherwise a single
 * download runs over a ChatNetClient connection, and FileDownloadTask reports back through
 * downloadHandler. Back leaves one folder level before it leaves the activity.
 */
package com.melbevex.ipioffice.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.MyFileAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileDownloadDao;
import com.melbevex.ipioffice.fileThread.FileDownloadTask;
import com.melbevex.ipioffice.model.FileDownloadReq;
import com.melbevex.ipioffice.model.FileInfo;
import com.melbevex.ipioffice.model.MyFileInfo;
import com.melbevex.ipioffice.net.ChatNetClient;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import statusbar.StatusBarUtil;

/**
 * 云盘（办公应用 4）：“我的文件”（saveType 0）和“共享文件”（saveType 1）两个列表，从云盘服务
 * （fileJettyServer 地址所在目录的 fileList）按文件夹取得；点文件夹进入（有密码的先验密码），
 * 点文件时已下载的直接查看，否则经文件服务器下载（cmd 26，FileDownloadTask）后查看。
 */
public class YunFileFragmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** 正在下载的任务，按文件 id；FileDownloadTask 超时时由它停止并唤醒 */
	public static Map<Long, FileDownloadTask> downloadTasks = new ConcurrentHashMap<Long, FileDownloadTask>();

	/**
	 * 0 selects the private list and 1 the shared list; it goes out as saveType in each list
	 * request and is checked again when the reply arrives.
	 */
	private int saveType;
	/**
	 * Every MyFileAdapter made in switchTab shares this list, which is cleared and refilled in
	 * place on the UI thread.
	 */
	private final List<MyFileInfo> files = new ArrayList<MyFileInfo>();
	/** 已打开的文件夹，最后一个为当前文件夹 */
	private final LinkedList<MyFileInfo> folderPath = new LinkedList<MyFileInfo>();
	private ListView listView;
	private TextView titleView;
	private TextView emptyView;
	private TextView privateTab;
	private TextView publicTab;
	private FileDownloadDao downloadDao;
	private ProgressDialog progressDialog;
	/** 正在下载的文件（同一时间只下载一个） */
	private MyFileInfo downloading;
	/**
	 * Set on the connection thread in onConnected; closed and cleared on the UI thread in
	 * finishDownload.
	 */
	private ChatNetClient downloadClient;

	/** 云盘服务的文件列表应答 */
	private static class FileListRsp {
		/**
		 * Gson fills these fields by name, and only a resultCode of "200" with non-null data
		 * counts as success.
		 */
		String resultCode;
		List<MyFileInfo> data;
	}

	/**
	 * Runs on the UI thread. A what of 1 carries a "position" long as progress, 2 means failure
	 * and 3 means done; any message that arrives after downloading is cleared is ignored.
	 */
	private final Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (downloading == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				// Example: position 2500 of a 10000-byte file gives 2500*100/10000 = 25. The
				// multiply is done in long before the divide, so small fractions don't fall to 0.
				progressDialog.setProgress((int) (msg.getData().getLong("position") * 100L / downloading.getFileLength()));
				break;
			case 2:
				finishDownload();
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// The file is kept in a local first, because finishDownload sets downloading to
				// null.
				MyFileInfo done = downloading;
				finishDownload();
				openFile(done.getFileName(), done.getClientFileUrl());
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yun_file);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		downloadDao = new FileDownloadDao(context);
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_activity_title);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		privateTab = (TextView) findViewById(R.id.tv_tab_private);
		publicTab = (TextView) findViewById(R.id.tv_tab_public);
		privateTab.setOnClickListener(this);
		publicTab.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_yun_file);
		listView.setOnItemClickListener(this);
		switchTab(0);
	}

	private void switchTab(int type) {
		saveType = type;
		// Clearing first makes loadFiles request parentId 0, the root.
		folderPath.clear();
		privateTab.setTextColor(type == 0 ? 0xFF2E8AE6 : 0xFF333333);
		publicTab.setTextColor(type == 1 ? 0xFF2E8AE6 : 0xFF333333);
		listView.setAdapter(new MyFileAdapter(context, files, saveType, false));
		loadFiles();
	}

	/** 取当前文件夹（根为 0）的文件列表 */
	private void loadFiles() {
		titleView.setText(folderPath.isEmpty() ? "云盘" : folderPath.getLast().getFileName());
		// Everything after the last slash of the server URL is replaced by fileList. With no URL
		// configured the post is skipped and the failure toast shows.
		final String url = StringUtil.isEmpty(app.getYunFileServerUrl()) ? null
				: app.getYunFileServerUrl().substring(0, app.getYunFileServerUrl().lastIndexOf("/")) + "/fileList";
		final JSONObject param = new JSONObject();
		// parentId and type are captured now, so the reply can be matched against the folder and
		// tab that are current when it returns.
		final long parentId = folderPath.isEmpty() ? 0 : folderPath.getLast().getId();
		param.put("parentId", parentId);
		param.put("saveType", saveType);
		param.put("entId", app.getEntId());
		param.put("contactId", MainApplication.contactId);
		param.put("token", app.getSSOToken());
		final int type = saveType;
		new Thread() {
			@Override
			public void run() {
				String json = url == null ? null : HttpUtil.post(url, param.toJSONString());
				FileListRsp rsp = null;
				try {
					// Gson returns null for a null string, and unparsable text is caught, so both
					// reach the failure branch.
					rsp = new Gson().fromJson(json, FileListRsp.class);
				} catch (JsonParseException e) {
				}
				final List<MyFileInfo> list = rsp != null && "200".equals(rsp.resultCode) && rsp.data != null ? rsp.data : null;
				for (int i = 0; list != null && i < list.size(); i++) {
					list.get(i).setUploadStatus(1); // 服务器列出的文件都已上传
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Drops a late reply if the tab or folder changed or the activity is
						// finishing; otherwise it would overwrite the newer list.
						if (type != saveType || parentId != (folderPath.isEmpty() ? 0 : folderPath.getLast().getId()) || isFinishing()) {
							return;
						}
						// The list is also emptied on failure, so entries from the previous folder
						// don't stay under the new title.
						files.clear();
						if (list == null) {
							Toast.makeText(context, "获取文件列表失败", Toast.LENGTH_SHORT).show();
						} else {
							files.addAll(list);
						}
						((MyFileAdapter) listView.getAdapter()).notifyDataSetChanged();
						emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}.start();
	}

	private void openFolder(MyFileInfo folder) {
		folderPath.add(folder);
		loadFiles();
	}

	/** 有密码的文件夹先输入密码 */
	private void askFolderPassword(final MyFileInfo folder) {
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(context).setTitle("请输入文件夹密码").setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Compares the typed text with the filePwd that came in the list reply. A
						// mismatch only shows a toast and stays in the current folder.
						if (folder.getFilePwd().equals(input.getText().toString())) {
							openFolder(folder);
						} else {
							Toast.makeText(context, "密码错误", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private void openFile(String fileName, String path) {
		FileInfo info = new FileInfo();
		info.fileName = fileName;
		info.filePath = path;
		Intent intent = new Intent(context, YunFileDetailActivity.class);
		intent.putExtra("from", "yunFile");
		intent.putExtra("info", info);
		startActivity(intent);
	}

	/** 连接文件服务器，请求第一块后由 FileDownloadTask 逐块接收 */
	private void download(final MyFileInfo file) {
		// While this is set, onItemClick starts no other download.
		downloading = file;
		file.setPosition(0);
		// Not cancelable, so the dialog stays until finishDownload closes it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载 " + file.getFileName());
		progressDialog.setCancelable(false);
		progressDialog.show();
		final long fileId = file.getId();
		new Thread() {
			@Override
			public void run() {
				ChatNetClient client = new ChatNetClient(app.getFileServerIp(), app.getFileServerPort());
				client.setListener(new ChatNetClient.ConnectionListener() {
					@Override
					public void handleFileMessage(Object msg) {
						// Each byte[] goes to the task registered for this file id, and then the
						// task is woken. Messages that arrive before the task is registered, or
						// that are not byte[], are dropped.
						FileDownloadTask task = downloadTasks.get(fileId);
						if (task != null && msg instanceof byte[]) {
							task.onDataReceived((byte[]) msg);
							synchronized (task) {
								task.notify();
							}
						}
					}
				});
				client.start(new ChatNetClient.ConnectionCallback() {
					@Override
					public void onConnected(ChatNetClient connection) {
						downloadClient = connection;
						FileDownloadTask task = new FileDownloadTask(file, context, downloadHandler, downloadTasks, downloadDao, false, connection);
						// The task is registered before the request is sent, so a reply chunk can
						// find it.
						downloadTasks.put(fileId, task);
						FileDownloadReq req = new FileDownloadReq();
						req.setCmd(26);
						req.setSeq(SeqGenerator.getInstance().nextSeq());
						req.setContactId(MainApplication.contactId);
						req.setFileId(fileId);
						// If the send fails, the handler reports failure and the task thread is
						// never started.
						try {
							connection.send(req);
						} catch (IOException e) {
							downloadHandler.sendEmptyMessage(2);
							return;
						}
						new Thread(task).start();
					}

					@Override
					public void onConnectFailed() {
						downloadHandler.sendEmptyMessage(2);
					}
				});
			}
		}.start();
	}

	/**
	 * The handler calls this only while downloading is set, since it returns early otherwise;
	 * downloading.getId() relies on that.
	 */
	private void finishDownload() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (downloadClient != null) {
			downloadClient.close();
			downloadClient = null;
		}
		downloadTasks.remove(downloading.getId());
		downloading = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyFileInfo file = files.get(position);
		// A file length of zero marks a folder here.
		if (file.getFileLength() == 0) {
			if (StringUtil.isNotEmpty(file.getFilePwd())) {
				askFolderPassword(file);
			} else {
				openFolder(file);
			}
			return;
		}
		String path = downloadDao.getDownloadedPath(file.getId());
		// A recorded path is reused only if the file still exists. Otherwise a new download
		// starts, unless one is already running; then the click does nothing.
		if (path != null && new File(path).exists()) {
			openFile(file.getFileName(), path);
		} else if (downloading == null) {
			download(file);
		}
	}

	@Override
	public void onBackPressed() {
		// At the root, back leaves the activity; inside a folder it pops one level and reloads the
		// parent.
		if (folderPath.isEmpty()) {
			super.onBackPressed();
		} else {
			folderPath.removeLast();
			loadFiles();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_tab_private:
			switchTab(0);
			break;
		case R.id.tv_tab_public:
			switchTab(1);
			break;
		// The remaining click targets, the left image and its layout, act as back.
		default:
			onBackPressed();
			break;
		}
	}
}
