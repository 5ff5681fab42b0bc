/*
 * A BaseMessage naming one message by conversationId and msgId, together with a long array of
 * member ids; the setter keeps the caller's array rather than a copy.
 */
package com.melbevex.txl.protocol.message.im;

public class MsgBackReq extends BaseMessage {
    private String conversationId;
    private long[] members;
    private String msgId;

    public String getConversationId() {
        return conversationId;
    }

    public long[] getMembers() {
        return members;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setMembers(long[] members) {
        this.members = members;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

 
}
