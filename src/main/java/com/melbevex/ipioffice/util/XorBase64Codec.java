/*
 * Encodes text by taking its GBK bytes, XORing them with an 8-byte key built from a fixed long,
 * and Base64-encoding the result; decode runs the same steps in reverse. XORing twice with the
 * same key restores the bytes, so xorWithKey serves both directions. In either direction, any
 * exception is swallowed and null is returned.
 */
package com.melbevex.ipioffice.util;

import android.util.Base64;

/**
 * 异或-64编码
 */
public class XorBase64Codec {

    /**
     * 独有编码
     * @param sms
     * @return
     */
    public static String encode(String sms) {
        String encodedStr = null;
        try {
            // A null sms throws inside the try, so encode returns null.
            encodedStr = Base64.encodeToString(xorWithKey(sms.getBytes("GBK")), Base64.DEFAULT);
        } catch (Exception e) {}

        return encodedStr;
    }

    /**
     * 长整型转换成byte数组
     * @param values
     * @return
     */
	private static byte[] longToBytes(long values) {
		byte[] arr = new byte[8];
		for (int i = 0; i < arr.length; i++) {
			// The bytes are written big-endian: i = 0 shifts by 56, so the most significant byte
			// comes first, and i = 7 shifts by 0. For 0x0102030405060708L the array is 01 02 03 04
			// 05 06 07 08.
			int offset = 64 - (i + 1) * 8;
			arr[i] = (byte) ((values >>> offset) & 0xff);
		}
		return arr;
	}

    /**
     * 独有算法，用于异或消息内容
     * @param bs
     */
	public static byte[] xorWithKey(byte[] bs) {
		long KEY = 8896391982563141749L;
		byte[] arr = longToBytes(KEY);
		for (int i = 0; i < bs.length; i++) {
			// Changes bs in place and returns the same array. The key bytes repeat every 8
			// positions, so index 8 uses key byte 8 % 8 = 0.
			bs[i] = (byte) (arr[i % arr.length] ^ bs[i]);
		}
		return bs;
	}

    /**
     * 独有解码
     * @param smsEncode
     * @return
     */
    public static String decode(String smsEncode) {
        String decodedStr = null;
        try {
            byte[] decodeByte = xorWithKey(Base64.decode(smsEncode, Base64.DEFAULT));
            // The charset must match the GBK used in encode, or non-ASCII text would come back
            // garbled.
            decodedStr = new String(decodeByte, "GBK");
        } catch (Exception e) {}
        return decodedStr;
    }
}
