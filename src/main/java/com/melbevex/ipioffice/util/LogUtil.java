/*
 * Static logging wrappers, gated first by debug and then by level.
 */
package com.melbevex.ipioffice.util;

import android.util.Log;

/**
 * 日志工具：debug 为 false 时不输出，level 以下级别的日志不输出
 */
public class LogUtil {

	/**
	 * Compared with Android's ascending priority constants; e.g. level WARN lets only warn and e
	 * through.
	 */
	public static int level = Log.VERBOSE;

	/**
	 * Defaults to false, so nothing is logged until it is set to true.
	 */
	public static boolean debug = false;

	public static void verbose(String tag, String msg) {
		if (debug && level <= Log.VERBOSE) Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (debug && level <= Log.DEBUG) Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (debug && level <= Log.INFO) Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		if (debug && level <= Log.WARN) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (debug && level <= Log.ERROR) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (debug && level <= Log.ERROR) Log.e(tag, msg, t);
	}
}
