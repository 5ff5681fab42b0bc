package com.melbevex.txl.protocol.message;

/**
 * <p>Description: 协议对象的标记接口，命令字由调用处直接给出</p>
 */
public interface MessageConstant {
}
