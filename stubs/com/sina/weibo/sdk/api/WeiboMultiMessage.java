// Stand-in for the Sina Weibo share SDK: the message a share request carries.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public WebpageObject mediaObject;
}
