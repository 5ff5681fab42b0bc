/*
 * Four public int flags for the gesture password settings.
 */
package com.melbevex.ipioffice.model;

/**
 * 手势密码设置（T_GESTURE_PWD），1 开启 0 关闭
 */
public class GestureInfo {
	public int safety_sign;
	public int gesture_group;
	public int gesture_oa;
	public int gesture_person;
}
