/*
 * Conversation record that also serves as the envelope of an outgoing message. On top of what
 * BaseMessage carries, it adds conversation identity, recipients, sender, content and delivery
 * markers. Every field goes through a plain getter and setter with no checks, so the formats in
 * the class note are kept only by the code that fills these fields.
 */
package com.melbevex.ipioffice.model;

/**
 * 会话（Msg_Chat 一行），也作为发出消息的信封。id 即会话 uid；recipientIds 形如 "3_联系人id"、
 * "1_部门id"、"4_群成员id"；单聊 conversationId 为两个联系人 id 由小到大以 "_" 连接
 */
public class TranObject extends BaseMessage {
	private static final long serialVersionUID = 1L;
	private int id;
	/**
	 * Example: a one-to-one chat between contacts 42 and 7 gets "7_42", smaller id first, so both
	 * sides derive the same string.
	 */
	private String conversationId;
	private String name;
	/**
	 * Defaults to 1, like Recent.nameType, so an object never given a name type reports 1.
	 */
	private int nameType = 1;
	/**
	 * Example: a message to contact 12 and department 5 lists "3_12" and "1_5". The setter stores
	 * the given array itself, not a copy.
	 */
	private String[] recipientIds;
	private long managerId;
	private int isNetGroup;
	private String sendTime;
	private String content;
	private long senderId;
	private int type;
	private int msgMode;
	private String msgId;
	private int msgToken;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getConversationId() { return conversationId; }
	public void setConversationId(String conversationId) { this.conversationId = conversationId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getNameType() { return nameType; }
	public void setNameType(int nameType) { this.nameType = nameType; }
	public String[] getRecipientIds() { return recipientIds; }
	public void setRecipientIds(String[] recipientIds) { this.recipientIds = recipientIds; }
	public long getManagerId() { return managerId; }
	public void setManagerId(long managerId) { this.managerId = managerId; }
	public int getIsNetGroup() { return isNetGroup; }
	public void setIsNetGroup(int isNetGroup) { this.isNetGroup = isNetGroup; }
	public String getSendTime() { return sendTime; }
	public void setSendTime(String sendTime) { this.sendTime = sendTime; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public long getSenderId() { return senderId; }
	public void setSenderId(long senderId) { this.senderId = senderId; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getMsgMode() { return msgMode; }
	public void setMsgMode(int msgMode) { this.msgMode = msgMode; }
	public String getMsgId() { return msgId; }
	public void setMsgId(String msgId) { this.msgId = msgId; }
	public int getMsgToken() { return msgToken; }
	public void setMsgToken(int msgToken) { this.msgToken = msgToken; }
}
