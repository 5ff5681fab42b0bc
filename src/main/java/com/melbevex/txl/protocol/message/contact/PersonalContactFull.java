package com.melbevex.txl.protocol.message.contact;

import java.io.Serializable;

/**
 * 个人通讯录联系人
 */
public class PersonalContactFull implements Serializable {
	private static final long serialVersionUID = 1L;
}
