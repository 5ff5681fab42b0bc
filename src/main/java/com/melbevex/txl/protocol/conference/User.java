/*
 * A Serializable type with no fields besides its fixed serialVersionUID.
 */
package com.melbevex.txl.protocol.conference;

import java.io.Serializable;

/**
 * 会议成员
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
}
