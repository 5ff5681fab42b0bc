package com.melbevex.ipioffice.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.txl.protocol.message.contact.EntContactBase332;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DirectoryDaoTest extends DaoTestBase {

	private Department dept(long id, String name, long parentId, long sort) {
		Department dept = new Department(id, name);
		dept.setParentId(parentId);
		dept.setSortKey(sort);
		return dept;
	}

	private EntContactBase332 contact(long id, long deptId, String name, String phone) {
		EntContactBase332 c = new EntContactBase332();
		c.setContactId(id);
		c.setDeptId(deptId);
		c.setName(name);
		c.setPhone(phone);
		return c;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void fullSyncIsReadBackAsTheDirectoryTree() {
		DeptDao depts = new DeptDao(context);
		ContactDao contacts = new ContactDao(context);
		// as ContactDeptSyncHandler's full sync: the server's departments plus the "未分配" one
		depts.saveDepts(Arrays.asList(dept(2, "研发部", 1, 2), dept(3, "市场部", 1, 1), dept(4, "前端组", 2, 1),
				dept(-1, "未分配", -1, 0)), true);
		contacts.saveContacts(Arrays.asList(contact(100, 4, "张三", "13800000001"), contact(101, 3, "李四", "13800000002")));

		List<Department> top = depts.getChildDepts(1);
		assertEquals("市场部", top.get(0).getDeptName());
		assertEquals("研发部", top.get(1).getDeptName());
		assertTrue(depts.getChildDepts(-1).isEmpty());
		List<Long> tree = new ArrayList<Long>();
		depts.collectDeptIds(2, tree, new ArrayList<Long>());
		assertEquals(Arrays.asList(2L, 4L), tree);

		assertEquals("前端组", contacts.getContactById(100).getDeptName());
		assertEquals(100, contacts.findContactByNumber("138-0000-0001").get_id());
		Map<Long, List<GrpContact>> byDept = (Map<Long, List<GrpContact>>) contacts.queryContactCache()[2];
		assertEquals("李四", byDept.get(3L).get(0).getName());

		contacts.saveContacts(Arrays.asList(contact(101, 3, "李四", "13800000002")));
		assertNull(contacts.getContactById(100));
	}
}
