/*
 * Gives Robolectric tests one ContentProvider that plays the phone's contacts, legacy people, call
 * log, SMS and SMS-thread providers, all backed by a single in-memory SQLite database built from
 * SCHEMA in onCreate. install registers the same instance under every authority, so a row written
 * through one URI is visible through the others. table maps a URI's path to the table written or
 * the table or view read, and where turns a trailing numeric segment into an id condition. Tests
 * seed data with contact and group, and the app then reads it back through the ordinary
 * ContentResolver calls.
 */
package com.melbevex.ipioffice.jobs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * The phone's contacts (and legacy people), call log and SMS providers, which Robolectric doesn't
 * have, on one in-memory database with the tables, views and columns the app reads. One raw
 * contact per contact (contact_id = raw _id); deleting a raw contact deletes it.
 */
public class PhoneProvidersHelper extends ContentProvider {
	/**
	 * Statements run in array order, so each trigger and view comes after the tables it names, and
	 * the contacts and people views come after the phones view they query. Trigger rc copies each
	 * new raw _id into contact_id, so contact ids equal raw ids. Trigger dn fills display_name
	 * from a StructuredName row's data1. Trigger rd removes a raw contact's data rows when the raw
	 * contact is deleted. The people view's number subquery yields one phone number per contact,
	 * or null when there is none.
	 */
	private static final String[] SCHEMA = {
			"create table raw_contacts (_id integer primary key, contact_id integer, display_name text,"
					+ " starred integer default 0, deleted integer default 0, account_type text, account_name text)",
			"create trigger rc after insert on raw_contacts begin update raw_contacts set contact_id = new._id where _id = new._id; end",
			"create table data (_id integer primary key, raw_contact_id integer, mimetype text, data1 text, data2 text, data3 text, data4 text, data5 text, data15 blob)",
			"create trigger dn after insert on data when new.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
					+ "' begin update raw_contacts set display_name = new.data1 where _id = new.raw_contact_id; end",
			"create trigger rd after delete on raw_contacts begin delete from data where raw_contact_id = old._id; end",
			"create view view_data as select d.*, contact_id, display_name, display_name as sort_key, null as photo_id, starred"
					+ " from data d join raw_contacts r on r._id = d.raw_contact_id",
			"create view phones as select * from view_data where mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
			"create view contacts as select contact_id as _id, display_name, starred, null as photo_id,"
					+ " exists (select 1 from phones p where p.contact_id = r.contact_id) as has_phone_number from raw_contacts r",
			"create view people as select contact_id as _id, display_name as name, starred,"
					+ " (select data1 from phones p where p.contact_id = r.contact_id) as number from raw_contacts r",
			"create table groups (_id integer primary key, title text, deleted integer default 0)",
			"create table calls (_id integer primary key, number text, date integer, duration integer, type integer, name text)",
			"create table sms (_id integer primary key, thread_id integer, address text, person text, body text, date integer,"
					+ " type integer, read integer default 0)",
			"create table threads (_id integer primary key, recipients text unique)" };

	/**
	 * Created in onCreate; every other method needs it, so the provider must have been created
	 * first.
	 */
	private SQLiteDatabase db;

	/** registers the providers for this test */
	public static PhoneProvidersHelper install() {
		// setupContentProvider creates the provider, which runs onCreate and builds the schema,
		// and registers it under the contacts authority.
		PhoneProvidersHelper provider = Robolectric.setupContentProvider(PhoneProvidersHelper.class, ContactsContract.AUTHORITY);
		for (String authority : new String[] { "contacts", CallLog.AUTHORITY, "sms", "mms-sms" }) {
			// The same instance is added under the legacy contacts, call log, SMS and SMS-thread
			// authorities, so all of them share one database.
			ShadowContentResolver.registerProviderInternal(authority, provider);
		}
		return provider;
	}

