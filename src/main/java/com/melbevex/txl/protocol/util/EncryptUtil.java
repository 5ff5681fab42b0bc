/*
 * XOR-masks a byte array with a 64-bit factor into a new array.
 */
package com.melbevex.txl.protocol.util;

/**
 * <p>Description: 消息体加密</p>
 */
public class EncryptUtil {

	/**
	 * <p>Description: 与加密因子的 8 个字节（大端）循环异或，再做一次即还原；因子为 0 时内容不变</p>
	 */
	public static byte[] CoverXor(byte[] data, long factor) {
		byte[] dest = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// Byte i uses factor byte i mod 8, most significant first: with factor
			// 0x0102030405060708, bytes 0 and 8 are XORed with 0x01 and byte 7 with 0x08.
			dest[i] = (byte) (data[i] ^ (factor >>> (56 - 8 * (i % 8))));
		}
		return dest;
	}
}
