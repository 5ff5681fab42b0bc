/*
 * Reads and writes the device's personal contacts and call log through a ContentResolver, and
 * answers two lookups from the app's own SQLCipher database: whether an organization contact sits
 * under a department, and a number's mark state. Every phone-row query goes through queryPhones,
 * which folds phone rows into one PerContact per contact id; getAll, getPerContactByNumber,
 * getPhones, findIdByNamePhone and getFrequentContacts all build on it. getContactByRawId reads
 * all data rows of one raw contact into a Contact, and save writes a Contact back as data rows
 * through insertData, so both must keep the same column mapping. Local queries filter by the
 * static MainApplication.contactId.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.Address;
import com.melbevex.ipioffice.model.BakContact;
import com.melbevex.ipioffice.model.CallsLog;
import com.melbevex.ipioffice.model.Company;
import com.melbevex.ipioffice.model.Contact;
import com.melbevex.ipioffice.model.Email;
import com.melbevex.ipioffice.model.IM;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.model.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：个人通讯录，读写系统联系人（ContactsContract）与通话记录（CallLog）；号码标记（mark_number）
 * 与组织联系人是否存在（T_GroupContacts）查本地库。个人联系人以原始联系人 id（raw contact id）标识
 */
public class PerContactDao {
	/** 常用联系人列出的号码数 */
	private static final int FREQUENT_LIMIT = 20;
	/**
	 * Provider access for contacts, raw contacts, data rows and the call log.
	 */
	private ContentResolver resolver;
	/**
	 * Handle on the shared helper's database; only existsGrpContact and getMarkState use it.
	 */
	private SQLiteDatabase db;

	public PerContactDao(Context context) {
		resolver = context.getContentResolver();
		// SQLCipher needs the passphrase argument to open the file; the handle is kept for this
		// object's lifetime.
		db = DatabaseHelper.getInstance(context).getWritableDatabase("YOUR_DB_KEY");
	}

