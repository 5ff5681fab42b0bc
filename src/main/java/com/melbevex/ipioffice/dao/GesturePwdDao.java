package com.melbevex.ipioffice.dao;

import android.content.Context;

import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.GestureInfo;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and writes the gesture-lock row in T_GESTURE_PWD. Every statement is limited to the
 * currentContactId passed in.
 */
public class GesturePwdDao {

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	public GesturePwdDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		// The handle is opened once per DAO and reused by every method below.
		db = dbHelper.getWritableDatabase("DB_PASSWORD");
	}
	
	/**
   	 * 
   	* @Title: setSafetySign 
   	* @Description: 设置交互项中的手势密码是否打开
   	* @param @param safety_sign
   	* @param @param currentContactId    参数 
   	* @return void    返回类型 
   	 */
	public void setSafetySign(int safety_sign, long currentContactId) {
		// This is an update only. If no row exists for the id, nothing changes and no error is
		// raised, so insertDefaultRecord must have run first.
		String sql = "update T_GESTURE_PWD set safety_sign=? where currentContactId=?";
		db.execSQL(sql, new String[]{String.valueOf(safety_sign), String.valueOf(currentContactId)});
	}
	
	/**
	 * 插入默认关闭的手势密码记录
	 * @param currentContactId
	 */
	public void insertDefaultRecord(long currentContactId) {
		String sql = "insert into T_GESTURE_PWD(safety_sign, gesture_group, gesture_oa, gesture_person, gesture_pwd, currentContactId"
				+ ") values(?, ?, ?, ?, ?, ?)";
		// All four flags start at 0 and the password starts as an empty string. The insert is
		// unconditional, and the readers below use only the first row returned for an id.
		db.execSQL(sql, new Object[]{0, 0, 0, 0, "", currentContactId});
	}

	
	/**
	 * 
	* @Title: setGesturePwd 
	* @Description: 设置手势密码
	* @param @param gesture_pwd
	* @param @param currentContactId    参数 
	* @return void    返回类型 
	 */
	public void setGesturePwd(String gesture_pwd, long currentContactId) {
		String sql = "update T_GESTURE_PWD set gesture_pwd=? where currentContactId=?";
		db.execSQL(sql, new String[]{gesture_pwd, String.valueOf(currentContactId)});
	}
	
	/**
	 * 
	* @Title: setGestureGroup 
	* @Description: 设置手势密码分组是否开启
	* @param @param gestureGroup
	* @param @param currentContactId    参数 
	* @return void    返回类型 
	 */
	public void setGestureGroup(int gestureGroup, long currentContactId) {
		String sql = "update T_GESTURE_PWD set gesture_group=? where currentContactId=?";
		db.execSQL(sql, new String[]{String.valueOf(gestureGroup), String.valueOf(currentContactId)});
	}
	
	/**
	 * 
	* @Title: hasGesture 
	* @Description: 判断是否有手势密码配置
	* @param @return    参数 
	* @return boolean    返回类型 
	 */
	public boolean hasGesture(long currentContactId) {
		String sql = "select safety_sign from T_GESTURE_PWD where currentContactId = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(currentContactId)});
		// Only whether a row exists matters; the selected column is never read.
		boolean exist = cursor.getCount() > 0;
		cursor.close();
		return exist;
	}
	
	/**
	 * 获取手势密码配置信息
	 * @return
	 */
	public GestureInfo getGestureInfo(long currentContactId) {
		String sql = "select safety_sign,gesture_group,gesture_oa,gesture_person from T_GESTURE_PWD where currentContactId = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(currentContactId)});
		// With no row, the returned object keeps GestureInfo's field defaults rather than being
		// null.
		GestureInfo info = new GestureInfo();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			info.safety_sign = cursor.getInt(0);
			info.gesture_group = cursor.getInt(1);
			info.gesture_oa = cursor.getInt(2);
			info.gesture_person = cursor.getInt(3);
		}
		cursor.close();
		return info;
	}
	
	
	/**
   	 * 
   	* @Title: setGestureOa 
   	* @param @param gesture_oa
   	* @param @param currentContactId    参数 
   	* @return void    返回类型 
   	 */
	public void setGestureOa(int gesture_oa, long currentContactId) {
		String sql = "update T_GESTURE_PWD set gesture_oa=? where currentContactId=?";
		db.execSQL(sql, new String[]{String.valueOf(gesture_oa), String.valueOf(currentContactId)});
	}
	

	/**
	 * 
	* @Title: getSafetySign 
	* @Description: 获取交互项中的手势密码是否打开
	* @param @return    参数 
	* @return int    返回类型 
	 */
	public int getSafetySign(long currentContactId) {
		String sql = "select safety_sign from T_GESTURE_PWD where currentContactId = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(currentContactId)});
		// 0 is returned both when no row exists and when the flag is off.
		int safety_sign = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			safety_sign = cursor.getInt(0);
		}
		cursor.close();
		return safety_sign;
	}
	
	
	/**
	 * 
	* @Title: setGesturePerson 
	* @param @param gesture_person
	* @param @param currentContactId    参数 
	* @return void    返回类型 
	 */
	public void setGesturePerson(int gesture_person, long currentContactId) {
		String sql = "update T_GESTURE_PWD set gesture_person=? where currentContactId=?";
		db.execSQL(sql, new String[]{String.valueOf(gesture_person), String.valueOf(currentContactId)});
	}
	
	
	/**
	 * 
	* @Title: getGesturePwd 
	* @Description: 获取手势密码
	* @param @return    参数 
	* @return String    返回类型 
	 */
	public String getGesturePwd(long currentContactId) {
		// null means no row exists. A row made by insertDefaultRecord yields "" instead, so the
		// two cases stay distinguishable.
		String gesture_pwd = null;
		String sql = "select gesture_pwd from T_GESTURE_PWD where currentContactId = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(currentContactId)});
		// 存在记录时取第一条记录
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			gesture_pwd = cursor.getString(0);
		}
		cursor.close();
		return gesture_pwd;
	}
	
}
