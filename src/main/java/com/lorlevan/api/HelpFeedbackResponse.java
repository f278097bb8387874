/*
 * Feedback reply with no fields of its own; fromJSONObject returns false only when the base parse
 * rejects the object.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class HelpFeedbackResponse extends ResponseBase {
	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}
	
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		
		if( super.fromJSONObject(jsonobj) ) {

			if( super.getIsSuccess() ) {

			}

		}
		else
			ret = false;
		
		return ret;
	}
}
