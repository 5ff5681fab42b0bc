package com.melbevex.txl.protocol.message.im;

/**
 * 业务推送
 */
public class BusinessPushInfoReq extends BaseMessage {
}
