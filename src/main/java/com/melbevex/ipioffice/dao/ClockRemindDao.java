/*
 * Reads and updates the clock-in and clock-out reminder settings of the current
 * MainApplication.contactId in T_CLOCK_REMIND. hasClockRemind reports whether the contact has a
 * row, and insertClockRemind creates one. Changes made through updateIntField or updateStringField
 * set manually_modify to 1, while updateClockTimes leaves that column untouched. That lets
 * isManuallyModified tell user edits apart from the other kind of update.
 */
package com.melbevex.ipioffice.dao;

import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.ClockRemind;

import net.sqlcipher.database.SQLiteDatabase;

public class ClockRemindDao {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    /**
     *构造函数
     * @param context
     */
    public ClockRemindDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);//获取助手实例
        db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
    }

    /**
     * 获取提醒时间对象
     * @return
     */
    public ClockRemind getClockRemind(){
        // A new ClockRemind is returned even when no row exists, leaving its fields at their
        // defaults. If several rows exist, the last one read wins.
        ClockRemind clockRemind = new ClockRemind();
        // contactId is concatenated into the SQL as a literal value.
        String sql = "select clock_in,clock_in_time,clock_out,clock_out_time from T_CLOCK_REMIND where currentContactId = "+MainApplication.contactId;
        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.getCount()>0){
            while (cursor.moveToNext()) {
                clockRemind.setClockIn(cursor.getInt(0));
                clockRemind.setClockInTime(cursor.getString(1));
                clockRemind.setClockOut(cursor.getInt(2));
                clockRemind.setClockOutTime(cursor.getString(3));
            }
        }
        cursor.close();
        return clockRemind;
    }

    /**
     * 执行插入操作
     * @param clockRemind
     */
    public void insertClockRemind(ClockRemind clockRemind){
        // Inserts unconditionally. Nothing here stops a second row for the same contact, and
        // hasClockRemind reports whether one already exists.
        db.execSQL("insert into T_CLOCK_REMIND(currentContactId,clock_in,clock_in_time,clock_out,clock_out_time,manually_modify) values(?,?,?,?,?,?)", new Object[]{MainApplication.contactId,clockRemind.getClockIn(),clockRemind.getClockInTime(),clockRemind.getClockOut(),clockRemind.getClockOutTime(),clockRemind.getManuallyModify()});
    }

    /**
     * 修改上下班是否提醒
     * @param field 修改的数据库字段名（clock_in或clock_out）
     * @param value 要更新的值
     */
    public void updateIntField(String field,int value){
        // field is concatenated into the statement text, so it must be a column name such as
        // clock_in or clock_out. The update also sets manually_modify to 1.
        db.execSQL("update T_CLOCK_REMIND set "+field+"=?, manually_modify=? where currentContactId=?", new Object[]{value,1,MainApplication.contactId});
    }
    public void updateStringField(String field,String value){
        // Same as updateIntField but binds a String, for example for clock_in_time.
        db.execSQL("update T_CLOCK_REMIND set "+field+"=?, manually_modify=? where currentContactId=?", new Object[]{value,1,MainApplication.contactId});
    }

    /**
     * 获取上班时间
     * @return 返回上班时间
     */
    public String getClockInTime(){
        // Returns "" when the contact has no row, and null when the column holds SQL NULL.
        String clockInTime = "";
        String sql = "select clock_in_time from T_CLOCK_REMIND where currentContactId = "+MainApplication.contactId;
        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            clockInTime = cursor.getString(0);
        }
        cursor.close();
        return clockInTime;
    }

    /**
     * 更新打卡时间
     * @param clockRemind 要更新的内容
     */
    public void updateClockTimes(ClockRemind clockRemind){
        // Leaves manually_modify as it is, unlike the field setters.
        db.execSQL("update T_CLOCK_REMIND set clock_in_time=?, clock_out_time=? where currentContactId=?", new Object[]{clockRemind.getClockInTime(), clockRemind.getClockOutTime(), MainApplication.contactId});
    }

    /**
     * 获取下班打卡提醒时间
     * @return
     */
    public String getClockOutTime(){
        String clockOutTime = "";
        String sql = "select clock_out_time from T_CLOCK_REMIND where currentContactId = "+MainApplication.contactId;
        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            clockOutTime = cursor.getString(0);
        }
        cursor.close();
        return clockOutTime;
    }

    /**
     * 判断当前登录人的考勤设置是否存在
     * @return
     */
    public boolean hasClockRemind(){
        // Starts true and becomes false when the query returns zero rows.
        boolean isHasRemind = true;
        Cursor cursor = db.rawQuery("select currentContactId from T_CLOCK_REMIND where currentContactId = "+MainApplication.contactId,null);
        if(cursor.getCount()<=0){
            isHasRemind = false;
        }
        cursor.close();
        return isHasRemind;
    }

    /**
     * 判断考勤设置是否被用户手动设置过
     * @return true 被手动设置过，其他情况（从未设置过、没被手动设置过）返回false
     */
    public boolean isManuallyModified(){
        Cursor cursor = db.rawQuery("select manually_modify from T_CLOCK_REMIND where currentContactId = "+MainApplication.contactId,null);
        // Ends true only when a row exists and its manually_modify is exactly 1. A missing row or
        // any other value gives false.
        boolean result = true;
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if(cursor.getInt(0)!=1){
                result = false;
            }
        }else{
            result = false;
        }

        cursor.close();
        return result;
    }

}
