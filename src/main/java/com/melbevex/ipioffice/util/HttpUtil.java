/*
 * Sends HTTP requests through one private helper that POSTs a body when given, otherwise issues a
 * GET, and returns the response text only on status 200. Failures and other statuses are logged
 * and yield null, which post returns as is and postMessage turns into false.
 */
package com.melbevex.ipioffice.util;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP 请求：OA 接口、语音识别等 JSON 请求，以及异常日志的表单上报
 */
public class HttpUtil {

	/** SSO token 是否有效（收到 GetTokenRsp 时置为 true） */
	public static boolean tokenValid;
	/** SSO token 是否需要刷新 */
	public static boolean tokenStale;

	private static final HttpUtil instance = new HttpUtil();

	public static HttpUtil getInstance() {
		return instance;
	}

	/**
	 * POST 一段 JSON，返回应答内容；失败返回 null
	 */
	public static String post(String url, String json) {
		return request(url, json, "application/json; charset=UTF-8");
	}

	/**
	 * 获取语音识别的 access_token（地址见 config.xml），返回 {"access_token":..,"expires_in":..}
	 */
	public static String fetchAccessToken() {
		return request(MainApplication.instance.getString(R.string.speech_token_url), null, null);
	}

	/**
	 * 以表单提交一个参数，应答 200 时返回 true
	 */
	public boolean postMessage(String url, String name, String value) {
		try {
			// The value is URL-encoded as UTF-8; the name is sent as given.
			return request(url, name + "=" + URLEncoder.encode(value, "UTF-8"), "application/x-www-form-urlencoded") != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static String request(String url, String body, String contentType) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// With no body, the connection keeps HttpURLConnection's default GET method.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.e("HttpUtil", url + " 应答码 " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			// The body is collected in 4 KB reads and decoded as UTF-8 regardless of the response
			// charset.
			return buf.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.e("HttpUtil", url + " 请求失败: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
