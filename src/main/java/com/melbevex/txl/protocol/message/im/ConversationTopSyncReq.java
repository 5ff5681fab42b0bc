/*
 * A BaseMessage carrying a whole list of ConversationTopPo entries, each a conversation id with
 * its sort position, held by reference.
 */
package com.melbevex.txl.protocol.message.im;

import java.util.List;

/**
 * 新客户端会话置顶请求
 * 
 */
public class ConversationTopSyncReq extends BaseMessage {

	private List<ConversationTopPo> conversationTopList;

	public List<ConversationTopPo> getConversationTopList() {
		return conversationTopList;
	}

	public void setConversationTopList(
			List<ConversationTopPo> conversationTopList) {
		this.conversationTopList = conversationTopList;
	}

}
