/*
 * Computes a file's default block length and keeps block lengths and per-block progress in the
 * private "fileBlock" preferences. Each write uses commit, so it blocks the calling thread until
 * the value is stored.
 */
package com.melbevex.ipioffice.fileThread;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 文件分块的块长和各块进度：块长存在 sourceId+"BlockLength"（long），第 i 块已传字节数存在 ""+sourceId+i（int）
 */
public class BlockLengthStore {
	/** 块长不小于 64K，文件最多分 64 块 */
	private static final int MIN_BLOCK_LENGTH = 64 * 1024;
	private static final int MAX_BLOCK_COUNT = 64;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("fileBlock", Context.MODE_PRIVATE);
	}

	/**
	 * 按文件长度取默认块长；空文件为 0（调用方按 1 块处理）
	 */
	public static int getBlockLength(long fileLength) {
		if (fileLength <= 0) {
			return 0;
		}
		// Rounds fileLength/64 up and raises the result to at least 64K. For example, 10,485,760
		// bytes gives 163,840, while 1,000,000 gives 15,625, which becomes 65,536, so the file
		// splits into 16 blocks.
		return (int) Math.max(MIN_BLOCK_LENGTH, (fileLength + MAX_BLOCK_COUNT - 1) / MAX_BLOCK_COUNT);
	}

	public static long getSavedLong(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	public static int getSavedInt(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	public static void put(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void put(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/** 删除记录，之后读到的是默认值 */
	public static void reset(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}
}
