/*
 * Downloads a URL on a background thread into the application's apk directory, shows progress in
 * notification 997, and opens the saved file when done. start() clears finished and spawns a
 * thread, which posts the ongoing notification and then runs download(). download() reads 1 MB
 * chunks and calls updateProgress, which posts to progressHandler; that handler runs on the looper
 * of the thread that built the task and redraws the RemoteViews. On success the handler swaps 997
 * for completion notification 996 and launches a viewer. Failures go through errorHandler, which
 * toasts and then removes 997. The optional listener Handler gets what 0 with a percent in arg1
 * for progress, 1 at the end and 2 on failure.
 */
package com.melbevex.ipioffice.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/*
 * http文件下载，在通知栏显示进度
 */
public class DownloadTask {
	/**
	 * True while idle; start() clears it, the read loop stops once it is true again, and a true
	 * value after the loop means the partial file is deleted.
	 */
	private boolean finished;

	private String url;

	private int downloadedBytes;

	/**
	 * Comes from the content length, so it is -1 when the server sends none, which switches
	 * updateProgress to size-only mode.
	 */
	private int totalBytes;

	private File apkFile;

	private Context context;

	private String apkDir;

	private String fileName;

	private int readCount;

	private int lastPercent;

	private NotificationManager notificationManager;

	private Notification notification;

	private Handler listener;

	/**
	 * what 0 redraws progress, 1 completes and opens the file, 2 just removes the ongoing
	 * notification; an arg1 below zero gives an indeterminate bar and omits the percent text, e.g.
	 * arg1 -1 shows only the formatted size.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				RemoteViews view = notification.contentView;
				view.setTextViewText(R.id.rate,
						StringUtil.formatFileSize(downloadedBytes)
								+ (msg.arg1 < 0 ? "" : "   " + msg.arg1 + "%"));
				view.setProgressBar(R.id.progress, 100, Math.max(msg.arg1, 0),
						msg.arg1 < 0);
				notificationManager.notify(997,
						notification);
				break;
			case 1:
				notificationManager.cancel(997);
				showNotification(996);
				openFile(apkFile);
				break;
			case 2:
				notificationManager.cancel(997);
				break;
			}
		}
	};

	/**
	 * what 0 reports a connection failure and 1 a missing server file; either way it then sends 2
	 * so the progress notification is removed.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				DialogUtil.showToast(context, "服务器连接失败，请稍后再试！");
				break;
			case 1:
				DialogUtil.showToast(context, "服务器端文件不存在，下载失败！");
				break;
			}
			progressHandler.sendEmptyMessage(2);
		}
	};

	/**
	 * 构造方法，用于接收下载所需的参数
	 * 
	 * @param context
	 * 
	 * @param url
	 *            下载地址
	 * @param handler
	 *            接收下载进度和结果的Handler
	 */
	public DownloadTask(Context context, String url, Handler handler) {
		this.context = context;
		this.listener = handler;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		finished = true;
		this.url = url;
		fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		apkDir = ((MainApplication) context.getApplicationContext())
				.getApkDir();
	}

