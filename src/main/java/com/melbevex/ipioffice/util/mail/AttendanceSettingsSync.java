/*
 * Asks the OA server to receive mail and reports whether its answer shows new mail. syncMail must
 * run before hasNewMail: it stores the token and the raw response in static fields, and hasNewMail
 * only interprets them, so all callers share one result.
 */
package com.melbevex.ipioffice.util.mail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melbevex.ipimailtool.mail.exception.ConnectionException;
import com.melbevex.ipimailtool.mail.exception.LoginInvalidException;
import com.melbevex.ipimailtool.mail.exception.ServerDownException;
import com.melbevex.ipimailtool.mail.exception.SystemException;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.SignUtil;
import com.melbevex.ipioffice.util.StringUtil;

/**
 * 新邮件检查：请 OA 收取邮箱（NoticeReceiveMainInter），由应答判断是否有新邮件
 */
public class AttendanceSettingsSync {

	/** 检查间隔（分钟） */
	public static int syncInterval = 5;

	private static String ssoToken;
	private static String lastResult;

	/**
	 * 请求 OA 收取新邮件，应答留给 hasNewMail 判断
	 */
	public static void syncMail(String entIdText, long contactId, String versionName, MainApplication app) {
		ssoToken = app.getSSOToken();
		// Cleared before any early return, so hasNewMail cannot read the answer of an earlier
		// call.
		lastResult = null;
		if (StringUtil.isEmpty(ssoToken)) {
			return;
		}
		JSONObject param = new JSONObject();
		param.put("requestInter", "NoticeReceiveMainInter");
		param.put("channel", "ipioa_android");
		param.put("token", ssoToken);
		param.put("eid", entIdText);
		param.put("contactId", contactId);
		param.put("version", versionName);
		param.put("source", "wap");
		// Signed over the seven listed fields in that order; sign itself is added afterwards, so
		// it is not part of the signed text.
		param.put("sign", SignUtil.sign(param, "requestInter,channel,token,eid,contactId,version,source", "OA_IPI"));
		lastResult = HttpUtil.post(app.getOaServerUrl() + "/oa_api", JSON.toJSONString(param));
	}

	/**
	 * 上次 syncMail 的应答中 newEmailNum 大于 0 时为 true
	 */
	public static boolean hasNewMail()
			throws SystemException, LoginInvalidException, ConnectionException, ServerDownException {
		if (StringUtil.isEmpty(ssoToken)) {
			throw new LoginInvalidException("OA 未登录");
		}
		// Null means no request was sent or the post returned no body.
		if (lastResult == null) {
			throw new ConnectionException("OA 无应答");
		}
		JSONObject result;
		try {
			result = JSON.parseObject(lastResult);
		} catch (RuntimeException e) {
			throw new ServerDownException("OA 应答无法解析: " + lastResult);
		}
		// A body that parses but carries any resultCode other than "200" becomes SystemException;
		// text that does not parse became ServerDownException above.
		if (result == null || !"200".equals(result.getString("resultCode"))) {
			throw new SystemException("OA 应答: " + lastResult);
		}
		// A missing newEmailNum reads as 0, giving false.
		return result.getIntValue("newEmailNum") > 0;
	}
}
