package com.melbevex.txl.protocol.message.contact;

/**
 * 部门（增量同步），字段同 Dept205
 */
public class DeptInc205 extends Dept205 {
}
