/*
 * Given a contact URI, reads that contact's display name into the caller's builder and returns all
 * of its phone numbers, found by querying the phone table with the contact's ID.
 */
package com.lorlevan.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class GetContactPhones {
	public static final String TAG="GetContactPhones";
	/**
	 * 
	 * @param context 传递父窗口的上下文
	 * @param uridata 传递联系人URI
	 * @param ret 返回联系人名称
	 * @return 联系人电话
	 */
	public static ArrayList<String> getContactPhone(Context context,Uri uridata,StringBuilder ret) {
		ArrayList<String> phonesList = new ArrayList<String>();
		// A null URI returns null rather than an empty list, so callers must check for both.
		if(uridata== null){
			Log.e(TAG, "uri data is null");
			return null;
			
		}
	    Cursor cursor = context.getContentResolver().query(uridata, null, null, null, null);  
	    // Only the first row of the given contact is read.
	    cursor.moveToFirst();  
	    // 取得是否有电话号码及联系人名称的列
	    int phoneColumn = cursor.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER);  
	    int nameidx = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
	    // When HAS_PHONE_NUMBER is 0 the result is an empty list and ret is left unchanged.
	    int phoneNum = cursor.getInt(phoneColumn);  
	    if (phoneNum > 0) {
	    	// The name is appended, not set, so a reused builder keeps its earlier text in front.
	    	ret.append(cursor.getString(nameidx));
	        // 获得联系人的ID号  
	        int idColumn = cursor.getColumnIndex(ContactsContract.Data._ID);  
	        // This ID is bound to the "?" below to select only this contact's rows in the phone
	        // table.
	        String contactId = cursor.getString(idColumn);  
	        // 获得联系人电话的cursor  
	        Cursor phone = context.getContentResolver().query(  
	            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,  
	            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",  
	            new String[]{contactId}, null);  
	        if (phone.moveToFirst()) {  
	            // Every number row is collected in order, and duplicates are kept.
	            for (; !phone.isAfterLast(); phone.moveToNext()) {  
	                int index = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);  
	                String phoneNumber = phone.getString(index);  
	                phonesList.add(phoneNumber);
	            }  
	            if (!phone.isClosed()) {  
	                phone.close();
	            }
	        }  
	    }
	    cursor.close();
		return phonesList;  
		
	}
}