	/**
	 * 按电话记录组成联系人列表，每个联系人一项（取第一条号码显示），拼音取系统排序键
	 */
	private List<PerContact> queryPhones(String selection, String[] selectionArgs) {
		// Rows come back ordered by SORT_KEY_PRIMARY, so the insertion-ordered map below keeps
		// contacts in sort-key order. Column indexes 0 to 5 read below follow this projection
		// order.
		Cursor cursor = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[] {
				CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.RAW_CONTACT_ID,
				CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.PHOTO_ID,
				CommonDataKinds.Phone.SORT_KEY_PRIMARY }, selection, selectionArgs,
				CommonDataKinds.Phone.SORT_KEY_PRIMARY);
		// Keyed by contact id so several phone rows merge into one entry: a contact with rows
		// "138..." and "139..." becomes one PerContact whose contact_phone is "138..." and whose
		// phones holds both.
		Map<Long, PerContact> map = new LinkedHashMap<Long, PerContact>();
		while (cursor != null && cursor.moveToNext()) {
			long contactId = cursor.getLong(0);
			PerContact c = map.get(contactId);
			// Name, raw id, photo and sort key are taken from the first row seen for the contact
			// only; later rows just add numbers.
			if (c == null) {
				c = new PerContact();
				c.setContact_id(contactId);
				c.setRawContactId(cursor.getInt(1));
				c.setContact_name(cursor.getString(2));
				c.setContact_phone(cursor.getString(3));
				c.setPhoto_contact_id((int) cursor.getLong(4));
				c.setPinyin(cursor.getString(5));
				// ctype 1 marks an entry backed by a personal contact; getFrequentContacts uses 2
				// for a bare number.
				c.setCtype(1);
				map.put(contactId, c);
			}
			// Runs for the first row too, so phones always contains contact_phone as its first
			// element.
			c.getPhones().add(cursor.getString(3));
		}
		// ContentResolver.query can return null; the loop above already skipped it, giving an
		// empty list.
		if (cursor != null) {
			cursor.close();
		}
		return new ArrayList<PerContact>(map.values());
	}

	/** 全部有号码的个人联系人 */
	public List<PerContact> getAll() {
		// No selection means every phone row, so contacts with no number never appear.
		return queryPhones(null, null);
	}

	/**
	 * 常用联系人：通话记录中次数最多的号码；是个人联系人的显示联系人（ctype 1），否则只显示号码（ctype 2）
	 */
	public List<PerContact> getFrequentContacts() {
		// Reads the whole call log unsorted; counting happens in memory.
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
				null, null, null);
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		while (cursor != null && cursor.moveToNext()) {
			String number = cursor.getString(0);
			// Null or empty numbers are not counted.
			if (number != null && number.length() > 0) {
				// Counts are keyed by the exact number string: "138 0013" and "1380013" count
				// separately here, though the contact lookup below ignores spaces and hyphens.
				// Example: log numbers A, B, A gives {A=2, B=1}.
				counts.put(number, counts.containsKey(number) ? counts.get(number) + 1 : 1);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		// Sorts by count, highest first. Collections.sort is stable, so numbers with equal counts
		// keep the order they first appeared in the cursor. Counts are positive, so the
		// subtraction cannot overflow.
		Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				return b.getValue() - a.getValue();
			}
		});
		List<PerContact> list = new ArrayList<PerContact>();
		for (Map.Entry<String, Integer> entry : entries) {
			// The limit counts entries, not distinct contacts: two numbers of the same contact
			// each produce their own entry.
			if (list.size() >= FREQUENT_LIMIT) {
				break;
			}
			// One provider query per listed number, so at most FREQUENT_LIMIT lookups.
			PerContact c = getPerContactByNumber(entry.getKey());
			if (c == null) {
				// No personal contact has this number, so the number itself is shown as the name.
				c = new PerContact();
				c.setContact_name(entry.getKey());
				c.setContact_phone(entry.getKey());
				c.getPhones().add(entry.getKey());
				c.setCtype(2);
			}
			list.add(c);
		}
		return list;
	}

	/** 号码对应的个人联系人，没有时为 null */
	public PerContact getPerContactByNumber(String number) {
		// Spaces and hyphens are stripped on both sides, so "138-0013 8000" matches a stored
		// "13800138000"; other characters such as a leading "+" must match exactly. number must
		// not be null. With several matches, the first in sort-key order is returned.
		List<PerContact> list = queryPhones("replace(replace(" + CommonDataKinds.Phone.NUMBER + ", ' ', ''), '-', '') = ?",
				new String[] { number.replace(" ", "").replace("-", "") });
		return list.isEmpty() ? null : list.get(0);
	}

	/** 联系人的全部号码 */
	public List<String> getPhones(long contactId) {
		List<PerContact> list = queryPhones(CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) });
		// Returns the merged phones list; an unknown id gives a new empty list.
		return list.isEmpty() ? new ArrayList<String>() : list.get(0).getPhones();
	}

	/** 姓名与号码都相同的联系人的原始联系人 id，没有时为 -1 */
	public int findIdByNamePhone(String name, String phone) {
		// The name must equal the display name exactly, and phone is compared as an exact string
		// against each stored number, with no stripping. The first matching contact's raw id,
		// taken from its first row, is returned narrowed to int.
		for (PerContact c : queryPhones(CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[] { name })) {
			if (c.getPhones().contains(phone)) {
				return (int) c.getRawContactId();
			}
		}
		return -1;
	}

	public boolean existsRawContact(long rawContactId) {
		// Raw contacts flagged DELETED are treated as absent. A null cursor gives false.
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts._ID + " = ? and " + RawContacts.DELETED + " = 0", new String[] { String.valueOf(rawContactId) }, null);
		boolean exists = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}

	/** 组织通讯录中该部门下是否有此联系人 */
	public boolean existsGrpContact(long contactId, long deptId) {
		// Matches only when the row id, the department and the current MainApplication.contactId
		// all agree.
		Cursor cursor = db.rawQuery("select 1 from T_GroupContacts where _id = ? and dept_id = ? and currentContactId = ?",
				new String[] { String.valueOf(contactId), String.valueOf(deptId), String.valueOf(MainApplication.contactId) });
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	/** 号码的标记状态：1 为自己标记的号码，0 为其他（含未标记） */
	public int getMarkState(String phoneNumber) {
		Cursor cursor = db.rawQuery("select isOwnMark from mark_number where phoneNumber = ? and currentContactId = ?",
				new String[] { phoneNumber, String.valueOf(MainApplication.contactId) });
		// With no row the state is 0, so an unmarked number and one not marked by this user look
		// the same. With several rows, the first one is used.
		int state = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return state;
	}

	/** 与该号码的通话记录，最近的在前 */
	public List<CallsLog> getCallLogs(String number) {
		// Matches the stored number string exactly, with no stripping of spaces or hyphens. Newest
		// calls come first.
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE,
				CallLog.Calls.DURATION }, CallLog.Calls.NUMBER + " = ?", new String[] { number }, CallLog.Calls.DATE + " desc");
		List<CallsLog> list = new ArrayList<CallsLog>();
		while (cursor != null && cursor.moveToNext()) {
			CallsLog log = new CallsLog();
			log._id = cursor.getInt(0);
			log.name = cursor.getString(1);
			log.number = cursor.getString(2);
			log.date = cursor.getLong(3);
			log.type = cursor.getInt(4);
			// DURATION goes into time. Each provider row is its own entry, so count is always 1.
			log.time = cursor.getLong(5);
			log.count = 1;
			list.add(log);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/** 按原始联系人 id 读出联系人的全部资料，不存在时为 null */
	public Contact getContactByRawId(long rawContactId) {
		// Column indexes read below: 0 MIMETYPE, 1 DATA1 main value, 2 DATA2 type, 3 DATA4, 4
		// DATA5, 5 DATA15 blob.
		Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1,
				Data.DATA2, Data.DATA4, Data.DATA5, Data.DATA15 }, Data.RAW_CONTACT_ID + " = ?",
				new String[] { String.valueOf(rawContactId) }, null);
		if (cursor == null) {
			return null;
		}
		// Created lazily, so a raw id with no data rows also returns null.
		Contact contact = null;
		while (cursor.moveToNext()) {
			if (contact == null) {
				contact = new Contact();
				contact.set_id(rawContactId);
			}
			String mime = cursor.getString(0);
			String data1 = cursor.getString(1);
			int type = cursor.getInt(2);
			if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
				// A later name row overwrites an earlier one.
				contact.setDisplayName(data1);
			} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
				Phone phone = new Phone();
				phone.setNumber(data1);
				phone.setType(type);
				contact.getPhones().add(phone);
			} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
				Email email = new Email();
				email.setAddres(data1);
				email.setType(type);
				contact.getEmails().add(email);
			} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
				Company company = new Company();
				company.setTitle(data1);
				company.setType(type);
				// Mirrors save: DATA1 is the company, kept in title, and DATA4 is the job title,
				// kept in possion.
				company.setPossion(cursor.getString(3));
				contact.getCompanies().add(company);
			} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
				Address address = new Address();
				address.setAddress(data1);
				address.setType(type);
				contact.getAddresses().add(address);
			} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mime)) {
				IM im = new IM();
				im.setName(data1);
				// The IM type comes from DATA5 (protocol), not DATA2, because save writes
				// Im.PROTOCOL.
				im.setType(cursor.getInt(4));
				contact.getIms().add(im);
			} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mime)) {
				// Event rows of every event type are gathered here; save writes them all back as
				// birthdays.
				contact.getBirthday().add(data1);
			} else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime)) {
				contact.getRemarks().add(data1);
			} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mime)) {
				// DATA15 holds the photo bytes; with several photo rows, the last one wins.
				contact.setPhoto(cursor.getBlob(5));
			}
		}
		cursor.close();
		return contact;
	}

	/**
	 * keyValues alternates column name and value: insertData(7, phoneMime, NUMBER, "13800138000",
	 * TYPE, 2) writes raw id 7, the mime type, the number and type "2". Null values are skipped,
	 * leaving the column unset. Byte arrays stay binary; any other value is stored as its String
	 * form. An odd count of arguments throws ArrayIndexOutOfBoundsException. The inserted row's
	 * Uri is not checked.
	 */
	private void insertData(long rawId, String mime, Object... keyValues) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, mime);
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			if (v instanceof byte[]) {
				values.put((String) keyValues[i], (byte[]) v);
			} else if (v != null) {
				values.put((String) keyValues[i], String.valueOf(v));
			}
		}
		resolver.insert(Data.CONTENT_URI, values);
	}

	/**
	 * 保存联系人：新建时新增原始联系人；editMode 为 true 时以 contact 的 id（原始联系人 id）覆盖其资料（分组不变）。
	 * 返回原始联系人 id，失败时为 -1
	 */
	public long save(Contact contact, boolean editMode) {
		long rawId;
		// Edit path: every data row except group memberships is deleted and then rewritten from
		// contact. Data kinds this class does not map are therefore removed by an edit and not
		// written back.
		if (editMode) {
			rawId = contact.get_id();
			resolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " <> ?",
					new String[] { String.valueOf(rawId), CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE });
		} else {
			ContentValues values = new ContentValues();
			// A null account type and name make a local raw contact that is tied to no sync
			// account.
			values.putNull(RawContacts.ACCOUNT_TYPE);
			values.putNull(RawContacts.ACCOUNT_NAME);
			Uri uri = resolver.insert(RawContacts.CONTENT_URI, values);
			if (uri == null) {
				return -1;
			}
			// The new raw id is the last path segment of the returned Uri, for example
			// ".../raw_contacts/42" gives 42.
			rawId = Long.parseLong(uri.getLastPathSegment());
		}
		// The name row is always written; if the display name is null, it carries only the raw id
		// and mime type.
		insertData(rawId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME,
				contact.getDisplayName());
		for (Phone p : contact.getPhones()) {
			insertData(rawId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, p.getNumber(),
					CommonDataKinds.Phone.TYPE, p.getType());
		}
		for (Email e : contact.getEmails()) {
			insertData(rawId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, e.getAddres(),
					CommonDataKinds.Email.TYPE, e.getType());
		}
		for (Company c : contact.getCompanies()) {
			insertData(rawId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY,
					c.getTitle(), CommonDataKinds.Organization.TYPE, c.getType(), CommonDataKinds.Organization.TITLE,
					c.getPossion());
		}
		for (Address a : contact.getAddresses()) {
			insertData(rawId, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
					CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, a.getAddress(),
					CommonDataKinds.StructuredPostal.TYPE, a.getType());
		}
		for (IM im : contact.getIms()) {
			insertData(rawId, CommonDataKinds.Im.CONTENT_ITEM_TYPE, CommonDataKinds.Im.DATA, im.getName(),
					CommonDataKinds.Im.PROTOCOL, im.getType());
		}
		for (String birthday : contact.getBirthday()) {
			// Each string goes into START_DATE unchanged, tagged as a birthday event.
			insertData(rawId, CommonDataKinds.Event.CONTENT_ITEM_TYPE, CommonDataKinds.Event.START_DATE, birthday,
					CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
		}
		for (String remark : contact.getRemarks()) {
			insertData(rawId, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, remark);
		}
		// The photo row is written only when bytes exist, through insertData's byte-array branch.
		if (contact.getPhoto() != null) {
			insertData(rawId, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.PHOTO, contact.getPhoto());
		}
		// Failed data-row inserts are not reported; only a failed raw-contact insert returns -1.
		return rawId;
	}

	/** 删除联系人，返回删除的行数 */
	public int deleteContact(long contactId) {
		// Takes an aggregated contact id, not a raw id, and removes every raw contact joined into
		// that contact.
		return resolver.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = ?",
				new String[] { String.valueOf(contactId) });
	}

	/** 把备份的组织联系人恢复为个人联系人（姓名与手机号） */
	public void addContacts(List<BakContact> contacts) {
		// Each backup entry becomes a new raw contact with one mobile number. There is no
		// duplicate check, so restoring the same entry twice creates two contacts. save's result
		// is ignored.
		for (BakContact bak : contacts) {
			Contact contact = new Contact();
			contact.setDisplayName(bak.getName());
			Phone phone = new Phone();
			phone.setNumber(bak.getPhone());
			phone.setType(CommonDataKinds.Phone.TYPE_MOBILE);
			contact.getPhones().add(phone);
			save(contact, false);
		}
	}
}
