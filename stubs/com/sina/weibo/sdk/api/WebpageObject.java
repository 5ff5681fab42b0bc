// Stand-in for the Sina Weibo share SDK (not served by any registry): the web page a share carries.
package com.sina.weibo.sdk.api;

public class WebpageObject {
	public String title;
	public String description;
	public String actionUrl;
	public byte[] thumbData;
	public String identify;
}
