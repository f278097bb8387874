/*
 * Reads the community title and phone once the base class accepts the reply. An exception while
 * reading either key is printed and ignored, so the method still returns true and leaves the
 * unread fields null.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class ApplyForOwnerResponse extends ResponseBase
{
	public String mCommunityTitle;
	public String mCommunityPhone;

	@Override
	public boolean fromJSONObject(JsonObject jsonobj)
	{
		boolean ret = true;

		if( super.fromJSONObject(jsonobj) ){
			try{
				
				mCommunityTitle = GetJsonKey.getJsonKeyAsString(jsonobj, "CommunityTitle" );
				mCommunityPhone = GetJsonKey.getJsonKeyAsString(jsonobj, "CommunityPhone" );
			
			}catch(Exception e){
				e.printStackTrace();
			}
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
