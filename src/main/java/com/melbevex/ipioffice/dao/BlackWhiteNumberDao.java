/*
 * Reads and writes the Disturb_BlackOrWhiteNumber table in the encrypted database. isBlackNumber
 * is 1 for blacklist rows and 0 for whitelist rows, and most queries are limited to the current
 * MainApplication.contactId. Numbers are normalized with StringUtil.normalizePhoneNumber on
 * insert, update and findByPhone, so stored and looked-up forms match. existsPhone checks whether
 * a number is known, first in the system contacts and then in the department contact tables.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.BlackWhiteNumber;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：黑白名单彪对数据表的CRUD操作
 * 
 *
 */
public class BlackWhiteNumberDao {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private Context context;

    public BlackWhiteNumberDao(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
        // Opened with the fixed key, and every operation in this class uses this same handle.
        db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
    }

    /**
     * currentContactId is always taken from the current MainApplication.contactId, so an update
     * also stamps the row with the logged-in contact.
     */
    private void fillValues(BlackWhiteNumber bwNum, ContentValues values) {
        values.put("name", bwNum.getName());
        values.put("phoneNumber", bwNum.getPhoneNumber());
        values.put("isBlackNumber", bwNum.getIsBlackNumber());
        values.put("currentContactId", MainApplication.contactId);
    }

    /**
     * Removes only this contact's whitelist rows (isBlackNumber 0) and returns the number of rows
     * deleted.
     */
    public int deleteWhiteNumbers() {
        return db.delete("Disturb_BlackOrWhiteNumber", "isBlackNumber = ? and currentContactId = ?",
                new String[]{String.valueOf(0),
                        String.valueOf(MainApplication.contactId)});
    }

    /**
     * Scoped to the current contact, so an _id belonging to another contact deletes nothing and
     * returns 0.
     */
    public int deleteById(int id) {
        return db.delete("Disturb_BlackOrWhiteNumber", "_id = ? and currentContactId = ?",
                new String[]{String.valueOf(id),
                        String.valueOf(MainApplication.contactId)});
    }

    public int updateById(int id, BlackWhiteNumber bwNum) {
        // Normalization changes the caller's object before its values are copied.
        bwNum.setPhoneNumber(StringUtil.normalizePhoneNumber(bwNum.getPhoneNumber()));//规范化
        ContentValues values = new ContentValues();
        fillValues(bwNum, values);
        // Matches on _id alone and returns the count of rows changed.
        return db.update("Disturb_BlackOrWhiteNumber", values, "_id = ?",
                new String[]{String.valueOf(id)});
    }

    public long insertNumber(BlackWhiteNumber bwNumber) {
        bwNumber.setPhoneNumber(StringUtil.normalizePhoneNumber(bwNumber.getPhoneNumber()));//规范化
        // An empty name is stored as "无姓名".
        if(StringUtil.isEmpty(bwNumber.getName())){
            bwNumber.setName("无姓名");
        }
        ContentValues values = new ContentValues();
        fillValues(bwNumber, values);
        // Returns the new row id, or -1 when the insert fails.
        return db.insert("Disturb_BlackOrWhiteNumber", null, values);
    }

