// Stand-in for the strange-calls number-marking SDK: how many people marked a number, and as what.
package com.aspire.strangecallssdk.bean;

public class MarkNumber {
	public int markTotal;
	public String markContent;
}
