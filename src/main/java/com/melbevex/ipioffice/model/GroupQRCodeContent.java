/*
 * A plain bean holding entId, conversationId and the int flags isNetGroup and nameType, each with
 * a getter and a setter.
 */
package com.melbevex.ipioffice.model;

/**
 * 群二维码内容（转成 JSON 写入二维码）
 */
public class GroupQRCodeContent {
	private int entId;
	private String conversationId;
	private int isNetGroup;
	private int nameType;

	public int getEntId() { return entId; }
	public String getConversationId() { return conversationId; }
	public int getIsNetGroup() { return isNetGroup; }
	public int getNameType() { return nameType; }
	public void setEntId(int entId) { this.entId = entId; }
	public void setConversationId(String conversationId) { this.conversationId = conversationId; }
	public void setIsNetGroup(int isNetGroup) { this.isNetGroup = isNetGroup; }
	public void setNameType(int nameType) { this.nameType = nameType; }
}
