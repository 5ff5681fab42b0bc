/*
 * Opens one SQLCipher database file for the whole app through a synchronized lazily created
 * singleton, and builds every table and index from DatabaseSchema statements the first time the
 * file is created.
 */
package com.melbevex.ipioffice.db;

import android.content.Context;

import com.melbevex.ipioffice.constant.DatabaseSchema;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 数据库帮助类：全应用共用一个实例、一个数据库文件，建表语句全部来自 DatabaseSchema
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ipioffice.db";
	/**
	 * Compared with the version stored in the file; raising it calls onUpgrade.
	 */
	private static final int DB_VERSION = 1;
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so concurrent first calls still create a single helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the long-lived singleton from holding an Activity.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file does not yet exist. Statements execute in order, and the
		// group-contacts name index must come after the table it indexes.
		db.execSQL(DatabaseSchema.buildGesturePwdTable());
		db.execSQL(DatabaseSchema.buildClockRemindTable());
		db.execSQL(DatabaseSchema.buildGroupContactsTable());
		db.execSQL(DatabaseSchema.buildGroupContactsNameIndex());
		db.execSQL(DatabaseSchema.buildGroupContactsExtTable());
		db.execSQL(DatabaseSchema.buildDepartmentTable());
		db.execSQL(DatabaseSchema.buildCallsLogAnalyseTable());
		db.execSQL(DatabaseSchema.buildMsgRecentUserTable());
		db.execSQL(DatabaseSchema.buildMsgChatTable());
		db.execSQL(DatabaseSchema.buildMsgTablesTable());
		db.execSQL(DatabaseSchema.buildMsgDraftTable());
		db.execSQL(DatabaseSchema.buildDisturbInterceptRecordTable());
		db.execSQL(DatabaseSchema.buildDisturbBlackOrWhiteNumberTable());
		db.execSQL(DatabaseSchema.buildPersonNamePinyinTable());
		db.execSQL(DatabaseSchema.buildFrequenterContactsTable());
		db.execSQL(DatabaseSchema.buildMarkNumberTable());
		db.execSQL(DatabaseSchema.buildNetGroupTable());
		db.execSQL(DatabaseSchema.buildNetGroupMemberTable());
		db.execSQL(DatabaseSchema.buildSystemMsgTable());
		db.execSQL(DatabaseSchema.buildFileSendInfoTable());
		db.execSQL(DatabaseSchema.buildMsgStatusReferTable());
		db.execSQL(DatabaseSchema.buildFileDynamicTable());
		db.execSQL(DatabaseSchema.buildFileInfoTable());
		db.execSQL(DatabaseSchema.buildYunfileDownloadTable());
		db.execSQL(DatabaseSchema.buildYunfileUploadTable());
		db.execSQL(DatabaseSchema.buildEntLoginTable());
		db.execSQL(DatabaseSchema.buildMsgRemindTable());
		db.execSQL(DatabaseSchema.buildTempGroupNameTable());
	}

	/**
	 * Runs when DB_VERSION exceeds the stored version. It changes nothing, so existing files keep
	 * their current tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
