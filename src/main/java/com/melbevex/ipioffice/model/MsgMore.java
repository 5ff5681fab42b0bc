/*
 * Immutable menu entry pairing an image id, a label and an item id; only the constructor sets
 * them.
 */
package com.melbevex.ipioffice.model;

/**
 * 聊天界面“更多”面板中的一项
 */
public class MsgMore {
	private int imgId;
	private String name;
	private int id;

	public MsgMore(int imgId, String name, int id) {
		this.imgId = imgId;
		this.name = name;
		this.id = id;
	}

	public int getImgId() { return imgId; }
	public String getName() { return name; }
	public int getId() { return id; }
}
