/*
 * Accepts a reply whenever the base class parses it; the success flag is read but does not change
 * the returned value, and getData returns the data element as a string.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class CommunityMaintenanceResponse extends ResponseBase {

	@Override
	public boolean fromJSONObject(JsonObject jsonobj)
	{
		boolean ret = true;
		if( super.fromJSONObject(jsonobj) ){
			@SuppressWarnings("unused")
			boolean is_success = this.getIsSuccess();
		}
		else{
			ret = false;
		}
		return ret;
	}
	
	@Override
	public String getData()
	{
		return super.getDataObj().getAsString();
	}

}