    /**
     * Returns null when nothing matches. If several rows match, the loop overwrites each one, so
     * the last row read is returned.
     */
    public BlackWhiteNumber findByPhone(String phoneNumber) {
        phoneNumber = StringUtil.normalizePhoneNumber(phoneNumber);//规范化
        BlackWhiteNumber blackWhiteNum = null;
        Cursor cursor = db.query("Disturb_BlackOrWhiteNumber", null,
                "phoneNumber = ? and currentContactId = ?",
                new String[]{phoneNumber,
                        String.valueOf(MainApplication.contactId)}, null, null,
                null);
        while (cursor.moveToNext()) {
            blackWhiteNum = new BlackWhiteNumber();
            blackWhiteNum.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            blackWhiteNum.setName(cursor.getString(cursor
                    .getColumnIndex("name")));
            blackWhiteNum.setPhoneNumber(cursor.getString(cursor
                    .getColumnIndex("phoneNumber")));
            blackWhiteNum.setIsBlackNumber(cursor.getInt(cursor
                    .getColumnIndex("isBlackNumber")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return blackWhiteNum;
    }

    public int deleteBlackNumbers() {
        return db.delete("Disturb_BlackOrWhiteNumber", "isBlackNumber = ? and currentContactId = ?",
                new String[]{String.valueOf(1),
                        String.valueOf(MainApplication.contactId)});
    }

    /**
     * Same row mapping as findByPhone, but keyed on _id for the current contact.
     */
    public BlackWhiteNumber findById(int id) {
        BlackWhiteNumber blackWhiteNum = null;
        Cursor cursor = db.query("Disturb_BlackOrWhiteNumber", null,
                "_id = ? and currentContactId = ?",
                new String[]{String.valueOf(id),
                        String.valueOf(MainApplication.contactId)}, null, null,
                null);
        while (cursor.moveToNext()) {
            blackWhiteNum = new BlackWhiteNumber();
            blackWhiteNum.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            blackWhiteNum.setName(cursor.getString(cursor
                    .getColumnIndex("name")));
            blackWhiteNum.setPhoneNumber(cursor.getString(cursor
                    .getColumnIndex("phoneNumber")));
            blackWhiteNum.setIsBlackNumber(cursor.getInt(cursor
                    .getColumnIndex("isBlackNumber")));
        }
        if (cursor != null) {
            cursor.close();
        }
        return blackWhiteNum;
    }

    /**
     * The phone argument is not normalized here. Stored values are stripped of spaces, dashes and
     * "+86" before comparison, so "+86 139 1234-5678" in a contact matches the argument
     * "13912345678".
     */
    public boolean existsPhone(String phone) {

        // 1.从联系人中查找号码
        Cursor aCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                " replace(replace(replace(data1, ' ' , ''), '-', ''),'+86','') = ?",
                new String[]{phone}, null);
        // 判断是否能找到改号码
        if (aCursor == null || !aCursor.moveToNext()) {
            // 2.在通讯录中只找不到，在从部门人员记录的员工信息中查找是否有改手机号
            String sql = "SELECT 1 FROM T_GroupContacts t1"
                    + " LEFT JOIN T_GroupContacts_Ext t2 ON (t1._id = t2.contact_id AND t1.dept_id = t2.dept_id)"
                    + " WHERE (replace(replace(replace(t1.phone, ' ' , ''), '-', ''),'+86','') = ?"
                    + " OR replace(replace(replace(t2.mobile, ' ' , ''), '-', ''),'+86','') = ?"
                    + " OR replace(replace(replace(t2.shortnum, ' ' , ''), '-', ''),'+86','') = ?"
                    + " OR replace(replace(replace(t2.officePhone, ' ' , ''), '-', ''),'+86','') = ?"
                    + " OR replace(replace(replace(t2.homePhone, ' ' , ''), '-', ''),'+86','') = ?)"
                    + " and t1.currentContactId = ?";
            Cursor bacCursor = db.rawQuery(
                    sql,
                    new String[]{phone, phone, phone, phone, phone,
                            String.valueOf(MainApplication.contactId)});
            // The contacts cursor is closed here because this branch returns without reaching the
            // else.
            if (aCursor != null) {
                aCursor.close();
            }
            if (bacCursor != null) {
                // Any row from the SELECT 1 means the number exists.
                boolean flag = bacCursor.moveToNext();
                bacCursor.close();
                return flag;
            }
            return false;
        } else {
            aCursor.close();
            return true;
        }
    }

    public List<BlackWhiteNumber> getWhiteNumbers() {
        List<BlackWhiteNumber> whiteNumbers = new ArrayList<BlackWhiteNumber>();
        // No ORDER BY is given, so the list order is whatever SQLite returns.
        Cursor cursor = db.query("Disturb_BlackOrWhiteNumber", null,
                "isBlackNumber = ? and currentContactId = ?",
                new String[]{String.valueOf(0),
                        String.valueOf(MainApplication.contactId)}, null, null,
                null);
        while (cursor.moveToNext()) {
            BlackWhiteNumber blkWhiteNum = new BlackWhiteNumber();
            blkWhiteNum.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            blkWhiteNum.setName(cursor.getString(cursor.getColumnIndex("name")));
            blkWhiteNum.setPhoneNumber(cursor.getString(cursor
                    .getColumnIndex("phoneNumber")));
            blkWhiteNum.setIsBlackNumber(cursor.getInt(cursor
                    .getColumnIndex("isBlackNumber")));
            whiteNumbers.add(blkWhiteNum);
        }
        if (cursor != null) {
            cursor.close();
        }
        return whiteNumbers;
    }

    public List<BlackWhiteNumber> getBlackNumbers() {
        List<BlackWhiteNumber> blackNumbers = new ArrayList<BlackWhiteNumber>();
        // Mirrors getWhiteNumbers with isBlackNumber 1.
        Cursor cursor = db.query("Disturb_BlackOrWhiteNumber", null,
                "isBlackNumber = ? and currentContactId = ?",
                new String[]{String.valueOf(1),
                        String.valueOf(MainApplication.contactId)}, null, null,
                null);
        while (cursor.moveToNext()) {
            BlackWhiteNumber backlkNum = new BlackWhiteNumber();
            backlkNum.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            backlkNum.setName(cursor.getString(cursor.getColumnIndex("name")));
            backlkNum.setPhoneNumber(cursor.getString(cursor
                    .getColumnIndex("phoneNumber")));
            backlkNum.setIsBlackNumber(cursor.getInt(cursor
                    .getColumnIndex("isBlackNumber")));
            blackNumbers.add(backlkNum);
        }
        if (cursor != null) {
            cursor.close();
        }
        return blackNumbers;
    }
}
