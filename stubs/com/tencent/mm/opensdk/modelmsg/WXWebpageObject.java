// Stand-in for the WeChat open SDK (served only as an AAR): the web page a share carries.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
