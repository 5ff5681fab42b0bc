/*
 * Builds a request signature: for fields "a,b" it hashes "a=<a>&b=<b>&key=<key>" with
 * StringUtil.md5 and upper-cases the hex; a field missing from params appears as "null".
 */
package com.melbevex.ipioffice.util;

import com.alibaba.fastjson.JSONObject;

/**
 * OA 接口签名：按 fields 所列顺序拼接 "名=值&..."，末尾加 "key=密钥"，取 MD5 大写
 */
public class SignUtil {

	public static String sign(JSONObject params, String fields, String key) {
		StringBuilder sb = new StringBuilder();
		for (String field : fields.split(",")) {
			sb.append(field).append('=').append(params.getString(field)).append('&');
		}
		sb.append("key=").append(key);
		return StringUtil.md5(sb.toString()).toUpperCase();
	}
}
