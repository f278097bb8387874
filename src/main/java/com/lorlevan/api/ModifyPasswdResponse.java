/*
 * Password-change reply; getData returns the data element read as a string.
 */
package com.lorlevan.api;

public class ModifyPasswdResponse extends ResponseBase{
	
	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}
}
