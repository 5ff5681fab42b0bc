/*
 * Serializable holder for a place's name, address, latitude and longitude, all as public fields.
 */
package com.melbevex.ipioffice.model;

import java.io.Serializable;

/**
 * 聊天中发送的位置（以 JSON 作为消息内容）
 */
public class Location implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String address;
	public double latitude;
	public double longitude;
}
