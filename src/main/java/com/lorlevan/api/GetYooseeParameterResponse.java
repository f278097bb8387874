/*
 * Holds the yid, rcode1 and rcode2 strings read from the data object of a successful Yoosee reply.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class GetYooseeParameterResponse extends ResponseBase {
	
	private String yid = null;
	private String rcode1 = null;
	private String rcode2 = null;
	
	public String getYID() {
		return yid;
	}
	
	public String getRCode1() {
		return rcode1;
	}
	
	public String getRCode2() {
		return rcode2;
	}
	
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		
		if( super.fromJSONObject(jsonobj) ) {

			// The three fields are filled only on success; otherwise they stay null and the method
			// still returns true.
			if( super.getIsSuccess() ) {
				// The data value must be a JSON object here.
				JsonObject json_extrainfo = super.getDataObj().getAsJsonObject();
				yid = GetJsonKey.getJsonKeyAsString(json_extrainfo, "yid");
				rcode1 = GetJsonKey.getJsonKeyAsString(json_extrainfo, "rcode1");
				rcode2 = GetJsonKey.getJsonKeyAsString(json_extrainfo, "rcode2");
			}

		}
		else
			ret = false;
		
		return ret;
	}

	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}

}
