/*
 * Removes the data of the current MainApplication.contactId. clearAllUserData deletes that
 * contact's rows from a fixed list of tables, and in the middle calls deleteMsgTables.
 * deleteMsgTables drops each per-conversation table registered in Msg_Tables and then clears those
 * registry rows. clearDepartmentData removes only the department and group-contact rows. The
 * statements run one by one without a surrounding transaction, so a failure part way leaves the
 * earlier deletions in place.
 */
package com.melbevex.ipioffice.dao;

import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.util.LogUtil;

import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：清理当前用户的数据
 * 
 *
 */
public class UserDataCleaner {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    public UserDataCleaner(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        // Opened with the same fixed key that the other DAOs use.
        db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
    }
    /**
     * 删除所有的消息chat记录表
     */
    private void deleteMsgTables(){
        
        Cursor cursor = db.rawQuery("select tableName from Msg_Tables where currentContactId = "+MainApplication.contactId, null);
        // A set is used so a table name listed more than once is dropped only once.
        Set<String> tables = new HashSet<String>();
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // The cursor is closed before any DROP runs.
        cursor.close();
        try {
            for (String tableName:tables) {
                // "if exists" means a registered table that is already gone does not raise an
                // error.
                db.execSQL("drop table if exists "+tableName);
            }
            // Registry rows are cleared only after every drop succeeds. Any exception is logged
            // and swallowed, so the remaining tables and registry rows are kept.
            db.execSQL("delete from Msg_Tables where currentContactId = " +MainApplication.contactId);
            
        } catch (Exception e) {
            LogUtil.e("", "Exception:"+e);
        }
    }
    /**
     * Exceptions from these deletes, unlike those inside deleteMsgTables, reach the caller and
     * stop the remaining steps.
     */
    public void clearAllUserData(){
        // 删除部门人员表
        db.execSQL("delete from T_GroupContacts where currentContactId = " +MainApplication.contactId);
        // 删除部门人员扩展信息表
        db.execSQL("delete from T_GroupContacts_Ext where currentContactId = " +MainApplication.contactId);
        // 删除T_Department（部门表）
        db.execSQL("delete from T_Department where currentContactId = " +MainApplication.contactId);
        // 删除工作组
        db.execSQL("delete from NET_GROUP where currentContactId = " +MainApplication.contactId);
        // 删除工作组成员
        db.execSQL("delete from NET_GROUP_MEMBER where currentContactId = " +MainApplication.contactId);
        // 删除通话记录（T_CallsLogAnalyse）
        db.execSQL("delete from T_CallsLogAnalyse where currentContactId = " +MainApplication.contactId);
        // 删除最近联系人表（Msg_RecentUser）
        db.execSQL("delete from Msg_RecentUser where currentContactId = " +MainApplication.contactId);
        // 删除消息记录表（Msg_Chat）
        db.execSQL("delete from Msg_Chat where currentContactId = " +MainApplication.contactId);
        // 删除文本文件发送信息表（T_FileSendInfo）
        db.execSQL("delete from T_FileSendInfo where currentContactId = " +MainApplication.contactId);
        // 删除消息回执表（T_MSGSTATUSREFER）
        db.execSQL("delete from T_MSGSTATUSREFER where currentContactId = " +MainApplication.contactId);
        
        // Run after Msg_Chat and the message receipt rows are deleted and before the contact and
        // file tables.
        deleteMsgTables();

        // 删除常联系人表（frequenter_contacts）
        db.execSQL("delete from frequenter_contacts where currentContactId = " +MainApplication.contactId);
        // 删除标记电话表(mark_number)
        db.execSQL("delete from mark_number where currentContactId = " +MainApplication.contactId);
        // 删除文件云动态表(T_FILE_DYNAMIC)
        db.execSQL("delete from T_FILE_DYNAMIC where currentContactId = " +MainApplication.contactId);
        // 删除文件云文件信息表(T_FILE_INFO)
        db.execSQL("delete from T_FILE_INFO where currentContactId = " +MainApplication.contactId);
        // 删除文件云文件上传信息表(T_YUNFILE_FILE_UPLOAD)
        db.execSQL("delete from T_YUNFILE_FILE_UPLOAD where currentContactId = " +MainApplication.contactId);
        // 删除文件云文件下载信息表(T_YUNFILE_FILE_DOWNLOAD)
        db.execSQL("delete from T_YUNFILE_FILE_DOWNLOAD where currentContactId = " +MainApplication.contactId);
        // 删除系统消息表(SYSTEM_MSG)
        db.execSQL("delete from SYSTEM_MSG where currentContactId = " +MainApplication.contactId);
        // 删除消息对话草稿保存表(msg_draft)
        db.execSQL("delete from msg_draft where currentContactId = " +MainApplication.contactId);
        // Clears this contact's interception records, black and white list entries, and message
        // reminders.
        db.execSQL("delete from Disturb_InterceptRecord where currentContactId = " +MainApplication.contactId);
        db.execSQL("delete from Disturb_BlackOrWhiteNumber where currentContactId = " +MainApplication.contactId);
        db.execSQL("delete from T_MSG_REMIND where currentContactId = " +MainApplication.contactId);

        // Login and gesture password rows are removed last.
        db.execSQL("delete from T_ENT_LOGIN where currentContactId = " +MainApplication.contactId);
        db.execSQL("delete from T_GESTURE_PWD where currentContactId = " +MainApplication.contactId);
    }
    /**
     * Leaves T_GroupContacts_Ext rows in place, unlike clearAllUserData.
     */
    public void clearDepartmentData(){
        db.execSQL("delete from T_Department where currentContactId = " +MainApplication.contactId);
        db.execSQL("delete from T_GroupContacts where currentContactId = " +MainApplication.contactId);
    }
}
