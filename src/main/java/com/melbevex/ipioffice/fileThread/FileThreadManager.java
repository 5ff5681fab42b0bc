/*
 * Runs a single listening socket on port 21025 and wraps each accepted connection in a
 * FileStreamTask. start blocks in the accept loop on its calling thread until accept throws.
 */
package com.melbevex.ipioffice.fileThread;

import com.melbevex.ipioffice.util.LogUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 局域网文件服务：在 Wi-Fi 下监听 21025 端口，对方手机连上后按上传握手把文件推给本机，
 * 每个连接由一个 FileStreamTask 接收（接收的文件登记在 LanDownloadRegistry.downloads）
 */
public class FileThreadManager {
	public static final int PORT = 21025;
	private static final FileThreadManager instance = new FileThreadManager();
	private final String tag = FileThreadManager.class.getName();
	private ServerSocket serverSocket;

	public static FileThreadManager getInstance() {
		return instance;
	}

	/**
	 * 启动服务并在调用线程上接受连接；已在运行时直接返回
	 */
	public void start() {
		ServerSocket server;
		// The lock covers only the check and the creation, so a second caller returns at once
		// while the first keeps accepting.
		synchronized (this) {
			if (serverSocket != null) {
				return;
			}
			try {
				serverSocket = new ServerSocket(PORT);
			} catch (IOException e) {
				LogUtil.e(tag, "局域网文件服务启动失败: " + e);
				return;
			}
			server = serverSocket;
		}
		try {
			while (true) {
				Socket socket = server.accept();
				try {
					new FileStreamTask(socket);
				} catch (IOException e) {
					LogUtil.e(tag, "局域网连接出错: " + e);
					try {
						socket.close();
					} catch (IOException ignored) {
					}
				}
			}
		} catch (IOException e) {
			LogUtil.e(tag, "局域网文件服务已停止: " + e);
		} finally {
			synchronized (this) {
				// Clearing the field lets a later start open the port again.
				serverSocket = null;
			}
		}
	}
}
