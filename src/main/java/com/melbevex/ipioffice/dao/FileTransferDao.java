/*
 * Persists per-message file-transfer records in T_FileSendInfo, looked up by the server sourceId
 * and the signed-in user. COLUMNS and read are package-visible so MsgDao can join the same table
 * and decode file columns starting at any offset of its own cursor. Most setters go through
 * update, which writes one column as text. updateSourceId keys on the row _id instead, because the
 * record exists before the server id is known. updateTransStatus chooses upload or download state
 * in SQL by comparing senderId with the current user.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.FileSendInfo;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：聊天文件传输记录 T_FileSendInfo 的读写，按文件 sourceId 定位。
 * 状态值：0 等待，1 传输中，2 失败或暂停，3 完成，4、5 取消
 */
public class FileTransferDao {
	/**
	 * This order must match the offsets in read; MsgDao selects these columns after its 16 message
	 * columns, so they start there at index 16.
	 */
	static final String COLUMNS = "_id,sourceId,senderId,recipientId,fileLength,position,fileName,filePath,realFileName,"
			+ "previewName,serverInfo,sendTime,optType,uploadState,downState,playState,cancelType,videoDuration,msg_chat_id,chat_id";
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public FileTransferDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
	}

	/** 从查询结果第 i 列起（列顺序同 COLUMNS）读出一条记录 */
	static FileSendInfo read(Cursor c, int i) {
		// With i = 16, _id is read from column 16 and chat_id from column 35; i lets the same
		// decoder serve both this table alone and MsgDao's join.
		FileSendInfo f = new FileSendInfo();
		f._id = c.getLong(i);
		f.sourceId = c.getLong(i + 1);
		f.senderId = c.getLong(i + 2);
		f.recipientId = c.getLong(i + 3);
		f.fileLength = c.getLong(i + 4);
		f.position = c.getLong(i + 5);
		f.fileName = c.getString(i + 6);
		f.filePath = c.getString(i + 7);
		f.realFileName = c.getString(i + 8);
		f.previewName = c.getString(i + 9);
		f.serverInfo = c.getString(i + 10);
		f.sendTime = c.getString(i + 11);
		f.optType = c.getShort(i + 12);
		f.uploadState = c.getShort(i + 13);
		f.downState = c.getShort(i + 14);
		f.playState = c.getShort(i + 15);
		f.cancelType = c.getInt(i + 16);
		f.videoDuration = c.getShort(i + 17);
		f.msg_chat_id = c.getInt(i + 18);
		f.chat_id = c.getInt(i + 19);
		return f;
	}

	private String[] where(long sourceId) {
		// The two values fill the sourceId and currentContactId placeholders, in that order.
		return new String[] { String.valueOf(sourceId), String.valueOf(MainApplication.contactId) };
	}

	private void update(String column, Object value, long sourceId) {
		ContentValues values = new ContentValues();
		// The value is stored as text via String.valueOf, so one helper serves short, int, long
		// and String setters.
		values.put(column, String.valueOf(value));
		db.update("T_FileSendInfo", values, "sourceId = ? and currentContactId = ?", where(sourceId));
	}

	public FileSendInfo getFileSendInfo(long sourceId) {
		Cursor cursor = db.rawQuery("select " + COLUMNS + " from T_FileSendInfo where sourceId = ? and currentContactId = ?",
				where(sourceId));
		// Only the first matching row is decoded; no row gives null.
		FileSendInfo info = cursor.moveToFirst() ? read(cursor, 0) : null;
		cursor.close();
		return info;
	}

	public boolean hasFile(long sourceId) {
		// Loads and decodes the full record just to test that one exists.
		return getFileSendInfo(sourceId) != null;
	}

	public String findFilePath(long sourceId) {
		FileSendInfo info = getFileSendInfo(sourceId);
		return info == null ? null : info.filePath;
	}

	/** 本地保存的真实文件名，为空表示尚未开始接收 */
	public String getSavedFileName(long sourceId) {
		FileSendInfo info = getFileSendInfo(sourceId);
		return info == null ? null : info.realFileName;
	}

	public void saveFileRecord(String realFileName, String filePath, long sourceId) {
		ContentValues values = new ContentValues();
		values.put("realFileName", realFileName);
		values.put("filePath", filePath);
		// Writes name and path in a single update instead of two round trips through update.
		db.update("T_FileSendInfo", values, "sourceId = ? and currentContactId = ?", where(sourceId));
	}

	public void saveArtworkName(String realFileName, long sourceId) {
		update("realFileName", realFileName, sourceId);
	}

	public void updateFilePath(String filePath, long sourceId) {
		update("filePath", filePath, sourceId);
	}

	public void updatePosition(long position, long sourceId) {
		update("position", position, sourceId);
	}

	/** 发送的文件取得服务端 sourceId 后，按记录 _id 写入 */
	public void updateSourceId(long rowId, long sourceId) {
		ContentValues values = new ContentValues();
		values.put("sourceId", sourceId);
		// rowId is the _id that MsgDao.insertChat stores into the FileSendInfo, so this works
		// before any sourceId is known.
		db.update("T_FileSendInfo", values, "_id = ?", new String[] { String.valueOf(rowId) });
	}

	public void updateServerInfo(String serverInfo, long sourceId) {
		update("serverInfo", serverInfo, sourceId);
	}

	public void updateUploadState(short state, long sourceId) {
		update("uploadState", state, sourceId);
	}

	public void updateDownState(short state, long sourceId) {
		update("downState", state, sourceId);
	}

	/** 按文件方向更新状态：自己发送的文件改上传状态，收到的文件改下载状态 */
	public void updateTransStatus(int state, long sourceId) {
		// With contactId 7 and state 3, a row whose senderId is 7 gets uploadState 3 and keeps
		// downState; a row sent by anyone else gets downState 3 and keeps uploadState.
		db.execSQL("update T_FileSendInfo set uploadState = case when senderId = ? then ? else uploadState end,"
				+ " downState = case when senderId = ? then downState else ? end where sourceId = ? and currentContactId = ?",
				new Object[] { MainApplication.contactId, state, MainApplication.contactId, state, sourceId,
						MainApplication.contactId });
	}

	public void updateOptType(short optType, long sourceId) {
		update("optType", optType, sourceId);
	}

	public void updatePlayState(short playState, long sourceId) {
		update("playState", playState, sourceId);
	}

	public void updateCancelType(int cancelType, long sourceId) {
		update("cancelType", cancelType, sourceId);
	}
}
