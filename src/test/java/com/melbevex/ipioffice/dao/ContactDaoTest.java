/*
 * Checks that ContactDao keeps a contact's extended numbers per department during sync, using one
 * contact placed in three departments. An update for a department that already has a number
 * replaces it, and an update for a department with none adds one. A department the update does not
 * name keeps its number.
 */
package com.melbevex.ipioffice.dao;

import static org.junit.Assert.assertEquals;

import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.GrpContactExt;
import com.melbevex.ipioffice.model.SyncContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactDaoTest extends DaoTestBase {

	/** contact 1002's row in this department */
	private static GrpContact contact(long deptId) {
		GrpContact c = new GrpContact();
		c.set_id(1002);
		c.setDept_id(deptId);
		c.setName("李娜");
		return c;
	}

	private static GrpContactExt ext(long deptId, String mobile) {
		GrpContactExt ext = new GrpContactExt();
		ext.setContact_id(1002);
		ext.setDept_id(deptId);
		ext.setMobille(mobile);
		return ext;
	}

	/** an incremental sync updates a contact's extended numbers in one department only, and adds them where it has none */
	@Test
	public void extNumbersFollowTheirDepartment() {
		ContactDao dao = new ContactDao(context);
		SyncContact sync = new SyncContact();
		// Contact 1002 is added to departments 1, 2 and 3, but only 1 and 2 get numbers, so
		// department 3 starts with none.
		sync.setAddList(Arrays.asList(contact(1), contact(2), contact(3)));
		sync.setAddExts(Arrays.asList(ext(1, "13900000001"), ext(2, "13900000002")));
		dao.syncContacts(sync);
		sync = new SyncContact();
		sync.setUpdateExts(Arrays.asList(ext(2, "13900000022"), ext(3, "13900000033")));
		dao.syncContacts(sync);
		// Department 1 was left out of the update and still returns its first number.
		assertEquals("[13900000001]", dao.getPhones(1002, 1).toString());
		assertEquals("[13900000022]", dao.getPhones(1002, 2).toString());
		assertEquals("[13900000033]", dao.getPhones(1002, 3).toString());
	}
}
