/*
 * Fills SystemMsgActivity's hooks with fixed values: session id -5, its title, the broadcast
 * action that refreshes it, web type 7, and messages of type 7 from systemMsgDao.
 */
package com.melbevex.ipioffice.activity;

import com.melbevex.ipioffice.model.SystemMsg;

import java.util.List;

/**
 * 工作圈动态列表页（会话 -5）：业务类型 7 的推送，带链接的点开网页
 */
public class GZListDynamicActivity extends SystemMsgActivity {

	@Override
	protected int getUid() {
		return -5;
	}

	@Override
	protected String getTitleName() {
		return "工作圈动态";
	}

	@Override
	protected String getFlushAction() {
		return "com.melbevex.ipioffice.action_flush_gzlist_dynamic_list";
	}

	@Override
	protected int getWebType() {
		return 7;
	}

	@Override
	protected List<SystemMsg> loadMsgs() {
		return systemMsgDao.querySystemMsgs(7);
	}
}
