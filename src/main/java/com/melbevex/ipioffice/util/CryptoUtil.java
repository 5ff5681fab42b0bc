/*
 * Encrypts and decrypts strings with AES under a key hashed from the caller's key, hex-encoding
 * the ciphertext so it can be stored and compared as text.
 */
package com.melbevex.ipioffice.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地配置（手机号、密码）的加解密：AES，密钥取调用方所给 key 的 MD5。
 * 同一明文同一 key 得到同一密文（十六进制大写），登录页据此比较密码。
 */
public class CryptoUtil {

	public static String encrypt(String key, String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				// Two uppercase hex digits per byte, e.g. 0x0A becomes "0A".
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure gives an empty string, unlike null input, which gives null.
			return "";
		}
	}

	/**
	 * 空串或无法解密的内容返回空串
	 */
	public static String decrypt(String key, String enc) {
		if (enc == null) {
			return null;
		}
		try {
			// Each hex pair becomes one byte; an odd trailing digit is dropped by the integer
			// division.
			byte[] in = new byte[enc.length() / 2];
			for (int i = 0; i < in.length; i++) {
				in[i] = (byte) Integer.parseInt(enc.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// MD5 yields 16 bytes, so the cipher runs as AES-128.
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"));
		return cipher;
	}
}
