/*
 * Wraps one writable SQLite database, opened in the constructor and held in db for every call
 * until closeDB, behind tables for keys, custom community names, cities, usage logs, push messages
 * and ad images. Every table except the ad table is per user: its name is a fixed prefix plus
 * encodeuserId(userId), and the matching create method must build it through DBHelper before
 * anything is written or read. Writes turn objects into positional INSERTs or ContentValues. Reads
 * walk a cursor, copy each column by name into a new object and return a new list. The ad image
 * table has one fixed name shared by all users.
 */
package com.lorlevan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorlevan.api.GetCityResponse;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.ReportUsageRequest;
import com.lorlevan.utils.CustomCommunityName;
import com.lorlevan.utils.SecureMessage;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	private final static String TAG = "DBManager";
	
	/**
	 * helper builds the tables; db is the single connection every method uses, so it has to stay
	 * open until closeDB.
	 */
	private DBHelper helper;
    private SQLiteDatabase db;
    
    public DBManager(Context context) {
        helper = new DBHelper(context);
        // Opening the writable database here means construction does disk work and throws if the
        // database cannot be opened; every later method relies on db being set.
        db = helper.getWritableDatabase();
    }
    
    /**
     * Gives the suffix appended to each per-user table name, so keylist, customcommunitylist,
     * citylist, loglist and jpushmessage each get one table per user. The same user ID must reach
     * create, write, query and drop calls so they all hit the same table.
     */
    private String encodeuserId(String userid) {
    	return SecureMessage.string2HexString(userid);
    }
    
    //create standard key table
    public void createStdKeyTable(String userId) {
    	// Must run before any other key method for this user, since those build the same table
    	// name and fail with an SQL error if the table is absent.
    	helper.createStdKeyTable(db, encodeuserId(userId));
    }
    
    // add & refresh keyinfo list into local database
    public void refreshStdKeyTable(String userId, List<GetKeyResponse.KeyInfo> keylist){
        // Rows are appended, not replaced: calling this twice with one list stores each key twice
        // unless deleteFromStdKeyTable runs first. One transaction covers the whole list, so if
        // one insert throws, none stay written and the exception reaches the caller. An empty list
        // commits nothing.
        db.beginTransaction(); //开始事务
        try {
            for (GetKeyResponse.KeyInfo keyinfo : keylist) {
            	// The statement names no columns, so the leading null fills the first column and
            	// the 20 values must follow the table's column order exactly; a new KeyInfo field
            	// means changing this array, the placeholder count and the table together.
            	db.execSQL("INSERT INTO keylist"+encodeuserId(userId)+" VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            			new Object[]{keyinfo.mLockUUID, keyinfo.mUserID, keyinfo.mKey, keyinfo.mKeyTitle,
            						 keyinfo.mKeyType, keyinfo.mKeyTypeDes, keyinfo.mOutDate,
            						 keyinfo.mUnitUUID, keyinfo.mUnitTitle, keyinfo.mBuildingUUID,
            						 keyinfo.mBuildingTitle, keyinfo.mCommunityUUID, keyinfo.mCommunityTitle,
            						 keyinfo.mCommunityContact, keyinfo.mCommunityContactPhone, keyinfo.mPropertyUUID,
            						 keyinfo.mPropertyTitle, keyinfo.mAuthDateStart, keyinfo.mAuthDateEnd, keyinfo.mAuthStatus});   
            }
            db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction(); //处理完成  
        }
    }
    
    // query from local database
    public List<GetKeyResponse.KeyInfo> queryStdKeyTable(String userId) {
        ArrayList<GetKeyResponse.KeyInfo> keyinfolist = new ArrayList<GetKeyResponse.KeyInfo>();
        
        // Rows come back in the order SQLite yields them; an empty table gives an empty list.
        Cursor c = db.rawQuery("SELECT * FROM keylist"+encodeuserId(userId), null); 
        while(c.moveToNext()){
        	GetKeyResponse.KeyInfo keyinfo = new GetKeyResponse.KeyInfo();
        	
        	// getColumnIndex returns -1 for an absent column and reading index -1 throws, so each
        	// of these unchecked columns must exist in the table.
        	keyinfo.mLockUUID = c.getString(c.getColumnIndex("lockuuid"));
        	keyinfo.mUserID = c.getString(c.getColumnIndex("userid"));
        	keyinfo.mKey = c.getString(c.getColumnIndex("key"));
        	keyinfo.mKeyTitle = c.getString(c.getColumnIndex("keytitle"));
        	keyinfo.mKeyType = c.getString(c.getColumnIndex("keytype"));
        	keyinfo.mKeyTypeDes = c.getString(c.getColumnIndex("keytypedes"));
        	keyinfo.mOutDate = c.getString(c.getColumnIndex("outdate"));
        	keyinfo.mUnitUUID = c.getString(c.getColumnIndex("unitid"));
        	keyinfo.mUnitTitle = c.getString(c.getColumnIndex("unittitle"));
        	keyinfo.mBuildingUUID = c.getString(c.getColumnIndex("buildinguuid"));
        	keyinfo.mBuildingTitle = c.getString(c.getColumnIndex("buildingtitle"));
        	keyinfo.mCommunityUUID = c.getString(c.getColumnIndex("communityid"));
        	keyinfo.mCommunityTitle = c.getString(c.getColumnIndex("communitytitle"));
        	keyinfo.mCommunityContact = c.getString(c.getColumnIndex("communitycontact"));
        	keyinfo.mCommunityContactPhone = c.getString(c.getColumnIndex("communitycontactphone"));
        	keyinfo.mPropertyUUID = c.getString(c.getColumnIndex("propertyuuid"));
        	keyinfo.mPropertyTitle = c.getString(c.getColumnIndex("propertytitle"));
        	// The three auth columns are checked first, so a table made without them still loads;
        	// those fields then keep the values a new KeyInfo starts with.
        	if (c.getColumnIndex("authdatestart") != -1) {
        		keyinfo.mAuthDateStart = c.getString(c.getColumnIndex("authdatestart"));
        	}
        	if (c.getColumnIndex("authdateend") != -1) {
        		keyinfo.mAuthDateEnd = c.getString(c.getColumnIndex("authdateend"));
        	}
        	if (c.getColumnIndex("authstatus") != -1) {
        		keyinfo.mAuthStatus = c.getInt(c.getColumnIndex("authstatus"));
        	}
        	// The check keeps null building UUIDs out of Log.d.
        	if (keyinfo.mBuildingUUID != null) {
        		Log.d(TAG, keyinfo.mBuildingUUID);
        	}
        	
        	keyinfolist.add(keyinfo);
         }
         
        c.close();
        
        return  keyinfolist;
    }
    
    public void deleteStdKeyByUUID(String userId, GetKeyResponse.KeyInfo keyinfo) {
    	// Removes every row whose lockuuid matches, so duplicates left by repeated refreshes are
    	// deleted together.
    	db.delete("keylist"+encodeuserId(userId), "lockuuid=?", new String[]{keyinfo.mLockUUID});
    }
    
    public void deleteStdKeysTabe(String userId) { //删除表
    	// IF EXISTS turns dropping a missing table into a no-op; afterwards createStdKeyTable must
    	// run again before any other key call.
    	db.execSQL("DROP TABLE IF EXISTS keylist"+encodeuserId(userId));
    }
    
    public void deleteFromStdKeyTable(String userId) {
    	// Clears all rows but keeps the table, unlike deleteStdKeysTabe.
    	db.execSQL("DELETE FROM keylist"+encodeuserId(userId)); 
    }
    
    public void createCustomCommunityTable(String userId) {
    	helper.createCustomCommunityTable(db, encodeuserId(userId));
    }
    
    public void updateCustomCommunityName(String userId, CustomCommunityName comName) { //更新并交
    	// Only rows already holding this communityuuid change; with no match, update touches zero
    	// rows and nothing is stored, so a new name needs insertCustomCommunityName.
    	ContentValues cv = new ContentValues();
    	cv.put("customname", comName.mCustomName);
        db.update("customcommunitylist"+encodeuserId(userId), cv, "communityuuid=?", new String[]{comName.mCommunityUUID});
    }
    
    public void insertCustomCommunityName(String userId, CustomCommunityName comName) { //添加新数据
    	// This method does not look for an existing row with the same communityuuid, so calling it
    	// twice can leave two rows, which query then returns and update and delete treat together.
    	ContentValues values = new ContentValues();
        values.put("communityuuid", comName.mCommunityUUID);
        values.put("customname", comName.mCustomName);
        // The "_id" argument only matters to SQLiteDatabase.insert for empty ContentValues, which
        // cannot occur here since two keys are always put; the returned row id, -1 on failure, is
        // discarded.
        db.insert("customcommunitylist"+encodeuserId(userId), "_id", values);
    }
    
    public void deleteCustomCommunityName(String userId, CustomCommunityName comName) {
    	db.delete("customcommunitylist"+encodeuserId(userId), "communityuuid=?", new String[]{comName.mCommunityUUID});
    }
    
    //query custom community names
    public List<CustomCommunityName> queryCustomCommunityTable(String userId) {
        ArrayList<CustomCommunityName> comNameList = new ArrayList<CustomCommunityName>();
        
        Cursor c = db.rawQuery("SELECT * FROM customcommunitylist"+encodeuserId(userId), null); 
        while(c.moveToNext()){
        	CustomCommunityName comName = new CustomCommunityName();
        	
        	comName.mCommunityUUID = c.getString(c.getColumnIndex("communityuuid"));
        	comName.mCustomName = c.getString(c.getColumnIndex("customname"));
        	
        	comNameList.add(comName);
         }
         
        c.close();
        
        return  comNameList;
    }
    
    public void deleteCustomCommunityTabe(String userId) { //删除表
    	// Drops the custom name table; createCustomCommunityTable must run again before names can
    	// be stored.
    	db.execSQL("DROP TABLE IF EXISTS customcommunitylist"+encodeuserId(userId));
    }
    
    public void deleteFromCustomCommunityTable(String userId) {
    	db.execSQL("DELETE FROM customcommunitylist"+encodeuserId(userId)); 
    }
    
    public void createCityListTable(String userId) {
    	helper.createCityListTable(db, encodeuserId(userId));
    }
    
    public void refreshCityList(List<GetCityResponse.CityInfo> citylist, String userId){
        // Same pattern as refreshStdKeyTable: appends every city in one transaction without
        // clearing old rows, so either all cities are written or none.
        db.beginTransaction(); //开始事务
        try {
            for (GetCityResponse.CityInfo cityinfo : citylist) {
            	// Seven positional values after the leading null, in the table's column order from
            	// uuid to provincename.
            	db.execSQL("INSERT INTO citylist"+encodeuserId(userId)+" VALUES(null, ?, ?, ?, ?, ?, ?, ?)",
            			new Object[]{cityinfo.mUUID, cityinfo.mAreaID, cityinfo.mAreaName,
            						 cityinfo.mCityID, cityinfo.mCityName, cityinfo.mProvinceID,
            						 cityinfo.mProvinceName});   
            }
            db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction(); //处理完成  
        }
    }
    public List<GetCityResponse.CityInfo> queryCityList(String userId) {
        ArrayList<GetCityResponse.CityInfo> citylist = new ArrayList<GetCityResponse.CityInfo>();
        
        // Each row becomes a new CityInfo; every column read below must exist or getColumnIndex
        // yields -1 and the read throws.
        Cursor c = db.rawQuery("SELECT * FROM citylist"+encodeuserId(userId), null); 
        while(c.moveToNext()){
        	GetCityResponse.CityInfo cityinfo = new GetCityResponse.CityInfo();
        	
        	cityinfo.mUUID = c.getString(c.getColumnIndex("uuid"));
        	cityinfo.mAreaID = c.getString(c.getColumnIndex("areaid"));
        	cityinfo.mAreaName = c.getString(c.getColumnIndex("areaname"));
        	cityinfo.mCityID = c.getString(c.getColumnIndex("cityid"));
        	cityinfo.mCityName = c.getString(c.getColumnIndex("cityname"));
        	cityinfo.mProvinceID = c.getString(c.getColumnIndex("provinceid"));
        	cityinfo.mProvinceName = c.getString(c.getColumnIndex("provincename"));
        	
        	citylist.add(cityinfo);
        }
        c.close();
        
        return  citylist;
    }
    
    
    public void createLogTable(String userId) {
    	helper.createLogTable(db, encodeuserId(userId));
    }
    
    public void addLogList(String userId, ReportUsageRequest.UsageInfo usageinfo) {
    	// A single insert inside a transaction, so the row is written whole or not at all.
    	db.beginTransaction(); //开始事务
        try {
                	// Four values after the leading null, matching the loglist columns userid,
                	// lockid, phoneimei and opentime in order.
                	db.execSQL("INSERT INTO loglist"+encodeuserId(userId)+" VALUES(null, ?, ?, ?, ?)",
                			new Object[]{usageinfo.mUserID, usageinfo.mLockID,
                						 usageinfo.mPhoneIMEI, usageinfo.mOpenTime});
            db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction(); //处理完成  
        }
    }
    public List<ReportUsageRequest.UsageInfo> queryLogList(String userId) {
        ArrayList<ReportUsageRequest.UsageInfo> usageinfolist = new ArrayList<ReportUsageRequest.UsageInfo>();
        
        Cursor c = db.rawQuery("SELECT * FROM loglist"+encodeuserId(userId), null); 
        while(c.moveToNext()){
        	ReportUsageRequest.UsageInfo usageinfo = new ReportUsageRequest.UsageInfo();
        	
        	usageinfo.mUserID = c.getString(c.getColumnIndex("userid"));
        	usageinfo.mLockID = c.getString(c.getColumnIndex("lockid"));
        	usageinfo.mPhoneIMEI = c.getString(c.getColumnIndex("phoneimei"));
        	usageinfo.mOpenTime = c.getString(c.getColumnIndex("opentime"));
        	
        	usageinfolist.add(usageinfo);
        }
        c.close();
        
        return  usageinfolist;
    }
    
    public void deleteFromLogListTable(String userId) {
    	// Removes every usage row for this user, so queryLogList returns an empty list afterwards.
    	db.execSQL("DELETE FROM loglist"+encodeuserId(userId)); 
    }
    
    public void createJPushMsgTable(String userId) {
    	helper.createJPushMessageTable(db, encodeuserId(userId));
    }
    
    public void addJPushMsg(String userId, STOData.JPushMessageInfo msginfo) {
    	db.beginTransaction(); //开始事务
        try {
                	// Ten positional values; queryJPushMessageTable reads haveread, msgtype and
                	// notificationid back as ints and extra as a blob, so the stored values must
                	// suit those reads.
                	db.execSQL("INSERT INTO jpushmessage"+encodeuserId(userId)+" VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                			new Object[]{msginfo.haveread, msginfo.msgtype, msginfo.title,
                						 msginfo.messagealert, msginfo.extra, msginfo.contenttype,
                						 msginfo.richpushpath, msginfo.msgid, msginfo.notificationid,
                						 msginfo.richpushres});
            db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction(); //处理完成  
        }
    }
    public ArrayList<STOData.JPushMessageInfo> queryJPushMessageTable(String userId) {
        ArrayList<STOData.JPushMessageInfo> msglist = new ArrayList<STOData.JPushMessageInfo>();
        
        Cursor c = db.rawQuery("SELECT * FROM jpushmessage"+encodeuserId(userId), null); 
        while(c.moveToNext()){
        	STOData.JPushMessageInfo msginfo = new STOData.JPushMessageInfo();
        	
        	// haveread is read with getInt, and updateJPushMessageReadState writes back that same
        	// int field.
        	msginfo.haveread = c.getInt(c.getColumnIndex("haveread"));
        	msginfo.msgtype = c.getInt(c.getColumnIndex("msgtype"));
        	msginfo.title = c.getString(c.getColumnIndex("title"));
        	msginfo.messagealert = c.getString(c.getColumnIndex("messagealert"));
        	msginfo.extra = c.getBlob(c.getColumnIndex("extra"));
        	msginfo.contenttype = c.getString(c.getColumnIndex("contenttype"));
        	msginfo.richpushpath = c.getString(c.getColumnIndex("richpushpath"));
        	msginfo.msgid = c.getString(c.getColumnIndex("msgid"));
        	msginfo.notificationid = c.getInt(c.getColumnIndex("notificationid"));
        	msginfo.richpushres = c.getString(c.getColumnIndex("richpushres"));
        	
        	msglist.add(msginfo);
        }
        c.close();
        
        return  msglist;
    }
    
    public void updateJPushMessageReadState(String userId, STOData.JPushMessageInfo msginfo) {
    	ContentValues cv = new ContentValues();
    	cv.put("haveread", msginfo.haveread);
        // Only haveread is rewritten; rows are matched by msgid, so every stored message sharing
        // that msgid gets the same read state.
        db.update("jpushmessage"+encodeuserId(userId), cv, "msgid=?", new String[]{msginfo.msgid});
    }
    
    public void deleteJPushMessage(String userId, STOData.JPushMessageInfo msginfo) {
    	// Removes every message row with this msgid.
    	db.delete("jpushmessage"+encodeuserId(userId), "msgid=?", new String[]{msginfo.msgid});
    }
    
    
    /*********** ad module sqlite ***********************/
    public void createAdImgInfoTable() {
    	// No user suffix is passed, so all users share this one ad table.
    	helper.createAdImgTable(db);
    }
    
    public void deleteAdImgInfoTable() {
    	db.execSQL("DROP TABLE IF EXISTS appadimgtable");
    }
    
    public void addAdImgInfo(STOData.AdImginSqliteInfo adimgInfo) { //添加新数据
    	db.beginTransaction(); //开始事务
        try {
        	// Seven values after the leading null, with adtype first and imagecontent stored as
        	// the blob that the queries read back with getBlob.
        	db.execSQL("INSERT INTO appadimgtable VALUES(null, ?, ?, ?, ?, ?, ?, ?)",
        			new Object[]{adimgInfo.type, adimgInfo.imageid, adimgInfo.priority,
        						 adimgInfo.imagetitle, adimgInfo.imageurl, adimgInfo.imagecontent, adimgInfo.weburl});
        	
        	 db.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction(); //处理完成  
        }
    }
    
    public ArrayList<STOData.AdImginSqliteInfo> queryAdImgInfoTable() {
    	ArrayList<STOData.AdImginSqliteInfo> adimglist = new ArrayList<STOData.AdImginSqliteInfo>();
        
        Cursor c = db.rawQuery("SELECT * FROM appadimgtable",null);
        // With zero rows the loop is skipped and an empty list is returned.
        if (c != null && c.getCount() > 0) {
        	while(c.moveToNext()){
        		STOData.AdImginSqliteInfo adimgInfo = new STOData.AdImginSqliteInfo();
	        	
        		adimgInfo.type = c.getString(c.getColumnIndex("adtype"));
        		adimgInfo.imageid = c.getString(c.getColumnIndex("imageid"));
        		adimgInfo.priority = c.getInt(c.getColumnIndex("priority"));
        		adimgInfo.imagetitle = c.getString(c.getColumnIndex("imagetitle"));
        		adimgInfo.imageurl = c.getString(c.getColumnIndex("imageurl"));
        		adimgInfo.imagecontent = c.getBlob(c.getColumnIndex("imagecontent"));
        		adimgInfo.weburl = c.getString(c.getColumnIndex("weburl"));
	        	
	        	adimglist.add(adimgInfo);
	         }
        }         
        c.close();
        
        return  adimglist;
    }
    
    public ArrayList<STOData.AdImginSqliteInfo> queryAdImgInfoByType(String type) {
    	ArrayList<STOData.AdImginSqliteInfo> adimglist = new ArrayList<STOData.AdImginSqliteInfo>();
    	
    	try {
    		// The column array holds one string naming all seven columns separated by commas;
    		// query places it into the SELECT list as written, so the cursor still has the seven
    		// columns read below.
    		Cursor cursor =	db.query("appadimgtable", 
						    		 new String[]{"adtype, imageid, priority,imagetitle, imageurl, imagecontent, weburl"}, 
						    		 "adtype=?", 
						    		 new String[]{type}, 
						    		 null, 
						    		 null, 
						    		 null);
    		
    		 // When no row has this adtype the list stays empty.
    		 if (cursor != null && cursor.getCount() > 0) {
    	        	while(cursor.moveToNext()){
    	        		STOData.AdImginSqliteInfo adimgInfo = new STOData.AdImginSqliteInfo();
    		        	
    	        		adimgInfo.type = cursor.getString(cursor.getColumnIndex("adtype"));
    	        		adimgInfo.imageid = cursor.getString(cursor.getColumnIndex("imageid"));
    	        		adimgInfo.priority = cursor.getInt(cursor.getColumnIndex("priority"));
    	        		adimgInfo.imagetitle = cursor.getString(cursor.getColumnIndex("imagetitle"));
    	        		adimgInfo.imageurl = cursor.getString(cursor.getColumnIndex("imageurl"));
    	        		adimgInfo.imagecontent = cursor.getBlob(cursor.getColumnIndex("imagecontent"));
    	        		adimgInfo.weburl = cursor.getString(cursor.getColumnIndex("weburl"));
    		        	
    		        	adimglist.add(adimgInfo);
    		         }
    	        }         
    	        cursor.close();
		} catch (Exception exp) {

		}
    	
        
        // Any exception from the query or the reads is caught, so the method returns the rows
        // collected up to that point, possibly none, without passing the exception on.
        return  adimglist;
    }
    
    public void deleteAdImgByType(String adtype) {
    	// Deletes every ad row of this type; deleteAdImgById and deleteAdImgByUrl below do the
    	// same for their columns, so duplicate values all go at once.
    	db.delete("appadimgtable", "adtype=?", new String[]{adtype});
    }
    
    public void deleteAdImgById(String imgId) {
    	db.delete("appadimgtable", "imageid=?", new String[]{imgId});
    }
    
    public void deleteAdImgByUrl(String imgUrl) {
    	db.delete("appadimgtable", "imageurl=?", new String[]{imgUrl});
    }
    
    public void closeDB() { //关闭数据库
    	// db is never reopened, so after this every method using it fails until a new DBManager is
    	// built; isOpen tells whether that point has been reached.
    	db.close();
    }
    
    public boolean isOpen() {
    	return db.isOpen();
    }
    
    public void onOpen() {
    	// Passes this manager's connection to the helper's onOpen callback.
    	helper.onOpen(db);
    }
}
