/*
 * Plain static fields with no locking or volatile, read and written directly by any class in the
 * process.
 */
package com.melbevex.ipioffice.receiver;

/**
 * HomeKeyEventReceiver 记录的标志：是否按过home键或最近任务键(homeKeyPressed)，以及首次按下的时间(homeKeyPressedAt)。
 */
public class HomeKeyState {
	public static boolean homeKeyPressed;
	public static long homeKeyPressedAt;
}
