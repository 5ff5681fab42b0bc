/*
 * Groups the context, file description and handler for one file this device serves on the local
 * network; all three are final and fixed by the constructor.
 */
package com.melbevex.ipioffice.model;

import android.content.Context;
import android.os.Handler;

/**
 * 局域网内由本机提供下载的文件（按 sourceId 登记，供局域网文件服务读取）
 */
public class LANDownload {
	public final Context context;
	public final FileSendInfo fileInfo;
	public final Handler handler;

	public LANDownload(Context context, FileSendInfo fileInfo, Handler handler) {
		this.context = context;
		this.fileInfo = fileInfo;
		this.handler = handler;
	}
}
