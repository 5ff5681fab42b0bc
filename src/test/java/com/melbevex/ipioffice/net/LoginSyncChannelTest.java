package com.melbevex.ipioffice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.sync.ContactDeptSyncHandler;
import com.melbevex.ipioffice.sync.EntListHandler;
import com.melbevex.ipioffice.sync.LoginRequest;
import com.melbevex.ipioffice.sync.PasswordModifyRequest;
import com.melbevex.ipioffice.sync.VcodeRequest;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.server.LoginServer;
import com.melbevex.txl.protocol.message.login.LoginRsp;
import com.melbevex.txl.protocol.message.tool.EntInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The sync handlers over BaseNetHandler's socket against the server stand-in (stubs/server/data.json) on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginSyncChannelTest {
	private LoginServer server;
	private MainApplication app;

	static class Result extends NetTask {
		boolean ran;

		@Override
		public void run() {
			ran = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new LoginServer("stubs/server/data.json");
		server.start(0);
		BaseNetHandler.host = "127.0.0.1";
		BaseNetHandler.port = server.getPort();
		final Context context = RuntimeEnvironment.getApplication();
		app = new MainApplication() {
			{
				attachBaseContext(context);
			}
		};
		Field deptDao = MainApplication.class.getDeclaredField("deptDao");
		deptDao.setAccessible(true);
		deptDao.set(app, new DeptDao(context));
	}

	@After
	public void tearDown() throws Exception {
		BaseNetHandler.closeAll();
		server.stop();
	}

	private static <T extends Result> T await(T task) throws InterruptedException {
		for (int i = 0; i < 500 && !task.ran; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no reply", task.ran);
		return task;
	}

	private static String hash(String text) {
		return StringUtil.md5(text).toUpperCase();
	}

	@SuppressWarnings("unchecked")
	private List<EntInfo> entList(String mobile, String plain) throws InterruptedException {
		Result r = new Result();
		new EntListHandler(app, r, mobile).requestEntList(mobile, hash(hash(plain)), "0");
		await(r);
		return r.getResult() == 1 ? (List<EntInfo>) r.getData() : null;
	}

	private Result login(String mobile, String plain, long entId) throws InterruptedException {
		Result r = new Result();
		new LoginRequest(app, r).login(mobile, hash(hash(plain)), 0, entId, false);
		return await(r);
	}

	@Test
	public void listsEnterprisesAndLogsIn() throws Exception {
		List<EntInfo> one = entList("13800000001", "123456");
		assertEquals(1, one.size());
		assertEquals("张伟", one.get(0).getUserName());
		Result r = login("13800000001", "123456", one.get(0).getEntId());
		assertEquals(100, r.getProgress());
		assertEquals(1, r.getResult());
		assertEquals(1001, ((LoginRsp) r.getData()).getContactId());
		assertTrue(app.getSharedPreferences("dataversin", 0).getBoolean("NEED_ENT_CONTACT_FULL_SYNC_KEY", false));

		List<String> names = new ArrayList<String>();
		for (EntInfo e : entList("13800000002", "123456")) {
			names.add(e.getShortName());
		}
		assertEquals("[示例科技, 样例贸易]", names.toString());
	}

	@Test
	public void refusesAWrongPasswordWithItsCode() throws Exception {
		assertEquals(null, entList("13800000001", "654321"));
		Result r = login("13800000001", "654321", 1);
		assertEquals(0, r.getResult());
		assertEquals(102, r.getErrorCode());
		assertEquals(101, login("13900000000", "123456", 1).getErrorCode());
	}

	@Test
	public void quickLoginOnANewConnectionThenFullSyncFillsContactsAndDepts() throws Exception {
		LoginRsp rsp = (LoginRsp) login("13800000002", "123456", 1).getData();
		MainApplication.contactId = rsp.getContactId();
		app.getSharedPreferences("config", 0).edit().putString("mobile", CryptoUtil.encrypt("ipii314", "13800000002"))
				.putString("password", CryptoUtil.encrypt("ipii314", hash("123456"))).putLong("enterpriseID", 1).commit();
		BaseNetHandler.closeAll();

		Result quick = new Result();
		assertTrue(new ExtInfoRequest(app, quick).request(null));
		assertEquals(1, await(quick).getResult());
		Result contacts = new Result();
		assertTrue(new ContactDeptSyncHandler(app, contacts).requestContactFull());
		assertTrue(await(contacts).isSuccess());
		Result depts = new Result();
		assertTrue(new ContactDeptSyncHandler(app, depts).requestDeptFull());
		assertTrue(await(depts).isSuccess());

		assertEquals("王芳", new ContactDao(app).getContactById(1003).getName());
		List<String> children = new ArrayList<String>();
		for (Department d : new DeptDao(app).getChildDepts(1)) {
			children.add(d.getDeptName());
		}
		assertEquals("[研发部, 市场部]", children.toString());
	}

	@Test
	public void verificationCodeChangesThePasswordAndTheNewOneLogsIn() throws Exception {
		Result code = new Result();
		assertTrue(new VcodeRequest(app, code).requestVcode("13800000001"));
		assertEquals(0, await(code).getErrorCode());
		Result wrong = new Result();
		new PasswordModifyRequest(app, wrong).modifyPassword(hash("654321"), "x", "13800000001", 1);
		assertEquals(185, await(wrong).getErrorCode());
		Result changed = new Result();
		new PasswordModifyRequest(app, changed).modifyPassword(hash("654321"), server.issuedCode("13800000001"), "13800000001", 1);
		assertEquals(0, await(changed).getErrorCode());

		assertEquals(102, login("13800000001", "123456", 1).getErrorCode());
		assertEquals(1, login("13800000001", "654321", 1).getResult());
	}
}
