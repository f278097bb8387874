/*
 * Reports usage records. Each UsageInfo becomes a JSON object with UserId, LockNum, IMEI and
 * OpenDate, and the objects are collected into one JSON array. That array's text is posted as the
 * single odr form field to the Api.aspx OpenRecorder method.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReportUsageRequest extends RequestBase {
	
	/**
	 * Must not be null, because both builders call size() on it; an empty list sends odr as "[]".
	 */
	private List<UsageInfo> mUsageList = null;
	
	public ReportUsageRequest(List<UsageInfo> usage_list) {
		super(13);
		mUsageList = usage_list;
	}
	
	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = toHttpParam();
		
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=OpenRecorder";
		
		JsonObject result = postRequest(api_url, data);
		ReportUsageResponse resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new ReportUsageResponse();
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject() {
		JsonObject obj = super.toJSONObject();
		if( obj != null ) {
			JsonArray usage_list = new JsonArray();
		    // Uses the same per-entry mapping as toHttpParam, but adds the array text to the base
		    // JSON object.
		    for(int i=0; i<mUsageList.size(); i++) {
		        JsonObject usage = new JsonObject();
		        usage.addProperty("UserId" , mUsageList.get(i).mUserID);
		        usage.addProperty("LockNum", mUsageList.get(i).mLockID);
		        usage.addProperty("IMEI"   , mUsageList.get(i).mPhoneIMEI);
		        usage.addProperty("OpenDate", mUsageList.get(i).mOpenTime);
		        usage_list.add(usage);
		    }
		    obj.addProperty("odr", usage_list.toString());
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		
		JsonArray usage_list = new JsonArray();
	    for(int i=0; i<mUsageList.size(); i++) {
	        JsonObject usage = new JsonObject();
	        usage.addProperty("UserId" , mUsageList.get(i).mUserID);
	        usage.addProperty("LockNum", mUsageList.get(i).mLockID);
	        usage.addProperty("IMEI"   , mUsageList.get(i).mPhoneIMEI);
	        usage.addProperty("OpenDate", mUsageList.get(i).mOpenTime);
	        usage_list.add(usage);
	    }	    
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole array travels as text inside one form field. For example, two entries give odr
		// = [{"UserId":...},{...}] in list order.
		params.add(new BasicNameValuePair("odr", usage_list.toString() ));
		
		return params;
	}
	
	/**
	 * Plain holder for one record whose fields map, in order, to the JSON keys UserId, LockNum,
	 * IMEI and OpenDate.
	 */
	public static class UsageInfo {
		public String mUserID;
		public String mLockID;
		public String mPhoneIMEI;
		public String mOpenTime;
	}
}
