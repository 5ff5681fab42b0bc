/*
 * Compresses and decompresses byte arrays in memory with the JDK gzip streams, turning any
 * IOException into an unchecked IllegalStateException.
 */
package com.melbevex.txl.protocol.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * <p>Description: 消息体 gzip 压缩、解压</p>
 */
public class ZipUtil {

	public static byte[] gZip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(bos);
			gzip.write(data);
			// Closing finishes the deflater and writes the gzip trailer; reading bos before this
			// would give incomplete output.
			gzip.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	public static byte[] unGZip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The constructor reads the gzip header, so input that is not gzip fails here and
			// surfaces as IllegalStateException.
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			byte[] buf = new byte[1024];
			int n;
			while ((n = gzip.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			gzip.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}
}
