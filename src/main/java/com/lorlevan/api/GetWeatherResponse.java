/*
 * Weather reply whose getData returns the data element read as a plain string.
 */
package com.lorlevan.api;

public class GetWeatherResponse extends ResponseBase {
	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}

}
