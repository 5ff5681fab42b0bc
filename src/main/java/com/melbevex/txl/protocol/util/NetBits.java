/*
 * Reads and writes big-endian numbers and GBK strings in a byte array, each call taking its
 * position from a shared OffSet and moving it past the field. Fixed strings always occupy their
 * full width; terminated strings occupy their capped bytes plus one terminator, the count
 * getUnfixedStringLen reports, so message classes can size a buffer before writing. A buffer too
 * short for a field makes the array access or copy throw.
 */
package com.melbevex.txl.protocol.util;

import java.nio.charset.Charset;

/**
 * <p>Description: 网络字节序（大端）读写工具，字符串为 GBK 编码</p>
 * 定长字符串不足补 0；变长字符串（_MaxLen）写字符串字节再写结束符，连同结束符不超过 maxLen 字节。
 */
public class NetBits {
	private static final Charset GBK = Charset.forName("GBK");

	public static byte getByte(byte[] data, OffSet offSet) {
		return data[offSet.add(1)];
	}

	public static byte[] getBytes(byte[] data, OffSet offSet, int len) {
		byte[] dest = new byte[len];
		System.arraycopy(data, offSet.add(len), dest, 0, len);
		return dest;
	}

	public static short getShort(byte[] data, OffSet offSet) {
		int p = offSet.add(2);
		// Masking with 0xff stops sign extension: bytes 0x80 0x01 give 0x8001, which as a short is
		// -32767.
		return (short) (((data[p] & 0xff) << 8) | (data[p + 1] & 0xff));
	}

	public static int getInt(byte[] data, OffSet offSet) {
		int p = offSet.add(4);
		return ((data[p] & 0xff) << 24) | ((data[p + 1] & 0xff) << 16)
				| ((data[p + 2] & 0xff) << 8) | (data[p + 3] & 0xff);
	}

	public static long getLong(byte[] data, OffSet offSet) {
		// Left-to-right evaluation reads the high int first; masking the low int keeps its sign
		// bit out of the high half.
		return ((long) getInt(data, offSet) << 32) | (getInt(data, offSet) & 0xFFFFFFFFL);
	}

	/**
	 * <p>Description: 读定长字符串，遇 0 截止</p>
	 */
	public static String getString(byte[] data, OffSet offSet, int len) {
		int p = offSet.add(len);
		int n = 0;
		// Stops at the first zero byte, but the offset has already moved the full len, so padding
		// is skipped.
		while (n < len && data[p + n] != 0) {
			n++;
		}
		return new String(data, p, n, GBK);
	}

	/**
	 * <p>Description: 读变长字符串，读到结束符为止（结束符一并跳过）</p>
	 */
	public static String getString_MaxLen(byte[] data, OffSet offSet, int maxLen, byte end) {
		int p = offSet.add(0);
		int n = 0;
		// Scans at most maxLen - 1 bytes; the offset then moves past the string and one more byte,
		// the terminator.
		while (n < maxLen - 1 && data[p + n] != end) {
			n++;
		}
		offSet.add(n + 1);
		return new String(data, p, n, GBK);
	}

	/**
	 * <p>Description: 变长字符串在消息中所占字节数（含结束符）</p>
	 */
	public static int getUnfixedStringLen(String s, int maxLen) {
		// Example: "abc" with maxLen 5 takes 4 bytes; a 70-byte string with maxLen 64 counts as 63
		// + 1 = 64; null counts only the terminator.
		return s == null ? 1 : Math.min(s.getBytes(GBK).length, maxLen - 1) + 1;
	}

	public static void putByte(byte[] data, OffSet offSet, byte value) {
		data[offSet.add(1)] = value;
	}

	public static void putShort(byte[] data, OffSet offSet, short value) {
		int p = offSet.add(2);
		data[p] = (byte) (value >> 8);
		data[p + 1] = (byte) value;
	}

	public static void putInt(byte[] data, OffSet offSet, int value) {
		int p = offSet.add(4);
		for (int i = 0; i < 4; i++) {
			data[p + i] = (byte) (value >> (24 - 8 * i));
		}
	}

	public static void putLong(byte[] data, OffSet offSet, long value) {
		putInt(data, offSet, (int) (value >> 32));
		putInt(data, offSet, (int) value);
	}

	public static void putBytes(byte[] data, int pos, byte[] src) {
		System.arraycopy(src, 0, data, pos, src.length);
	}

	public static void putBytes(byte[] data, OffSet offSet, byte[] src) {
		putBytes(data, offSet, src, src.length);
	}

	public static void putBytes(byte[] data, OffSet offSet, byte[] src, int len) {
		int p = offSet.add(len);
		// The guard lets a null src through when len is 0, as the message writers pass for empty
		// content.
		if (len > 0) {
			System.arraycopy(src, 0, data, p, len);
		}
	}

	/**
	 * <p>Description: 写定长字符串，超长截断，不足补 0</p>
	 */
	public static void putString(byte[] data, OffSet offSet, String s, int len) {
		int p = offSet.add(len);
		byte[] b = s == null ? new byte[0] : s.getBytes(GBK);
		int n = Math.min(b.length, len);
		System.arraycopy(b, 0, data, p, n);
		for (int i = n; i < len; i++) {
			data[p + i] = 0;
		}
	}

	/**
	 * <p>Description: 写变长字符串加结束符，共 getUnfixedStringLen(s, maxLen) 个字节</p>
	 */
	public static void putString_MaxLen(byte[] data, OffSet offSet, String s, int maxLen, byte end) {
		byte[] b = s == null ? new byte[0] : s.getBytes(GBK);
		int n = Math.min(b.length, maxLen - 1);
		int p = offSet.add(n + 1);
		System.arraycopy(b, 0, data, p, n);
		data[p + n] = end;
	}

	/**
	 * <p>Description: 16 位二进制串，高位在前，不足补 0</p>
	 */
	public static String shortToBinaryString(short value) {
		// Setting bit 16 forces 17 digits so leading zeros survive, and substring(1) drops that
		// bit. Example: 5 gives 0000000000000101.
		return Integer.toBinaryString(0x10000 | (value & 0xffff)).substring(1);
	}

	public static int toSignedInt(long value) {
		// Keeps the low 32 bits: 0xFFFFFFFFL becomes -1.
		return (int) value;
	}

	public static long toUnsignedLong(int value) {
		// Example: -1 becomes 4294967295.
		return value & 0xFFFFFFFFL;
	}
}
