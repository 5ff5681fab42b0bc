package com.melbevex.ipioffice.util;

public class StringUtil2 {
	/**
	 * 是否为非空字符串
	 */
	public static boolean isNotEmpty(String key){
		return key!=null&&key.length()>0;
	}
}
