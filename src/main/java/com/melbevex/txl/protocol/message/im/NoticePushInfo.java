/*
 * A Serializable record of one pushed notice, holding its ids, text, links, issuer details and
 * several integer codes, with getters, setters and a toString that prints all fifteen fields. The
 * Morphia Entity annotation lets it be mapped as a MongoDB document. noClassnameStored keeps
 * Morphia from writing the Java class name into each stored document.
 */
package com.melbevex.txl.protocol.message.im;

import com.google.code.morphia.annotations.Entity;

import java.io.Serializable;

/**
 * 推送通知
 * 
 */
@Entity(noClassnameStored = true)
public class NoticePushInfo implements Serializable {
	/**
	 * Package-private rather than private, which Java serialization still accepts, since it only
	 * needs the field to be static, final, of type long and named this way.
	 */
	static final long serialVersionUID = 1L;
	private int busType;
	private String content;
	private long eid;
	private long id;
	private String imageUrl;
	private int impFlag;// 是否是重要消息0：普通 1：加急 2：重要
	private String issuedTime;
	private String issuer;
	private int openType;// 端上打开通知公告方式
	private String pc_url;
	private long recipientId;
	private int seq;
	private int source;// 1 公告建议 通过 2 领导信箱 通过 4.通讯录录入
	private String title;
	private String url;;// 手机端 通知公告url

	public int getBusType() {
		return busType;
	}

	public String getContent() {
		return content;
	}

	public long getEid() {
		return eid;
	}

	public long getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getImpFlag() {
		return impFlag;
	}

	public String getIssuedTime() {
		return issuedTime;
	}

	public String getIssuer() {
		return issuer;
	}

	public int getOpenType() {
		return openType;
	}

	public String getPc_url() {
		return pc_url;
	}

	public long getRecipientId() {
		return recipientId;
	}

	public int getSeq() {
		return seq;
	}

	public int getSource() {
		return source;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setBusType(int busType) {
		this.busType = busType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setEid(long eid) {
		this.eid = eid;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImpFlag(int impFlag) {
		this.impFlag = impFlag;
	}

	public void setIssuedTime(String issuedTime) {
		this.issuedTime = issuedTime;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public void setOpenType(int openType) {
		this.openType = openType;
	}

	public void setPc_url(String pc_url) {
		this.pc_url = pc_url;
	}

	public void setRecipientId(long recipientId) {
		this.recipientId = recipientId;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Prints fields in a different order from their declarations, starting with eid, recipientId
	 * and seq; content and url are printed in full.
	 */
	@Override
	public String toString() {
		return "NoticePushInfo [eid=" + eid + ", recipientId=" + recipientId
				+ ", seq=" + seq + ", id=" + id + ", title=" + title
				+ ", issuer=" + issuer + ", issuedTime=" + issuedTime
				+ ", content=" + content + ", url=" + url + ", imageUrl="
				+ imageUrl + ", busType=" + busType + ", source=" + source
				+ ", openType=" + openType + ", pc_url=" + pc_url
				+ ", impFlag=" + impFlag + "]";
	}

}
