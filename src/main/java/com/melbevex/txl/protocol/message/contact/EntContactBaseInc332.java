package com.melbevex.txl.protocol.message.contact;

/**
 * 企业联系人（增量同步），字段同 EntContactBase332
 */
public class EntContactBaseInc332 extends EntContactBase332 {
}
