/*
 * Tracks cloud-file downloads in T_YUNFILE_FILE_DOWNLOAD per fileId and signed-in user.
 * setDownloadPath creates the row on first use with status 0 and position 0, and later calls
 * change only the path and name. Status, resume position and completion details are then patched
 * by separate single-purpose updates, and getDownloadedPath returns a path only once downStatus is
 * 1.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.content.Context;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：文件云下载记录 T_YUNFILE_FILE_DOWNLOAD（按 fileId 定位，downStatus 1 为下载完成）
 */
public class FileDownloadDao {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public FileDownloadDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
	}

	/**
	 * Returns the number of rows changed; setDownloadPath relies on 0 meaning no record exists yet
	 * for this file and user.
	 */
	private int update(ContentValues values, long fileId) {
		return db.update("T_YUNFILE_FILE_DOWNLOAD", values, "fileId = ? and currentContactId = ?",
				new String[] { String.valueOf(fileId), String.valueOf(MainApplication.contactId) });
	}

	/** 记录下载保存的完整路径与文件名，该文件还没有记录时新增一条 */
	public void setDownloadPath(String filePath, String fileName, long fileId) {
		ContentValues values = new ContentValues();
		values.put("filePath", filePath);
		values.put("fileName", fileName);
		// Update first, insert only on a miss, so repeated calls keep one row per file and user
		// while leaving status and position untouched.
		if (update(values, fileId) == 0) {
			values.put("fileId", fileId);
			values.put("downStatus", 0);
			values.put("position", 0);
			values.put("currentContactId", MainApplication.contactId);
			db.insert("T_YUNFILE_FILE_DOWNLOAD", null, values);
		}
	}

	/** 已下载完成的文件的保存路径，没有时为 null */
	public String getDownloadedPath(long fileId) {
		Cursor cursor = db.rawQuery("select filePath from T_YUNFILE_FILE_DOWNLOAD where fileId = ? and currentContactId = ? and downStatus = 1",
				new String[] { String.valueOf(fileId), String.valueOf(MainApplication.contactId) });
		// Null both when no record exists and when the download has not reached status 1.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	public void updateState(int downStatus, long fileId) {
		ContentValues values = new ContentValues();
		values.put("downStatus", downStatus);
		// When no record exists for the file, this changes nothing; setDownloadPath must have run
		// first.
		update(values, fileId);
	}

	public void updatePosition(long position, long fileId) {
		ContentValues values = new ContentValues();
		values.put("position", position);
		update(values, fileId);
	}

	/**
	 * Stores the finish time and size only; downStatus is set separately through updateState.
	 */
	public void markCompleted(String downTime, long fileSize, long fileId) {
		ContentValues values = new ContentValues();
		values.put("downTime", downTime);
		values.put("fileSize", fileSize);
		update(values, fileId);
	}
}
