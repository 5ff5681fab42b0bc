package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melbevex.ipioffice.model.SMS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 功能：系统短信（content://sms）的读写。type：2 已发送，3 草稿
 */
public class SMSDao {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
	private static final int PAGE_SIZE = 50;
	private static final int TYPE_DRAFT = 3;
	private static SMSDao instance;

	public static synchronized SMSDao getInstance() {
		if (instance == null) {
			instance = new SMSDao();
		}
		return instance;
	}

	/**
	 * Column indexes below follow this projection order; a null cursor gives an empty list.
	 */
	private List<SMS> query(Context context, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				new String[] { "_id", "thread_id", "address", "person", "body", "date", "type" }, selection, selectionArgs,
				sortOrder);
		List<SMS> list = new ArrayList<SMS>();
		while (cursor != null && cursor.moveToNext()) {
			SMS sms = new SMS();
			sms._id = cursor.getLong(0);
			sms.thread_id = cursor.getLong(1);
			sms.address = cursor.getString(2);
			sms.person = cursor.getString(3);
			sms.body = cursor.getString(4);
			sms.date = cursor.getLong(5);
			sms.type = cursor.getInt(6);
			list.add(sms);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 会话中的一页短信（50 条），offset 为跳过的最新条数；按时间先后排列。第一页以会话有内容的草稿结尾：
	 * 草稿交给界面的输入框，并从数据库取出（界面离开时 onPause 再存回），此后重新加载的页中不再有它
	 */
	public List<SMS> loadMessages(Context context, long threadId, int offset) {
		// Newest first with limit and offset, so offset counts the newest messages skipped: offset
		// 50 gives the 51st to 100th newest. Reversing then puts the oldest first.
		List<SMS> list = query(context, "thread_id = ? and type <> " + TYPE_DRAFT, new String[] { String.valueOf(threadId) },
				"date desc limit " + PAGE_SIZE + " offset " + offset);
		Collections.reverse(list);
		// Only the first page gets the draft, appended after the newest message. deleteDraft then
		// removes every draft row of the thread, empty ones included.
		SMS draft = offset == 0 ? findDraft(context, threadId) : null;
		if (draft != null) {
			list.add(draft);
			deleteDraft(context, threadId);
		}
		return list;
	}

	/** 会话中有内容的草稿，没有时为 null */
	public SMS findDraft(Context context, long threadId) {
		// The SQL comparison with '' also drops drafts whose body is NULL. With several drafts,
		// the first in provider order is returned.
		List<SMS> list = query(context, "thread_id = ? and type = " + TYPE_DRAFT + " and body <> ''",
				new String[] { String.valueOf(threadId) }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/** 会话中的草稿数（含空草稿） */
	public int draftCount(Context context, long threadId) {
		return query(context, "thread_id = ? and type = " + TYPE_DRAFT, new String[] { String.valueOf(threadId) }, null).size();
	}

	/** 新建一条空草稿 */
	public void createDraft(Context context, long threadId) {
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("type", TYPE_DRAFT);
		values.put("body", "");
		values.put("date", System.currentTimeMillis());
		context.getContentResolver().insert(CONTENT_URI, values);
	}

	/**
	 * 保存草稿内容；id 为草稿的 _id 或会话 id（更新会话中的草稿），都没有草稿时在该会话新建
	 */
	public void saveDraft(Context context, long id, String body) {
		ContentValues values = new ContentValues();
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		// id is matched against both _id and thread_id, so one call may update a single draft or
		// every draft of a thread with that id. If nothing matches, the new draft takes id as its
		// thread id.
		int rows = context.getContentResolver().update(CONTENT_URI, values,
				"type = " + TYPE_DRAFT + " and (_id = ? or thread_id = ?)", new String[] { String.valueOf(id), String.valueOf(id) });
		if (rows == 0) {
			values.put("thread_id", id);
			values.put("type", TYPE_DRAFT);
			context.getContentResolver().insert(CONTENT_URI, values);
		}
	}

	public void deleteDraft(Context context, long threadId) {
		context.getContentResolver().delete(CONTENT_URI, "thread_id = ? and type = " + TYPE_DRAFT,
				new String[] { String.valueOf(threadId) });
	}

	public void deleteSms(Context context, long smsId) {
		// The id is appended to the URI, so only that one message row is deleted.
		context.getContentResolver().delete(Uri.withAppendedPath(CONTENT_URI, String.valueOf(smsId)), null, null);
	}
}
