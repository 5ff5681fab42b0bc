package com.melbevex.ipioffice.c;

/**
 * HomeKeyEventReceiver 记录的标志：是否按过home键或最近任务键(d)，以及首次按下的时间(f)。
 */
public class d {
	public static boolean d;
	public static long f;
}