	/**
	 * 打开文件
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = getMimeType(f);
		intent.setDataAndType(Uri.fromFile(f), type);

		context.startActivity(intent);
	}

	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 */
	private String getMimeType(File file) {
		String mimeType = "";
		String fName = file.getName();
		/* 获取文件的后缀名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1,
				fName.length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf")
				|| end.equals("ogg") || end.equals("wav")) {
			mimeType = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			mimeType = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			mimeType = "image";
		} else if (end.equals("apk")) {
			mimeType = "application/vnd.android.package-archive";
		} else {
			mimeType = "*";
		}
		if (!end.equals("apk")) {
			mimeType += "/*";
		}
		return mimeType;
	}

	/**
	 * 下载线程
	 */
	private void download() {
		InputStream inStream = null;
		FileOutputStream fos = null;
		try {
			// 初始化
			readCount = 0;
			downloadedBytes = 0;
			totalBytes = 0;
			lastPercent = 0;
			URL uRl = new URL(url);
			URLConnection uRLConnection = uRl.openConnection();
			uRLConnection.connect();
			// 获得文件长度
			totalBytes = uRLConnection.getContentLength();
			// 获得输入流
			inStream = uRLConnection.getInputStream();
			// A null stream is only logged; the read below then throws and the generic catch
			// reports a connection failure.
			if (inStream == null) {
				Log.e("ERROR_INFO", "文件下载失败");
			}
			apkFile = new File(apkDir + File.separator + fileName);
			if (!apkFile.exists()) {
				apkFile.createNewFile();
			}
			// 下载
			fos = new FileOutputStream(apkFile);
			// 数据缓冲区
			byte[] buffer = new byte[1024 * 1024];
			// finished is checked before each read, so a cancel stops at a chunk boundary; read
			// returning -1 at end of stream also ends the loop.
			while (!finished && (readCount = inStream.read(buffer)) > 0) {
				fos.write(buffer, 0, readCount);
				// 更新进度
				downloadedBytes += readCount;
				updateProgress(0);
			}

			if (!finished) {
				progressHandler.sendEmptyMessage(1);
			} else {
				progressHandler.sendEmptyMessage(2);
				apkFile.delete();
			}
			// The listener gets 1 after both completion and cancellation.
			if (listener != null) {
				listener.sendEmptyMessage(1);
			}
		} catch (MalformedURLException e) {
			errorHandler.sendEmptyMessage(0);
			if (listener != null) {
				listener.sendEmptyMessage(2);
			}
		} catch (IOException e) {
			errorHandler.sendEmptyMessage(1);
			if (listener != null) {
				listener.sendEmptyMessage(2);
			}
		} catch (Exception e) {// 发生未知错误
			errorHandler.sendEmptyMessage(0);
			if (listener != null) {
				listener.sendEmptyMessage(2);
			}
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(int notifId) {
		switch (notifId) {
		case 997:
			notification = new Notification(R.drawable.logo, "正在下载",
					System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			RemoteViews contentView = new RemoteViews(
					context.getPackageName(),
					R.layout.download_notification_layout);
			contentView.setTextViewText(R.id.fileName, fileName);
			notification.contentView = contentView;
			break;
		case 996:
			PendingIntent pend = PendingIntent.getActivity(context, 0,
					new Intent(), 0);
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.logo);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setContentTitle("下载完成");
			builder.setContentText(fileName + "已下载完毕");
			builder.setContentIntent(pend);

			notification = builder.getNotification();
			finished = true;
			break;
		}
		notificationManager.notify(notifId, notification);
	}

	public void start() {
		this.finished = false;
		Thread newThread = new Thread() {
			@Override
			public void run() {
				showNotification(997);
				download();
				// Reset after download returns, so the task reads as idle whether it succeeded,
				// failed or was cancelled.
				finished = true;
			}
		};
		newThread.start();
	}

	public void updateProgress(int what) {
		// With an unknown length a -1 update is posted only if none with the same what is still
		// queued, which keeps fast reads from flooding the handler.
		if (totalBytes <= 0) {
			// 文件长度未知，只显示已下载大小
			if (!progressHandler.hasMessages(what)) {
				Message message = progressHandler.obtainMessage();
				message.what = what;
				message.arg1 = -1;
				progressHandler.sendMessage(message);
			}
			return;
		}
		int percent = (int) ((double) downloadedBytes / totalBytes * 100);
		// Updates are sent only after a rise of more than one point: with a 10,000,000-byte file,
		// the first 1 MB chunk gives 10, which beats 0 + 1 and is sent; the listener sees only
		// these known-length updates.
		if (percent > lastPercent + 1) {
			lastPercent = percent;
			// 在Handler中更新UI
			Message message = progressHandler.obtainMessage();
			message.what = what;
			message.arg1 = lastPercent;
			progressHandler.sendMessage(message);
			if (listener != null) {
				message = listener.obtainMessage();
				message.what = what;
				message.arg1 = lastPercent;
				listener.sendMessage(message);
			}
		}
	}
}
