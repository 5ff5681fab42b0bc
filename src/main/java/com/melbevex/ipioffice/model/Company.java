/*
 * A serializable company entry for a personal contact: a type code, the company name in title and
 * the job in possion.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * 个人联系人公司（title 为公司名，possion 为职位）
 */
public class Company implements Serializable {
	private static final long serialVersionUID = 1L;
	private int type;
	private String title;
	private String possion;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getPossion() { return possion; }
	public void setPossion(String possion) { this.possion = possion; }
}
