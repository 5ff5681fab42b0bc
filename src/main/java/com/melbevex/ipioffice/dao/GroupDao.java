/*
 * Works on the system contacts provider rather than the app database: groups come from
 * ContactsContract.Groups, excluding deleted ones, and membership is stored as GroupMembership
 * rows in ContactsContract.Data keyed by raw contact id. Membership lookups collect ids into a set
 * and then filter a full list, either all groups or all personal contacts from PerContactDao.
 * Group id 0 is an "ungrouped" entry that exists only in getAll's result and is never written to
 * the provider, which is why moveContact acts only on ids above 0.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.melbevex.ipioffice.model.Group;
import com.melbevex.ipioffice.model.PerContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 功能：个人通讯录分组，即系统联系人的群组（ContactsContract.Groups 与分组成员数据）
 */
public class GroupDao {
	private ContentResolver resolver;
	private PerContactDao perContactDao;

	public GroupDao(Context context) {
		resolver = context.getContentResolver();
		perContactDao = new PerContactDao(context);
	}

	private List<Group> queryGroups(String selection, String[] selectionArgs) {
		List<Group> list = new ArrayList<Group>();
		// An extra selection is appended after the deleted filter, and results are sorted by group
		// id.
		Cursor cursor = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE },
				Groups.DELETED + " = 0" + (selection == null ? "" : " and " + selection), selectionArgs, Groups._ID);
		// ContentResolver.query can return null, so the loop and the close both guard against it.
		while (cursor != null && cursor.moveToNext()) {
			list.add(new Group(cursor.getInt(0), cursor.getString(1)));
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/** 第一项为“未分组”（id 0），其后为全部分组 */
	public List<Group> getAll() {
		List<Group> list = queryGroups(null, null);
		// The synthetic entry is inserted at the head after the provider groups are read.
		list.add(0, new Group(0, "未分组"));
		return list;
	}

	/** 原始联系人所在的分组 */
	public List<Group> getGroupsOf(long rawContactId) {
		// Group ids are kept as strings and later compared against String.valueOf(group.getId()).
		Set<String> ids = new HashSet<String>();
		Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { GroupMembership.GROUP_ROW_ID },
				Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " = ?",
				new String[] { String.valueOf(rawContactId), GroupMembership.CONTENT_ITEM_TYPE }, null);
		while (cursor != null && cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		List<Group> groups = new ArrayList<Group>();
		// Filtering the full non-deleted group list drops memberships that point at deleted
		// groups.
		for (Group group : queryGroups(null, null)) {
			if (ids.contains(String.valueOf(group.getId()))) {
				groups.add(group);
			}
		}
		return groups;
	}

	public void addContactToGroup(int groupId, long rawContactId) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		values.put(GroupMembership.GROUP_ROW_ID, groupId);
		// Adds one membership row for the raw contact in the given group.
		resolver.insert(Data.CONTENT_URI, values);
	}

	/** 把联系人从原分组（大于 0 时）移到新分组 */
	public void moveContact(int fromGroupId, int toGroupId, long rawContactId) {
		if (fromGroupId > 0) {
			// Removes only the membership in the old group; the raw contact's other groups are
			// kept.
			resolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " = ? and "
					+ GroupMembership.GROUP_ROW_ID + " = ?", new String[] { String.valueOf(rawContactId),
					GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(fromGroupId) });
		}
		if (toGroupId > 0) {
			addContactToGroup(toGroupId, rawContactId);
		}
	}

	/** 分组中的联系人 */
	public List<PerContact> getGroupContacts(int groupId) {
		Set<Long> rawIds = new HashSet<Long>();
		Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				Data.MIMETYPE + " = ? and " + GroupMembership.GROUP_ROW_ID + " = ?",
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId) }, null);
		while (cursor != null && cursor.moveToNext()) {
			rawIds.add(cursor.getLong(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		List<PerContact> list = new ArrayList<PerContact>();
		for (PerContact c : perContactDao.getAll()) {
			// The cast makes the value box to Long, matching the set's element type; an Integer
			// would never equal a stored Long.
			if (rawIds.contains((long) c.getRawContactId())) {
				list.add(c);
			}
		}
		return list;
	}
}
