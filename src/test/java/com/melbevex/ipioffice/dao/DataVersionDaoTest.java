package com.melbevex.ipioffice.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.EntLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataVersionDaoTest extends DaoTestBase {

	@Test
	public void enterpriseLoginIsSavedUpdatedVersionedAndCleared() {
		DataVersionDao dao = new DataVersionDao(context);
		EntLoginInfo info = new EntLoginInfo();
		info.setEntId(7);
		info.setPhone("13800000000");
		info.setContactId(55);
		info.setEntName("旧名称");
		info.setLoginStatus(1);
		// as LoginActivity after a login: insert when new, update when known
		assertFalse(dao.exists(7, "13800000000"));
		dao.insert(info);
		assertTrue(dao.exists(7, "13800000000"));
		info.setEntName("新名称");
		dao.update(info);

		MainApplication.contactId = 55;
		dao.saveDeptVersion(7, 30);
		dao.saveContactVersion(7, 40);
		List<EntLoginInfo> logins = dao.queryLoginInfos(1);
		assertEquals(1, logins.size());
		assertEquals("新名称", logins.get(0).getEntName());
		assertEquals(30, logins.get(0).getEntDeptDataVer());
		assertEquals(40, logins.get(0).getEntContactDataVer());

		dao.deleteLoginInfo(55);
		assertTrue(dao.queryLoginInfos(1).isEmpty());
	}
}
