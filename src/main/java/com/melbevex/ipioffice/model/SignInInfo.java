package com.melbevex.ipioffice.model;

/**
 * 签到记录
 */
public class SignInInfo {
	/** 签到时间 yyyy-MM-dd HH:mm:ss */
	public String signTime;
	/** 签到地点，不校验地点时为空 */
	public String address;
}