	/** a contact already on the phone; returns its raw contact id */
	public long contact(String name, boolean starred, String... numbers) {
		ContentValues values = new ContentValues();
		values.put("starred", starred ? 1 : 0);
		// Only starred is set here; trigger rc then sets contact_id equal to the new _id, which is
		// also the id this method returns.
		long id = db.insert("raw_contacts", null, values);
		// Adding the name as a StructuredName row fires trigger dn, which writes it into
		// raw_contacts.display_name.
		db.execSQL("insert into data (raw_contact_id, mimetype, data1) values (?, ?, ?)",
				new Object[] { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name });
		for (String number : numbers) {
			// Each number becomes a Phone data row whose data2 (the phone type) is 2,
			// Phone.TYPE_MOBILE. With no numbers, the contact's has_phone_number is 0 and its
			// people.number is null.
			db.execSQL("insert into data (raw_contact_id, mimetype, data1, data2) values (?, ?, ?, 2)",
					new Object[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number });
		}
		return id;
	}

	/** a contact group of the phone; returns its id */
	public int group(String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure. The id is narrowed to
		// int for the caller.
		return (int) db.insert("groups", null, values);
	}

	@Override
	public boolean onCreate() {
		// Passing null as the path gives an in-memory database, so the data lasts only as long as
		// this provider instance.
		db = SQLiteDatabase.create(null);
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		return true;
	}

	/** the table written and the table or view read for a uri; a trailing id becomes part of the selection */
	private String table(Uri uri, boolean read) {
		List<String> path = uri.getPathSegments();
		// Examples: data/phones reads the phones view, and any other data path reads view_data;
		// both write to the data table. people/7 reads the people view and writes raw_contacts.
		// Any URI whose authority is sms uses the sms table. Any other path uses its first segment
		// as the name, e.g. calls or groups.
		String first = path.isEmpty() ? "" : path.get(0);
		if ("data".equals(first)) {
			return !read ? "data" : path.size() > 1 && "phones".equals(path.get(1)) ? "phones" : "view_data";
		}
		if ("contacts".equals(first) && path.size() > 2) {
			return null; // 头像等子目录：没有
		}
		return "people".equals(first) ? (read ? "people" : "raw_contacts") : "sms".equals(uri.getAuthority()) ? "sms" : first;
	}

	private static String where(Uri uri, String selection) {
		List<String> path = uri.getPathSegments();
		String last = path.isEmpty() ? "" : path.get(path.size() - 1);
		// TextUtils.isDigitsOnly returns true for an empty string, so the isEmpty check is what
		// keeps an empty path (or an empty last segment) from adding an id condition.
		if (!TextUtils.isDigitsOnly(last) || last.isEmpty()) {
			return selection;
		}
		// Legacy people URIs match on contact_id, because the people view exposes contact_id as
		// _id but raw_contacts, which people writes go to, keeps it in contact_id. Example:
		// people/7 with selection "starred=1" becomes "(starred=1) and contact_id = 7".
		String id = ("people".equals(path.get(0)) ? "contact_id" : "_id") + " = " + last;
		return TextUtils.isEmpty(selection) ? id : "(" + selection + ") and " + id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// SMS thread lookup: all recipient query parameters are joined with commas. "insert or
		// ignore" on the unique recipients column means the same recipient list always returns the
		// same thread _id, e.g. 1 the first time and 1 again afterwards.
		if ("mms-sms".equals(uri.getAuthority())) {
			String recipients = TextUtils.join(",", uri.getQueryParameters("recipient"));
			db.execSQL("insert or ignore into threads (recipients) values (?)", new Object[] { recipients });
			return db.rawQuery("select _id from threads where recipients = ?", new String[] { recipients });
		}
		String table = table(uri, true);
		// A null table (a subdirectory under contacts/<id>) gives a null cursor instead of a
		// query. The COLLATE LOCALIZED text is removed from the sort so that only the column
		// ordering reaches SQLite.
		return table == null ? null : db.query(table, projection, where(uri, selection), args, null, null,
				sort == null ? null : sort.replace("COLLATE LOCALIZED", ""));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the URI the caller passed, e.g. .../raw_contacts becomes
		// .../raw_contacts/4. A failed insert appends -1.
		return ContentUris.withAppendedId(uri, db.insert(table(uri, false), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri, false), values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deleting from raw_contacts fires trigger rd, which also removes that contact's data
		// rows.
		return db.delete(table(uri, false), where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
