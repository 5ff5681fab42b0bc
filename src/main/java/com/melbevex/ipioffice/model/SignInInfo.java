package com.melbevex.ipioffice.model;

/**
 * 签到记录
 */
public class SignInInfo {
}
