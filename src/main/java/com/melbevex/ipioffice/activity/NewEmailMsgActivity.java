/*
 * Reuses the system-message list screen for conversation -4: it sets its own title and listens for
 * its own refresh broadcast. It loads only business type 5 messages and opens their links as web
 * page type 2.
 */
package com.melbevex.ipioffice.activity;

import com.melbevex.ipioffice.model.SystemMsg;

import java.util.List;

/**
 * 新邮件列表页（会话 -4）：业务类型 5 的推送，点开邮箱页面（类型 2）
 */
public class NewEmailMsgActivity extends SystemMsgActivity {

	@Override
	protected int getUid() {
		return -4;
	}

	@Override
	protected String getTitleName() {
		return "新邮件";
	}

	@Override
	protected String getFlushAction() {
		return "com.melbevex.ipioffice.action_flush_email_msg_list";
	}

	@Override
	protected int getWebType() {
		return 2;
	}

	@Override
	protected List<SystemMsg> loadMsgs() {
		return systemMsgDao.querySystemMsgs(5);
	}
}
