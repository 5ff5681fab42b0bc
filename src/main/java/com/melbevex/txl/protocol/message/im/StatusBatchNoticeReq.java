package com.melbevex.txl.protocol.message.im;

/**
 * 批量状态通知
 */
public class StatusBatchNoticeReq extends BaseMessage {
}
