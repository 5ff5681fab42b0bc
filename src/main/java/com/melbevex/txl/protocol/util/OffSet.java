package com.melbevex.txl.protocol.util;

/**
 * <p>Description: 字节数组读写的当前位置，NetBits 每读写一个字段就向后移动</p>
 */
public class OffSet {
	private int offSet;

	public OffSet(int offSet) {
		this.offSet = offSet;
	}

	/**
	 * <p>Description: 后移 len 个字节，返回移动前的位置</p>
	 */
	public int add(int len) {
		int pos = offSet;
		offSet += len;
		return pos;
	}
}
