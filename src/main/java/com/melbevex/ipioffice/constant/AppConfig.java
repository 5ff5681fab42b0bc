/*
 * Holds app-wide switches and tab state as static fields of a class that cannot be instantiated.
 * Every field starts as false or 0 until other code sets it.
 */
package com.melbevex.ipioffice.constant;

/**
 * 运行期全局开关（手势密码、主界面标签页）
 */
public final class AppConfig {

	/**
	 * The private constructor blocks instances; all members are used statically.
	 */
	private AppConfig() {
	}

	/** 手势密码总开关（safety_sign == 1），开启时发起聊天、分享、转发名片前先验证手势 */
	public static boolean safetyEnabled;
	/** 手势密码保护组织通讯录标签页（gesture_group == 1） */
	public static boolean groupGestureEnabled;
	/** 手势密码保护办公标签页（gesture_oa == 1） */
	public static boolean oaGestureEnabled;
	/** 手势密码保护个人标签页（gesture_person == 1） */
	public static boolean personGestureEnabled;

	/** 验证通过后清除的待验证标志 */
	public static boolean safetyCheckManager;
	/**
	 * Same role as safetyCheckManager, for the contacts area.
	 */
	public static boolean safetyCheckContacts;
	/**
	 * Same role, for the community area.
	 */
	public static boolean safetyCheckCommunity;
	/** 手势验证界面被取消 */
	public static boolean safetyCancelled;

	public static boolean showReceiverFlag;
	public static boolean tabChangeFlag;
	public static int currentTab;
	public static int lastTab;
}
