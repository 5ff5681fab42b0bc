/*
 * The concurrent map lets the accept and reader threads read entries while others add or remove
 * them; it rejects null keys and values.
 */
package com.melbevex.ipioffice.fileThread;

import com.melbevex.ipioffice.model.LANDownload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本机在局域网内等待对方推送的文件，按 sourceId 登记；FileThreadManager 的服务据此接收
 */
public class LanDownloadRegistry {
	public static Map<Long, LANDownload> downloads = new ConcurrentHashMap<Long, LANDownload>();
}
