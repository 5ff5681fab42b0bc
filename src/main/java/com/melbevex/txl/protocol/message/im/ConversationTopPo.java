/*
 * A Serializable pair of a conversation id and its sort position, used as one entry in
 * conversation pinning lists; toString prints both fields.
 */
package com.melbevex.txl.protocol.message.im;

import java.io.Serializable;

public class ConversationTopPo implements Serializable{
    /**
     * Fixed at 1, so Java serialization treats stored forms as compatible until this value is
     * changed.
     */
    private static final long serialVersionUID = 1L;
	private String conversationId;
	private int conSort;
	public int getConSort() {
		return conSort;
	}
	public String getConversationId() {
		return conversationId;
	}
	public void setConSort(int conSort) {
		this.conSort = conSort;
	}
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}
	@Override
	public String toString() {
		return "ConversationTopPo [conversationId=" + conversationId
				+ ", conSort=" + conSort + "]";
	}
	
}
