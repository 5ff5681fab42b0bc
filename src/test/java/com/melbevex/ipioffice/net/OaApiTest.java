/*
 * Sends signed OA requests through HttpUtil.post to the HTTP port of a LoginServer and parses the
 * replies with the same Gson models and fastjson calls the app uses. Each test starts a fresh
 * server on a free port, and oaServer is built from that port, so links inside replies can be
 * compared against it.
 */
package com.melbevex.ipioffice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melbevex.ipioffice.model.RspWorkApprove;
import com.melbevex.ipioffice.model.RspWorkNotification;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.SignUtil;
import com.melbevex.server.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** OA requests as WorkActivity and MainActivity send them, through HttpUtil to the HTTP stand-in (LoginServer port+3). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OaApiTest {
	private LoginServer server;
	private String oaServer;

	@Before
	public void setUp() throws Exception {
		server = new LoginServer("stubs/server/data.json");
		server.start(0);
		// The HTTP side listens three above the base port.
		oaServer = "http://127.0.0.1:" + (server.getPort() + 3);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private String post(String requestInter) {
		JSONObject input = new JSONObject();
		input.put("requestInter", requestInter);
		input.put("channel", "ipioa_android");
		input.put("contactId", 1001);
		input.put("token", "sso-token");
		// The sign is computed from the four fields named in the comma list and stored after them.
		input.put("sign", SignUtil.sign(input, "requestInter,channel,contactId,token", "OA_IPI"));
		// Returns the reply body as a string; each request below parses it in its own way.
		return HttpUtil.post(oaServer + "/oa_api", JSON.toJSONString(input));
	}

	@Test
	public void oaRequestsReturnTheStandInDataToTheParsersOfWorkAndMainActivity() {
		RspWorkNotification banners = new Gson().fromJson(post("getUpToDateWorkItem"), RspWorkNotification.class);
		assertEquals("200", banners.resultCode);
		assertEquals("差旅费报销待您审批", banners.data.get(0).itemTile);
		// The expected link embeds this test's own port, so the reply carries the address and port
		// the server was reached on.
		assertEquals(oaServer + "/wap?type=1&itemId=11", banners.data.get(0).itemUrl);

		RspWorkApprove approve = new Gson().fromJson(post("getFastWorkItems"), RspWorkApprove.class);
		assertEquals("请假", approve.fastworkItems.get(0).viewitemName);
		assertEquals(11, approve.fastworkItems.get(0).itemId);

		JSONObject attendance = JSON.parseObject(post("attendanceSettingSync"));
		assertEquals("18:00", attendance.getString("twoEndTime"));
		// workDayList is a JSON array held inside a string field and parsed a second time into
		// strings; at least 40 entries are expected.
		assertTrue(JSONArray.parseArray(attendance.getString("workDayList"), String.class).size() >= 40);
	}
}
