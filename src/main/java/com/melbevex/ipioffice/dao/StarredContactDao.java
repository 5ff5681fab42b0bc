/*
 * Works on the device's system contacts through ContentResolver rather than the app's own
 * database. Starred state is read from ContactsContract.Contacts and written through the older
 * People provider, by setting STARRED to 1 or 0 on the row whose _ID is given. getStarredContacts
 * runs one phone-number query per starred contact and turns each contact into at most one
 * PerContact. The Context given to the constructor is kept for every later resolver call.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.melbevex.ipioffice.model.PerContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarredContactDao {
	
	private Context context;
	
	public StarredContactDao(Context context) {
		this.context = context;
	}

	/**
	 * 获取收藏联系人数量
	 * 
	 * @return
	 */
	public int getStarredCount() {
		// Counts every contact the provider marks STARRED = 1, whether or not it has a phone
		// number, so it can exceed the size of getStarredContacts.
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.STARRED + " =  1 ", null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@SuppressWarnings("deprecation")
	public void starContact(long id) {
		ContentResolver cr = context.getContentResolver();
		String projection[] = { People._ID, People.NAME, People.NUMBER };
		// Looks up the row only to confirm it exists and to build its item URI; when no row
		// matches, nothing is updated.
		Cursor cursor = cr.query(People.CONTENT_URI, projection, People._ID + "=?", new String[] { "" + id }, People.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				Uri uri = Uri.withAppendedPath(People.CONTENT_URI,
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts._ID)));
				values.put(People.STARRED, 1);
				cr.update(uri, values, null, null);
			}
			cursor.close();
		}
	}

	/**
	 * 获取自定义收藏联系人
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public List<PerContact> getStarredContacts() {
		// For each starred contact, a second query fetches its phone rows; the projection order
		// sets the column indices 0 to 5 read below.
		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.STARRED + " =  1 ", null, null);
		
		List<PerContact> list = new ArrayList<PerContact>();
		Map<Long, Long> map = new HashMap<Long, Long>();
		while(cursor != null && cursor.moveToNext()){
			long id = cursor.getLong(cursor.getColumnIndex(People._ID));
			Cursor rawContactsCursor = context.getContentResolver().query(
					CommonDataKinds.Phone.CONTENT_URI, new String[] {
							CommonDataKinds.Phone.CONTACT_ID,
							CommonDataKinds.Phone.RAW_CONTACT_ID,
							CommonDataKinds.Phone.DISPLAY_NAME,
							CommonDataKinds.Phone.NUMBER,
							CommonDataKinds.Phone.PHOTO_ID,
							CommonDataKinds.Phone.SORT_KEY_PRIMARY},
					CommonDataKinds.Phone.CONTACT_ID + "=" + Long.toString(id),  //查找这个人的信息
					null,
					CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");//按照名字排序
			if(rawContactsCursor != null){
				while (rawContactsCursor.moveToNext()) {
					String phoneNumber = rawContactsCursor.getString(3); //获取联系人的手机号码
					// Rows without a number are skipped, so a starred contact with no phone number
					// is left out of the list.
					if(TextUtils.isEmpty(phoneNumber)){
						continue;
					}
					
					// The map keeps only the first non-empty number the phone query returns for a
					// contact; its later numbers are dropped.
					Long contactId = rawContactsCursor.getLong(0); //按联系人去重
					if(!map.containsKey(contactId)){
						map.put(contactId, contactId);
						
						PerContact perContact = new PerContact();
						perContact.setContact_phone(phoneNumber);
						perContact.setContact_id(contactId);
						perContact.setRawContactId(rawContactsCursor.getInt(1));
						perContact.setContact_name(rawContactsCursor.getString(2));
						perContact.setPhoto_contact_id((int)rawContactsCursor.getLong(4));
						perContact.setPinyin(rawContactsCursor.getString(5));
						// Every entry built here gets type 3.
						perContact.setCtype(3);
						list.add(perContact);
					}
					
				}
				rawContactsCursor.close();
			}
		}
		
		if(cursor != null){
			cursor.close();
		}
		
		return list;
	}
	
	@SuppressWarnings("deprecation")
	public void unstarContact(long id) {
		ContentResolver cr = context.getContentResolver();
		String projection[] = { People._ID, People.NAME, People.NUMBER };
		Cursor cursor = cr.query(People.CONTENT_URI, projection, People._ID + "=?", new String[] { "" + id }, People.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				Uri uri = Uri.withAppendedPath(People.CONTENT_URI,
						cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts._ID)));
				
				values.put(People.STARRED, 0);
				cr.update(uri, values, null, null);
			}
			cursor.close();
		}
	}

}
