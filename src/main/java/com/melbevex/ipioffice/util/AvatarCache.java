package com.melbevex.ipioffice.util;

/**
 * 头像的内存缓存：企业联系人以 id 为键，个人联系人以 "p_"+id 为键
 */
public class AvatarCache extends BitmapCache {

	private static final AvatarCache instance = new AvatarCache();

	public static AvatarCache getInstance() {
		return instance;
	}
}
